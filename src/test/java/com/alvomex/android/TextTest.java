/*
 * Builds .jmm documents with DocWriter, serves them and their Res/ files from a local HttpServer,
 * stores and opens them through Docs, and checks how Text and BitmapText actors appear in
 * JmmContenActivity. The helpers build test images and a .jmf font, snapshot views into bitmaps,
 * and step real time and the paused main looper together so the app's timers can fire. Each test
 * builds its own document, serves it, plays it, and stops the server in a finally block, so a
 * failed assertion does not leave it listening.
 */
package com.alvomex.android;

import static com.alvomex.android.DocWriter.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.alvomex.android.browser.ResIds;
import com.alvomex.android.browser.exedoc.BitmapFont;
import com.alvomex.android.browser.exedoc.ExeDocument;
import com.alvomex.android.browser.exedoc.JmmContenActivity;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Text and BitmapText, played from a stored document in JmmContenActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp")
public class TextTest {
	/**
	 * Both are fully opaque. The font's glyphs are painted in these exact values, so pixel checks
	 * can compare with them directly.
	 */
	static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;

	/** An image whose top-left quarter is black and the rest rgb. */
	static byte[] image(String format, int w, int h, int rgb) throws Exception {
		// TYPE_INT_RGB has no alpha, so the top byte of rgb is ignored.
		BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// A pixel is black when x < w/2 and y < h/2. For the 12x12 dot image that is the 6x6 block
		// at the origin; the rest is rgb.
		for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) b.setRGB(x, y, x < w / 2 && y < h / 2 ? 0 : rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(b, format, out);
		return out.toByteArray();
	}

	/** Plays files (with "doc.jmm") served from 127.0.0.1; the server stays up for later image loads. */
	static JmmContenActivity play(HttpServer server) {
		// Docs.url builds the file's address, Docs.store downloads and stores the document and
		// returns its id, and Docs.open starts the player on that id.
		return Docs.open(Docs.store(Docs.url(server, "doc.jmm")));
	}

