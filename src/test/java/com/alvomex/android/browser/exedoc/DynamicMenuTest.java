/*
 * Builds documents holding DynamicMenu actors over XML item lists and checks the cell views they
 * create. It covers cell count and placement for the vertical, horizontal, table and flow layouts,
 * and the media of complex cells. It also covers focused image sizes, rebuilding after an XML
 * edit, line breaks in flow cells and the end of a pending image download when the cache is
 * cleared. Documents are either served from a local HTTP server and opened by stored id, or played
 * through play, which writes the items into Res/shop.xml. The static helpers walk the canvas's
 * view tree by child index and read private fields by reflection.
 */
package com.alvomex.android.browser.exedoc;

import static com.alvomex.android.DocWriter.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.alvomex.android.DocWriter;
import com.alvomex.android.Docs;
import com.alvomex.android.browser.ResIds;
import com.alvomex.android.browser.players.ImageCache;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** DynamicMenu actors build their cells from an XML nodeSet, lay them out and follow a tap. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp")
public class DynamicMenuTest {

	@Test
	public void cellsPerLayoutTypeAndATapSelects() throws Exception {
		// Shared cell settings: 90x30 cells spaced 4 apart, each showing its item's text, white
		// cells and a separate fill for the selected one.
		String cell = "nodeSet:document(items)/items/item;cellWidth:90;cellHeight:30;cellSpacing:4;cellTextValue:{$XPath:.};"
				+ "imageSrc:Res/logo.png;cellFillPaint:ffffff;FcellFillPaint:ffcc00;cellBorder:1;FontSize:12;";
		DocWriter w = new DocWriter(320, 480, 0, 0xFFFFFFFF, "");
		// x starts at 0 and is shown by t1; xml holds the five items that the XmlData actor items
		// reads through $xml.
		w.section("_V", row("Var", "x", "1", "0"), row("Var", "xml", "0",
				"<items><item>One</item><item>Two</item><item>Three</item><item>Four</item><item>Five</item></items>"));
		w.section("_C", row("XmlData", "items", "FileName:Res/$xml"),
				row("DynamicMenu", "mv", cell + "name:mv;layoutType:Vertical"),
				row("DynamicMenu", "mh", cell + "name:mh;layoutType:Horizontal"),
				row("DynamicMenu", "mt", cell + "name:mt;layoutType:Table;visibleCols:3"),
				row("DynamicMenu", "mf", cell + "name:mf;layoutType:Flow"),
				row("Text", "t1", "FontSize:14;LinePaint:000000", "Sel index(mv) index(mh) {$x}"),
				row("DynamicMenu", "mc", "Player:complexdynamicmenu;name:mc;nodeSet:document(items)/items/item;layoutType:Horizontal;"
						+ "cellWidth:60;cellHeight:40;cellLeft:0;cellTop:0;mediaIDs:cr,ct;FmediaIDs:cf,ct,cm"),
				row("Text", "ct", "FontSize:12;LinePaint:000000", "{$XPath:.}"), row("Text", "cm", "FontSize:12", "*"),
				row("Rectangle", "cr", "FillPaint:cccccc"), row("Rectangle", "cf", "FillPaint:ffcc00"));
		w.section("_S", row("mv", "0,0,150,200,1"), row("mh", "160,0,160,60,2"), row("mt", "0,210,320,100,3"),
				row("mf", "0,320,320,100,4"), row("t1", "160,100,160,30,5"), row("mc", "0,420,320,40,6"),
				row("ct", "5,5,50,20,2"), row("cm", "40,20,20,20,3"), row("cr", "0,0,58,38,1"), row("cf", "0,0,58,38,1"));
		// mv carries a tap command which, by the end of the test, has changed x from 0 to 1.
		w.section("_T", row("par", "0:indefinite:", "root", ""),
				row("mv", "0:indefinite:", "eMv", "root", "6:205$x>>11%1"), row("mh", "0:indefinite:", "eMh", "root"),
				row("mt", "0:indefinite:", "eMt", "root"), row("mf", "0:indefinite:", "eMf", "root"),
				row("t1", "0:indefinite:", "eT", "root"), row("mc", "0:indefinite:", "eMc", "root"));
		Map<String, byte[]> files = new HashMap<>();
		files.put("doc.jmm", w.bytes());
		// logo.png from the app's assets serves as imageSrc for the cells.
		files.put("Res/logo.png", Files.readAllBytes(Paths.get("src/main/assets/logo.png")));
		HttpServer server = Docs.serve(files);
		ViewGroup canvas;
		try {
			// The document is opened from its stored copy, and the server stops as soon as it is
			// open.
			canvas = (ViewGroup) Docs.open(Docs.store(Docs.url(server, "doc.jmm"))).findViewById(ResIds.exeCanvas);
		} finally {
			server.stop(0);
		}
		// Canvas children follow the actors' order: mv, mh, mt, mf, t1 and mc at 0 to 5.
		ViewGroup vertical = group(canvas, 0), horizontal = group(canvas, 1), table = group(canvas, 2), flow = group(canvas, 3);
		assertEquals("ListView", vertical.getClass().getSimpleName());
		assertEquals(5, vertical.getChildCount());
		assertEquals("0,0 90x30", bounds(vertical.getChildAt(0)));
		assertEquals(5, horizontal.getChildCount());
		assertEquals("90,0 90x30", bounds(horizontal.getChildAt(1)));
		// A table is a group of rows; with visibleCols 3 the first row holds 3 cells, and
		// positions are relative to the row, so row two's second cell sits at 90,0.
		assertEquals(3, group(table, 0).getChildCount());
		assertEquals("90,0 90x30", bounds(group(table, 1).getChildAt(1)));
		// Flow places cells 4 apart from a margin of 4: the third at 4 + 2 × 94 = 192; a fourth
		// would end at 376, past 320, so it wraps to y 4 + 30 + 4 = 38.
		assertEquals("192,4 90x30", bounds(flow.getChildAt(2)));
		assertEquals("4,38 90x30", bounds(flow.getChildAt(3)));
		// index counts from 1 and both menus start on their first cell, while x is still 0.
		assertEquals("Sel 1 1 0", text(canvas.getChildAt(4)));

		// complexdynamicmenu: each cell places its media actors; the selected cell shows the FmediaIDs set
		ViewGroup complex = group(canvas, 5);
		// Cell 1 is not selected, so its media are cr then ct; ct shows the item text at its own
		// 5,5 50x20 placement.
		assertEquals("Two", text(group(complex, 1).getChildAt(1)));
		assertEquals("5,5 50x20", bounds(group(complex, 1).getChildAt(1)));
		// Cell 0 starts selected with the three FmediaIDs actors; cell 2 holds the two mediaIDs
		// ones.
		assertEquals(3, group(complex, 0).getChildCount());
		assertEquals(2, group(complex, 2).getChildCount());

		// a tap selects the cell, index(name) follows, the menu's tap commands run
		tap(vertical.getChildAt(2), 5);
		tap(horizontal.getChildAt(3), 5);
		tap(complex.getChildAt(2), 59);
		ShadowLooper.idleMainLooper();
		// Selecting the third and fourth cells gives indices 3 and 4, and x has become 1.
		assertEquals("Sel 3 4 1", text(canvas.getChildAt(4)));
		// Selection moved to cell 2, so cell 0 drops back to two media and cell 2 gains the third.
		assertEquals(2, group(complex, 0).getChildCount());
		assertEquals(3, group(complex, 2).getChildCount());
	}

