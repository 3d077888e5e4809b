package com.alvomex.android;

import static com.alvomex.android.DocWriter.row;
import static com.alvomex.android.TextTest.RED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.alvomex.android.browser.ResIds;
import com.alvomex.android.childShadowGame.JmmUserAppchildShadowGame;
import com.sun.net.httpserver.HttpServer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Image and Shapes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp")
public class ImageShapeTest {
	/**
	 * These are opaque ARGB values as getPixel returns them. FILL is the 3366cc from the shape
	 * style.
	 */
	static final int FILL = 0xFF3366CC, WHITE = 0xFFFFFFFF, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;

	/** Stored resources with each fit, an http:// image, a .gif Video actor, and the background image. */
	@Test
	public void imagesOfAStoredDocument() throws Exception {
		Map<String, byte[]> files = new HashMap<>();
		files.put("Res/a.png", TextTest.image("png", 40, 40, 0xFF0000));
		files.put("Res/bg.png", TextTest.image("png", 16, 16, 0x00FF00));
		files.put("remote.png", TextTest.image("png", 30, 30, 0x0000FF));
		files.put("Res/anim.gif", TextTest.image("gif", 20, 20, 0x00FF00));
		HttpServer server = Docs.serve(files);
		try {
			DocWriter w = new DocWriter(320, 480, 0, 0xFFFFFFFF, "Res/bg.png");
			String[] fits = {"center", "repeating", "rescaling", "top-left", "none"};
			// t has one extra row, for the root par placed before the actors.
			String[][] c = new String[7][], s = new String[7][], t = new String[8][];
			t[0] = row("par", "0:indefinite:", "root", "");
			for (int i = 0; i < 7; i++) {
				c[i] = i < 5 ? row("Image", "i" + i, "FileName:Res/a.png;fit:" + fits[i])
						: i == 5 ? row("Image", "i5", "FileName:" + Docs.url(server, "remote.png"))
						: row("Video", "i6", "FileName:Res/anim.gif");
				// Three per row, 100 px apart, each 80x80. For example, i4 is at 110,110, i5 at
				// 210,110 and i6 at 10,210.
				s[i] = row("i" + i, (10 + (i % 3) * 100) + "," + (10 + (i / 3) * 100) + ",80,80," + i);
				t[i + 1] = row("i" + i, "0:indefinite:", "e" + i, "root");
			}
			// doc.jmm is added after serving starts, since the remote URL needs the port. The
			// handler reads the map on each request, so the file is still found.
			files.put("doc.jmm", w.section("_C", c).section("_S", s).section("_T", t).bytes());
			ViewGroup canvas = TextTest.play(server).findViewById(ResIds.exeCanvas);
			TextTest.idle(2000, () -> ((ImageView) canvas.getChildAt(6)).getDrawable() != null
					&& ((ImageView) canvas.getChildAt(5)).getDrawable() != null);
			Bitmap b = TextTest.draw(canvas);
			// center: the 40 px image unscaled in the middle of 80 px
			assertEquals(0xFF000000, b.getPixel(31, 31));
			assertEquals(RED, b.getPixel(69, 69));
			assertNotEquals(RED, b.getPixel(71, 71));
			// repeating: tiles of 40 px
			assertEquals(0xFF000000, b.getPixel(151, 51));
			assertEquals(RED, b.getPixel(171, 71));
			// rescaling: stretched to 80 px, black quarter 40 px wide
			assertEquals(0xFF000000, b.getPixel(248, 48));
			assertEquals(RED, b.getPixel(252, 52));
			// top-left: fitted from the top-left corner
			assertEquals(0xFF000000, b.getPixel(11, 111));
			// an unknown fit is center
			assertEquals(RED, b.getPixel(169, 169));
			assertEquals(ImageView.ScaleType.CENTER, ((ImageView) canvas.getChildAt(4)).getScaleType());
			// the http:// image and the .gif Video, both 20..30 px, centred
			assertEquals(BLUE, b.getPixel(260, 160));
			assertEquals(GREEN, b.getPixel(55, 255));
			// the background image (tiled 16 px) shows where no actor is
			assertEquals(GREEN, b.getPixel(318, 318));
			assertEquals(0xFF000000, b.getPixel(305, 305));
		} finally {
			server.stop(0);
		}
	}