	/** Lets the app's timer threads and the main looper run for about ms, or until done says so. */
	static void idle(int ms, java.util.function.BooleanSupplier done) throws Exception {
		// Each round sleeps 50 ms of real time for the background timers, then advances the main
		// looper by the same 50 ms. A 3000 ms budget therefore gives at most 60 rounds. done is
		// tested before every round, so the method returns at once if the condition already holds.
		for (int i = 0; i < ms / 50 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
	}

	static Bitmap draw(View v) {
		// v must already be laid out; a zero width or height makes createBitmap throw
		// IllegalArgumentException.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	static TextView text(ViewGroup canvas, int i) {
		// Text actors sit inside a wrapper ViewGroup, so the TextView is the first child of the
		// canvas's i-th child.
		return (TextView) ((ViewGroup) canvas.getChildAt(i)).getChildAt(0);
	}

	@Test
	public void textShowsItsStyleAndFollowsItsVariable() throws Exception {
		DocWriter w = new DocWriter(320, 480, 0, 0xFFFFFFFF, "");
		// Variable v starts as "Hello", which is why t2's "{$v}" first shows as "Value Hello".
		w.section("_V", row("Var", "v", "0", "Hello"));
		w.section("_C",
				row("Text", "t1", "FontSize:LARGE;FontFamily:FACE_PROPORTIONAL;FontStyle:bold;LinePaint:cc0000;Alignment:center", "Big"),
				row("Text", "t2", "FontSize:16;Alignment:right-center", "Value {$v}"));
		w.section("_S", row("t1", "10,10,300,40,1"), row("t2", "10,60,300,30,1"));
		// The last row has no actor and begins at 1500 ms. The test expects its action to change v
		// to "Bye", so it waits up to 3 s for that below.
		w.section("_T", row("par", "0:indefinite:", "root", ""),
				row("t1", "0:indefinite:", "e1", "root"), row("t2", "0:indefinite:", "e2", "root"),
				row("", "1500:indefinite:", "eSet", "root", "6:200$v>>1%Bye"));
		Map<String, byte[]> files = new HashMap<>();
		files.put("doc.jmm", w.bytes());
		HttpServer server = Docs.serve(files);
		try {
			ViewGroup canvas = play(server).findViewById(ResIds.exeCanvas);
			TextView big = text(canvas, 0), value = text(canvas, 1);
			assertEquals("Big", big.getText().toString());
			// The LARGE size name gives 14 px here. At this test's default density, sp and px are
			// equal.
			assertEquals(14f, big.getTextSize(), 0.01f);
			// FACE_PROPORTIONAL with bold comes out as bold sans serif.
			assertEquals(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD), big.getTypeface());
			assertEquals(0xFFCC0000, big.getCurrentTextColor());
			assertEquals(Gravity.CENTER, big.getGravity());
			// The _S x of 10 is used unchanged, because the document's 320x480 equals the screen's
			// 320x480 dp at density 1.
			assertEquals(10, canvas.getChildAt(0).getLeft());
			assertEquals("Value Hello", value.getText().toString());
			// Polls until the 1500 ms event has replaced the variable, giving up after about 3 s.
			idle(3000, () -> value.getText().toString().endsWith("Bye"));
			assertEquals("Value Bye", value.getText().toString());
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Font sizes are used in sp, which applies the density; the sizes must not carry it as well.
	 * TextPlayer fixes its sizes when the class is first used, so the old fault shows only where no
	 * earlier test of the run used it.
	 */
	@Test
	@Config(qualifiers = "w320dp-h480dp-xhdpi")
	public void densityScalesTheTextSizeOnce() throws Exception {
		DocWriter w = new DocWriter(320, 480, 0, 0xFFFFFFFF, "");
		w.section("_C", row("Text", "t1", "FontSize:14", "Big"));
		w.section("_S", row("t1", "10,10,300,40,1"));
		w.section("_T", row("par", "0:indefinite:", "root", ""), row("t1", "0:indefinite:", "e1", "root"));
		Map<String, byte[]> files = new HashMap<>();
		files.put("doc.jmm", w.bytes());
		HttpServer server = Docs.serve(files);
		try {
			// At xhdpi the density is 2, so 14 sp becomes 28 px. A size carrying the density twice
			// would read 56.
			assertEquals(28f, text(play(server).findViewById(ResIds.exeCanvas), 0).getTextSize(), 0.01f);
		} finally {
			server.stop(0);
		}
	}

	/** Alignment, size and style names, Wrap:false, AutoScroll, ListImage and VScroll of Text actors. */
	@Test
	public void textRules() throws Exception {
		// FontSize:x is neither a number nor a size name; the test expects it to give the same 11
		// px as MEDIUM.
		String[] styles = {
				"FontSize:SMALL;FontFamily:FACE_SYSTEM;FontStyle:italic;Alignment:right",
				"FontSize:20;FontStyle:bold italic;Alignment:left-center;Wrap:false",
				"FontSize:MEDIUM;Alignment:top-center;ListImage:Res/dot.png",
				"FontSize:x;Alignment:LEFT;AutoScroll:true",
				"FontSize:16;VScroll:true"};
		String words = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen";
		DocWriter w = new DocWriter(320, 480, 0, 0xFFFFFFFF, "");
		// t has one more slot than c and s, for the root par row at index 0.
		String[][] c = new String[5][], s = new String[5][], t = new String[6][];
		t[0] = row("par", "0:indefinite:", "root", "");
		for (int i = 0; i < 5; i++) {
			// The first three actors show "Item"; actor 1 also appends every word, so its line is
			// longer than its 100 px box. Actors 3 and 4 show the words one per line, so they
			// overflow their 40 px height and have something to scroll.
			c[i] = row("Text", "t" + i, styles[i], i < 3 ? "Item" + (i == 1 ? " " + words : "") : words.replace(' ', '\n'));
			// Every box is 100x40 at x 10, and y steps by 60: 10, 70, 130, 190, 250.
			s[i] = row("t" + i, "10," + (10 + 60 * i) + ",100,40," + i);
			t[i + 1] = row("t" + i, "0:indefinite:", "e" + i, "root");
		}
		w.section("_C", c).section("_S", s).section("_T", t);
		Map<String, byte[]> files = new HashMap<>();
		files.put("doc.jmm", w.bytes());
		files.put("Res/dot.png", image("png", 12, 12, 0x00FF00));
		HttpServer server = Docs.serve(files);
		try {
			ViewGroup canvas = play(server).findViewById(ResIds.exeCanvas);
			TextView small = text(canvas, 0), nowrap = text(canvas, 1), listed = text(canvas, 2);
			// The SMALL size name gives 9 px.
			assertEquals(9f, small.getTextSize(), 0.01f);
			assertEquals(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC), small.getTypeface());
			assertEquals(0xFF000000, small.getCurrentTextColor());
			assertEquals(Gravity.RIGHT, small.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
			assertEquals(Gravity.LEFT | Gravity.CENTER_VERTICAL, nowrap.getGravity());
			assertEquals(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD_ITALIC), nowrap.getTypeface());
			assertEquals(1, nowrap.getLineCount());
			// With Wrap:false the text stays on one line and the TextView grows wider than its 100
			// px box instead of breaking the line.
			assertTrue(nowrap.getWidth() > 100);
			assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, listed.getGravity());
			assertEquals(11f, listed.getTextSize(), 0.01f);
			// ListImage puts the served dot image in compound drawable slot 0, which is the left
			// side.
			assertNotNull(listed.getCompoundDrawables()[0]);
			assertEquals(11f, text(canvas, 3).getTextSize(), 0.01f);
			assertEquals(Gravity.LEFT, text(canvas, 3).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
			View scrolling = canvas.getChildAt(3);
			// AutoScroll moves the wrapper's scroll position over time. The test waits until it
			// has passed 5 px.
			idle(2500, () -> scrolling.getScrollY() > 5);
			assertTrue(scrolling.getScrollY() > 5);
			View dragged = canvas.getChildAt(4);
			long now = android.os.SystemClock.uptimeMillis();
			// A press at y 35 and a move to y 5 is a 30 px upward drag. With VScroll the content
			// scrolls by exactly that amount.
			dragged.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 35, 0));
			dragged.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 50, 5, 0));
			assertEquals(30, dragged.getScrollY());
		} finally {
			server.stop(0);
		}
	}

	/** A .jmf font: format 1, glyphs A (red), B (blue) and space, each w px wide, 10 high. */
	static byte[] font(int w) throws Exception {
		// The strip is 3w wide and 10 high. A fills columns [0, w) in red, B fills [w, 2w) in
		// blue, and the space's columns stay transparent, since TYPE_INT_ARGB starts at zero.
		BufferedImage b = new BufferedImage(3 * w, 10, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 2 * w; x++) for (int y = 0; y < 10; y++) b.setRGB(x, y, x < w ? RED : BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
		ImageIO.write(b, "png", png);
		DataOutputStream d = new DataOutputStream(out);
		// The written layout is: an int, two bytes, the glyph count, then a char and a width byte
		// for each glyph, then the PNG's length and bytes.
		d.writeInt(0xA1B1C1D1);
		d.writeByte(0);
		d.writeByte(10);
		d.writeInt(3);
		for (char ch : "AB ".toCharArray()) {
			d.writeChar(ch);
			// writeByte keeps only the low 8 bits of w, so w must stay below 256 to be written as
			// given.
			d.writeByte(w);
		}
		d.writeInt(png.size());
		png.writeTo(d);
		return out.toByteArray();
	}

	@Test
	public void bitmapTextDrawsWithItsFont() throws Exception {
		DocWriter w = new DocWriter(320, 480, 0, 0xFFFFFFFF, "");
		w.section("_FNT", row("f1"));
		w.section("_C",
				row("BitmapText", "b1", "FontFamily:f1;Alignment:center", "AB AB AB AB AB"),
				row("BitmapText", "b2", "FontFamily:f1;Alignment:right;Wrap:false", "AB AB"),
				row("BitmapText", "b3", "FontFamily:f1;Alignment:right;Wrap:false", "AB AB AB AB AB AB AB AB"));
		w.section("_S", row("b1", "10,10,60,80,1"), row("b2", "10,100,100,20,1"), row("b3", "10,130,100,20,1"));
		w.section("_T", row("par", "0:indefinite:", "root", ""), row("b1", "0:indefinite:", "e1", "root"),
				row("b2", "0:indefinite:", "e2", "root"), row("b3", "0:indefinite:", "e3", "root"));
		Map<String, byte[]> files = new HashMap<>();
		files.put("doc.jmm", w.bytes());
		files.put("Res/f1.jmf", font(8));
		HttpServer server = Docs.serve(files);
		try {
			Bitmap b = draw(play(server).findViewById(ResIds.exeCanvas));
			// b1: lines "AB AB", "AB AB", "AB" (30 px) centred in 60x80: x from 20, y from 35
			assertEquals(0xFFFFFFFF, b.getPixel(19, 36));
			assertEquals(RED, b.getPixel(20, 36));
			assertEquals(BLUE, b.getPixel(28, 36));
			// The second line covers y 45 to 54. x 44 is offset 24 into the line, which is the
			// second A, so it is red.
			assertEquals(RED, b.getPixel(44, 46));
			// The third line is "AB", 16 px, centred at (60-16)/2 + 10 = 32. Column 20 on that row
			// is therefore still background.
			assertEquals(RED, b.getPixel(32, 56));
			assertEquals(0xFFFFFFFF, b.getPixel(20, 56));
			assertEquals(0xFFFFFFFF, b.getPixel(20, 66));
			// b2 ends at the right edge; b3, one line wider than its 100 px, starts on the left
			assertEquals(0xFFFFFFFF, b.getPixel(69, 100));
			// "AB AB", 40 px, right-aligned in the box from 10 to 110 starts at x 70, and its last
			// B ends at 109.
			assertEquals(RED, b.getPixel(70, 100));
			assertEquals(BLUE, b.getPixel(109, 100));
			assertEquals(RED, b.getPixel(10, 130));
			// b3 is 8 "AB" plus 7 spaces, 23 glyphs or 184 px, so it starts at x 10. x 106 is
			// glyph 12, and every third glyph from 0 is an A.
			assertEquals(RED, b.getPixel(106, 130));
			// y 140 lies below the 10 px high glyphs that start at 130.
			assertEquals(0xFFFFFFFF, b.getPixel(10, 140));
		} finally {
			server.stop(0);
		}
	}

	/** Glyphs 50 px wide at density 3 advance 150 px each, past what a byte holds. */
	@Test
	public void wideGlyphsKeepTheirAdvanceOnADenseScreen() throws Exception {
		float density = ExeDocument.density;
		// density is static and shared by every test in the run, so the old value is saved here
		// and restored in finally.
		ExeDocument.density = 3;
		try {
			BitmapFont f = new BitmapFont();
			// readFrom is not public, so it is called through reflection on a fresh BitmapFont.
			Method readFrom = BitmapFont.class.getDeclaredMethod("readFrom", DataInputStream.class);
			readFrom.setAccessible(true);
			readFrom.invoke(f, new DataInputStream(new ByteArrayInputStream(font(50))));
			// At density 3 each 50 px glyph advances 150 px, so "AB" is 300. 150 is above 127, the
			// largest signed byte.
			assertEquals(300, f.measureWidth("AB"));
		} finally {
			ExeDocument.density = density;
		}
	}

	/** A BitmapText and a menu on a page left before they begin are released unlaid-out: the next page shows. */
	@Test
	public void playersNeverPreparedAreReleasedWithTheirPage() throws Exception {
		DocWriter w = new DocWriter(320, 480, 0, 0xFFFFFFFF, "");
		w.section("_FNT", row("f1"));
		w.section("_C", row("BitmapText", "b1", "FontFamily:f1", "AB"), row("DynamicMenu", "m1", "layoutType:Vertical"),
				row("Text", "t1", "FontSize:12", "P1"), row("Text", "t2", "FontSize:12", "P2"));
		w.section("_S", row("b1", "0,40,100,20,1"), row("m1", "0,60,100,100,1"), row("t1", "0,0,40,20,1"), row("t2", "0,0,40,20,1"));
		// pages is exclusive. page1 begins at 0 and page2 has an indefinite begin, so page1 shows
		// first.
		w.section("_T", row("par", "0:indefinite:", "root", ""), row("excl", "0:indefinite:", "pages", "root"),
				row("par", "0:indefinite:", "page1", "pages"), row("par", "indefinite:indefinite:", "page2", "pages"));
		// b1 and m1 have indefinite begins, so they never start on page1. The untargeted row at
		// 100 ms carries the action naming page2.
		w.section("_T", row("page1"), row("t1", "0:indefinite:", "e1", "page1"), row("b1", "indefinite:indefinite:", "eB", "page1"),
				row("m1", "indefinite:indefinite:", "eM", "page1"), row("", "100:indefinite:", "eGo", "page1", "0:200$page2"));
		w.section("_T", row("page2"), row("t2", "0:indefinite:", "e2", "page2"));
		Map<String, byte[]> files = new HashMap<>();
		files.put("doc.jmm", w.bytes());
		files.put("Res/f1.jmf", font(8));
		HttpServer server = Docs.serve(files);
		try {
			ViewGroup canvas = play(server).findViewById(ResIds.exeCanvas);
			// While the pages switch, the canvas can be empty, so the child count is checked
			// before reading child 0.
			idle(3000, () -> canvas.getChildCount() > 0 && "P2".equals(text(canvas, 0).getText().toString()));
			assertEquals("P2", text(canvas, 0).getText().toString());
		} finally {
			server.stop(0);
		}
	}
}