	/**
	 * Seven shop items and the shared 90x30 cell settings below serve the tests that follow.
	 */
	static final String[] SHOP = row("XmlData", "shop", "FileName:Res/shop.xml"), ROOT = row("par", "0:indefinite:", "root", "");
	static final String ITEMS = "<item>Apple</item><item>Cake</item><item>Pear</item><item>Plum</item><item>Mango</item><item>Fig</item><item>Lime</item>";
	static final String CELL = "nodeSet:document(shop)/shop/item;cellWidth:90;cellHeight:30;cellSpacing:4;cellTextValue:{$XPath:.};FontSize:12;";

	@Test
	public void aFocusedImageLargerThanTheCellIsFittedToIt() throws Exception {
		// One-column tables of 100x50 cells whose selected cell uses the file named after Res/ as
		// its image.
		String m = "nodeSet:document(shop)/shop/item;layoutType:Table;visibleCols:1;cellWidth:100;cellHeight:50;FontSize:12;focusedImageSrc:Res/";
		Map<String, byte[]> files = new HashMap<>();
		files.put("Res/wide.png", png(200, 100));
		files.put("Res/tall.png", png(60, 100));
		ViewGroup canvas = canvas(play(files, ITEMS, new String[][] {SHOP, row("DynamicMenu", "mw", m + "wide.png"),
				row("DynamicMenu", "mt", m + "tall.png")}, new String[][] {row("mw", "0,0,100,200,1"), row("mt", "100,0,100,200,2")},
				ROOT, row("mw", "0:indefinite:", "eW", "root"), row("mt", "0:indefinite:", "eT", "root")));
		// The focused bitmap sits on the owner of the first cell in the menu's first row.
		Bitmap wide = (Bitmap) get(get(group(group(canvas, 0), 0).getChildAt(0), "owner"), "focusedImage");
		Bitmap tall = (Bitmap) get(get(group(group(canvas, 1), 0).getChildAt(0), "owner"), "focusedImage");
		// Each image is scaled to fit 100x50 keeping its shape: 200x100 halves to 100x50, and
		// 60x100 is bound by its height to 30x50.
		assertEquals("100x50 30x50", wide.getWidth() + "x" + wide.getHeight() + " " + tall.getWidth() + "x" + tall.getHeight());
	}