	/** The launcher's bundled document takes its image from the asset logo.png. */
	@Test
	public void imageFromABundledAsset() {
		JmmUserAppchildShadowGame a = Robolectric.buildActivity(JmmUserAppchildShadowGame.class).setup().get();
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		ViewGroup canvas = a.findViewById(ResIds.exeCanvas);
		// Child 1 is i1, the bundled document's second actor. Its fit:rescaling is shown as
		// FIT_XY.
		ImageView logo = (ImageView) canvas.getChildAt(1);
		assertEquals(ImageView.ScaleType.FIT_XY, logo.getScaleType());
		assertNotNull(logo.getDrawable());
	}

	@Test
	public void shapesDrawTheirFormAndColours() throws Exception {
		String st = "FillPaint:3366cc;LinePaint:ff0000;LineWidth:4";
		String[] types = {"Rectangle", "RoundRectangle", "Ellipse", "GeoForm", "GeoForm", "GeoForm", "GeoForm", "GeoForm",
				"GeoForm", "GeoForm", "GeoForm", "GeoForm", "Rectangle", "Rectangle"};
		String[][] c = new String[14][], s = new String[14][], t = new String[15][];
		t[0] = row("par", "0:indefinite:", "root", "");
		for (int i = 0; i < 14; i++) {
			// Shapes 12 and 13 have no stroke width: one lacks the key, the other has it empty.
			// Shapes 3..11 use their index as FormType.
			c[i] = row(types[i], "r" + i, i >= 12 ? "FillPaint:00ff00;LinePaint:ff0000" + (i == 13 ? ";LineWidth:" : "")
					: st + (i == 1 ? ";ArcWidth:30;ArcHeight:30" : i > 2 ? ";FormType:" + i : ""));
			// Rows are 90 px apart with 80 px tall shapes. The last row, at y 370, ends at 450,
			// inside the 480 px canvas.
			s[i] = row("r" + i, (10 + (i % 3) * 100) + "," + (10 + (i / 3) * 90) + ",90,80,1");
			t[i + 1] = row("r" + i, "0:indefinite:", "e" + i, "root");
		}
		Map<String, byte[]> files = new HashMap<>();
		files.put("doc.jmm", new DocWriter(320, 480, 0, 0xFFFFFFFF, "").section("_C", c).section("_S", s).section("_T", t).bytes());
		HttpServer server = Docs.serve(files);
		try {
			Bitmap b = TextTest.draw(TextTest.play(server).findViewById(ResIds.exeCanvas));
			// shape i sits at x0 = 10 + (i % 3) * 100, y0 = 10 + (i / 3) * 90, 90x80; pixels relative to it
			int[][] checks = {
					// rectangle: stroke on the corner, fill inside
					{0, 3, 3, RED}, {0, 45, 40, FILL},
					// the stroke reaches the far edges too
					{0, 89, 40, RED}, {0, 45, 79, RED},
					// round rectangle and ellipse leave the corner empty
					{1, 3, 3, WHITE}, {1, 45, 40, FILL}, {1, 45, 3, RED},
					{2, 8, 8, WHITE}, {2, 45, 40, FILL}, {2, 2, 38, RED},
					// 3 and 4: diagonals, 5: vertical line, 6: horizontal line
					{3, 43, 38, RED}, {3, 80, 10, WHITE}, {4, 43, 40, RED}, {4, 10, 10, WHITE},
					{5, 43, 40, RED}, {5, 10, 40, WHITE}, {6, 45, 38, RED}, {6, 45, 10, WHITE},
					// 7: triangle pointing down, 8: up, 9: right, 10: left, 11: diamond
					{7, 43, 10, FILL}, {7, 10, 60, WHITE}, {8, 43, 60, FILL}, {8, 10, 10, WHITE},
					{9, 20, 38, FILL}, {9, 80, 10, WHITE}, {10, 70, 38, FILL}, {10, 10, 10, WHITE},
					{11, 43, 38, FILL}, {11, 5, 5, WHITE},
					// no LineWidth, or an empty one: fill only
					{12, 1, 1, GREEN}, {13, 1, 1, GREEN}, {13, 45, 40, GREEN}};
			// Each check is {shape, x, y within the shape, colour}. For example, {4, 43, 40} is
			// pixel 153,140.
			for (int[] k : checks) {
				int i = k[0];
				// Hex strings make a wrong colour readable in the failure message.
				assertEquals("shape " + i + " at " + k[1] + "," + k[2], Integer.toHexString(k[3]),
						Integer.toHexString(b.getPixel(10 + (i % 3) * 100 + k[1], 10 + (i / 3) * 90 + k[2])));
			}
		} finally {
			server.stop(0);
		}
	}
}