	@Test
	public void aTableGivenOnlyVisibleRowsHasThatManyRows() throws Exception {
		// visibleRows 2 without visibleCols gives the table's group exactly 2 rows, and the Text
		// after the menu still plays.
		JmmContenActivity a = play(new HashMap<>(), ITEMS, new String[][] {SHOP, row("DynamicMenu", "mr", CELL + "layoutType:Table;visibleRows:2"),
				row("Text", "ta", "FontSize:12", "After")}, new String[][] {row("mr", "0,0,320,100,1"), row("ta", "0,100,320,30,2")},
				ROOT, row("mr", "0:indefinite:", "eR", "root"), row("ta", "0:indefinite:", "eA", "root"));
		assertEquals("After", VariablesTest.texts(a));
		assertEquals(2, group(canvas(a), 0).getChildCount());
	}

	@Test
	public void anXmlEditRebuildsTableFlowAndComplexMenusWithJustTheNewCells() throws Exception {
		JmmContenActivity a = play(new HashMap<>(), ITEMS, new String[][] {SHOP, row("DynamicMenu", "mt", CELL + "layoutType:Table;visibleCols:3"),
				row("DynamicMenu", "mf", CELL + "layoutType:Flow"), row("DynamicMenu", "mc", "Player:complexdynamicmenu;"
						+ "nodeSet:document(shop)/shop/item;layoutType:Horizontal;cellWidth:60;cellHeight:30;mediaIDs:ct;FmediaIDs:ct"),
				row("Text", "ct", "FontSize:12", "{$XPath:.}"), row("Text", "bt", "FontSize:12", "Edit")},
				new String[][] {row("mt", "0,0,320,110,1"), row("mf", "0,120,320,110,2"), row("mc", "0,240,320,30,3"),
						row("ct", "0,0,60,30,1"), row("bt", "0,280,320,30,4")},
				ROOT, row("mt", "0:indefinite:", "eT", "root"), row("mf", "0:indefinite:", "eF", "root"),
				row("mc", "0:indefinite:", "eC", "root"), row("bt", "0:indefinite:", "eB", "root", "6:205$document(shop)/shop/item[1]>>1%Kiwi"));
		// Canvas child 3 is bt; tapping it runs the command that sets the first item to Kiwi.
		VariablesTest.tap(a, 3);
		ViewGroup table = group(canvas(a), 0), flow = group(canvas(a), 1);
		// Seven items in three columns give rows of 3, 3 and 1 with Kiwi first, so the rebuild
		// leaves no cells of the old list behind.
		assertEquals("3 3 1 Kiwi", group(table, 0).getChildCount() + " " + group(table, 1).getChildCount() + " "
				+ group(table, 2).getChildCount() + " " + get(get(group(table, 0).getChildAt(0), "owner"), "text"));
		assertEquals("7 Kiwi", flow.getChildCount() + " " + get(get(flow.getChildAt(0), "owner"), "text"));
		assertEquals("Kiwi#Cake#Pear#Plum#Mango#Fig#Lime#Edit", VariablesTest.texts(a));
	}

	@Test
	public void aLineBreakInAFlowCellStartsANewLine() throws Exception {
		// In the XML, &lt;br&gt; makes Cake's text end in <br>, which the flow treats as a line
		// break.
		JmmContenActivity a = play(new HashMap<>(), ITEMS.replace("Cake", "Cake&lt;br&gt;"), new String[][] {SHOP,
				row("DynamicMenu", "mf", CELL.replace("90", "70") + "layoutType:Flow"), row("Text", "ta", "FontSize:12", "After"),
				row("DynamicMenu", "mo", CELL.replace("90", "40") + "layoutType:Flow")},
				new String[][] {row("mf", "0,0,320,150,1"), row("ta", "0,150,320,30,2"), row("mo", "0,180,320,40,3")},
				ROOT, row("mf", "0:indefinite:", "eF", "root"), row("ta", "0:indefinite:", "eA", "root"), row("mo", "0:indefinite:", "eO", "root"));
		ViewGroup flow = group(canvas(a), 0);
		assertEquals("After", VariablesTest.texts(a));
		// Cells of 70 spaced 4: Cake is second at 78,4 and its break sends Pear to 4,38; Pear,
		// Plum, Mango and Fig fill that line to 296, so Lime wraps to 4,72.
		assertEquals("78,4 70x30 4,38 70x30 4,72 70x30", bounds(flow.getChildAt(1)) + " " + bounds(flow.getChildAt(2)) + " "
				+ bounds(flow.getChildAt(6)));
		// a flow is centred on its widest line, here the last: 5 cells of 40 + 4 take 220 of 320
		assertEquals(50, get(get(get(group(canvas(a), 2).getChildAt(0), "owner"), "container"), "offsetX"));
	}

	@Test
	public void closingADocumentWhileACellImageDownloadsEndsTheDownloader() throws Exception {
		Map<String, byte[]> files = new HashMap<>();
		// asked opens once the image request reaches the server; answer holds the reply back until
		// the cache has been cleared.
		CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
		HttpServer server = Docs.serve(files);
		files.put("Res/shop.xml", "<shop><item>Apple</item></shop>".getBytes());
		files.put("doc.jmm", VariablesTest.doc().section("_C", SHOP, row("DynamicMenu", "mi", CELL + "imageSrc:" + Docs.url(server, "slow.png")))
				.section("_S", row("mi", "0,0,320,40,1")).section("_T", ROOT, row("mi", "0:indefinite:", "eI", "root")).bytes());
		// The reply runs on its own thread so the server's handler returns at once; it sends a 404
		// when answer opens or after 10 s.
		server.createContext("/slow.png", exchange -> new Thread(() -> {
			asked.countDown();
			try {
				answer.await(10, TimeUnit.SECONDS);
				exchange.sendResponseHeaders(404, -1);
			} catch (Exception e) {
			}
			exchange.close();
		}).start());
		try {
			Docs.open(Docs.store(Docs.url(server, "doc.jmm")));
			assertTrue(asked.await(10, TimeUnit.SECONDS));
			Thread worker = null;
			// The downloader is the thread with ImageDownloadQueue on its stack whose top frame is
			// not wait, that is, the one busy with the request.
			for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
				if (Arrays.toString(e.getValue()).contains("ImageDownloadQueue") && !e.getValue()[0].getMethodName().equals("wait"))
					worker = e.getKey();
			// the document's release clears the image cache while the image is on its way
			ImageCache.clearCache();
			answer.countDown();
			// The downloader must end within 5 s of the reply.
			worker.join(5000);
			assertFalse(worker.isAlive());
		} finally {
			server.stop(0);
		}
	}

	/** Plays one page over Res/shop.xml holding the items; c, s and t are its _C, _S and _T rows. */
	static JmmContenActivity play(Map<String, byte[]> files, String items, String[][] c, String[][] s, String[]... t) throws Exception {
		// The items go inside a shop root, matching the nodeSet path document(shop)/shop/item that
		// the callers use.
		files.put("Res/shop.xml", ("<shop>" + items + "</shop>").getBytes());
		files.put("doc.jmm", VariablesTest.doc().section("_C", c).section("_S", s).section("_T", t).bytes());
		return Docs.play(files);
	}

	static ViewGroup canvas(JmmContenActivity a) {
		return (ViewGroup) a.findViewById(ResIds.exeCanvas);
	}

	static byte[] png(int w, int h) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// A fresh TYPE_INT_RGB image is all black, so only its size matters here.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", o);
		return o.toByteArray();
	}

	/** A field of o, read past its access. */
	static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void tap(View v, int x) {
		long t = SystemClock.uptimeMillis();
		// Down then up 50 ms later at (x, 5) in the view's own coordinates, dispatched straight to
		// the view.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
	}

	static ViewGroup group(ViewGroup g, int i) {
		return (ViewGroup) g.getChildAt(i);
	}

	static String bounds(View v) {
		return v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight();
	}

	static String text(View container) {
		// The container's first child must be a TextView, otherwise the cast throws
		// ClassCastException.
		return ((TextView) ((ViewGroup) container).getChildAt(0)).getText().toString();
	}
}
