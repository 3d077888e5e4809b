/*
 * Builds a document with three containers and checks the views they become on the canvas, in
 * order. The containers are a vertical FLOW_ with a background image, a horizontal SCROLL_ whose
 * children sit on a named layer, and a vertical NAV_ with two items. The document is served with
 * the logo asset and then opened. bounds and text turn views into strings for the assertions, and
 * two button elements run commands that move the focus off and back onto the NAV_ container's
 * current item.
 */
package com.alvomex.android.browser.exedoc;

import static com.alvomex.android.DocWriter.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.alvomex.android.DocWriter;
import com.alvomex.android.Docs;
import com.alvomex.android.browser.ResIds;
import com.sun.net.httpserver.HttpServer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * FLOW_/SCROLL_ rows lay their children out in a scrolling strip; a NAV_ row's @ children are
 * its items (a plain queue 0 command, here the no-op 12, makes their actor the focus target).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp")
public class ScrollingContainerTest {

	@Test
	public void childrenInScrollingStripsAndTheCurrentItem() throws Exception {
		String t = "FontSize:14;LinePaint:000000";
		DocWriter w = new DocWriter(320, 480, 0, 0xFFFFFFFF, "");
		w.section("_C", row("Image", "bg", "FileName:Res/logo.png"),
				row("Text", "a1", t, "A1"), row("Text", "a2", t, "A2"),
				row("Rectangle", "r1", "FillPaint:ff0000"), row("Rectangle", "r2", "FillPaint:00ff00"),
				row("Image", "i3", "FileName:Res/logo.png"), row("Rectangle", "r3", "FillPaint:0000ff"),
				row("Text", "n1", t, "N1"), row("Text", "n2", t, "N2"),
				row("Rectangle", "b1", "FillPaint:888888"), row("Rectangle", "b2", "FillPaint:444444"));
		// The two strip rows open and close a layer; r1 and r2, placed between them, are
		// positioned inside it.
		w.section("_S", row("a1", "0,0,150,50,1"), row("a2", "0,0,150,50,1"), row("i3", "0,0,150,40,1"), row("r3", "0,0,150,25,1"),
				row("strip", "LAYER:SCROLL:160,40,150,60,0"),
				row("r1", "0,0,100,50,1"), row("r2", "0,0,100,50,1"),
				row("strip", "END"),
				row("n1", "0,0,300,30,1"), row("n2", "0,0,300,30,1"),
				row("b1", "0,440,100,40,1"), row("b2", "200,440,100,40,1"));
		// FLOW_ gives inline bounds 0,40,150,120 and names the bg actor as its background; SCROLL_
		// names the strip layer instead of bounds.
		w.section("_T", row("par", "0:indefinite:", "root", ""),
				row("FLOW_par", "0:indefinite:", "flow", "root", "vertical:0:0,40,150,120,0,bgi:bg"),
				row("a1", "0:indefinite:", "eA1", "flow"), row("a2", "0:indefinite:", "eA2", "flow"),
				row("i3", "0:indefinite:", "eI3", "flow"), row("r3", "0:indefinite:", "eR3", "flow"),
				row("SCROLL_par", "0:indefinite:", "scroll", "root", "horizontal:0:strip"),
				row("r1", "0:indefinite:", "eR1", "scroll"), row("r2", "0:indefinite:", "eR2", "scroll"),
				row("NAV_par", "0:indefinite:", "nav", "root", "VK_UP;VK_DOWN;&vertical:0:0,300,320,100,0&1&1"),
				row("n1", "0:indefinite:", "eN1", "nav", "@0:x", "12:f"), row("n2", "0:indefinite:", "eN2", "nav", "@0:y", "12:f"),
				row("b1", "0:indefinite:", "eB1", "root", "10:205$nav"), row("b2", "0:indefinite:", "eB2", "root", "9:205$nav"));
		Map<String, byte[]> files = new HashMap<>();
		files.put("doc.jmm", w.bytes());
		files.put("Res/logo.png", Files.readAllBytes(Paths.get("src/main/assets/logo.png")));
		HttpServer server = Docs.serve(files);
		JmmContenActivity a;
		try {
			a = Docs.open(Docs.store(Docs.url(server, "doc.jmm")));
		} finally {
			// The server stops as soon as open returns or throws; every check below runs without
			// it.
			server.stop(0);
		}
		ExeCanvas canvas = (ExeCanvas) a.findViewById(ResIds.exeCanvas);

		// FLOW_, vertical, inline bounds and the bg actor's image as background
		ScrollView flow = (ScrollView) canvas.getChildAt(0);
		assertEquals("0,40 150x120", bounds(flow));
		// The background is bg's bitmap, identified here by the logo asset's width.
		assertEquals(64, ((BitmapDrawable) flow.getBackground()).getBitmap().getWidth());
		LinearLayout column = (LinearLayout) flow.getChildAt(0);
		assertEquals("A1", text(column.getChildAt(0)));
		assertEquals("A2", text(column.getChildAt(1)));
		// A2 starts exactly where A1 ends.
		assertEquals(column.getChildAt(0).getBottom(), column.getChildAt(1).getTop());
		// its children keep the heights of their bounds
		String heights = "";
		for (int i = 0; i < 4; i++) heights += column.getChildAt(i).getHeight() + " ";
		// 50, 50, 40 and 25 are the heights in the bounds rows of a1, a2, i3 and r3.
		assertEquals("50 50 40 25 ", heights);

		// SCROLL_, horizontal, on the named LAYER:SCROLL: layer: wider than its view, so it scrolls
		HorizontalScrollView scroll = (HorizontalScrollView) canvas.getChildAt(1);
		assertEquals("160,40 150x60", bounds(scroll));
		ViewGroup strip = (ViewGroup) scroll.getChildAt(0);
		assertEquals("ShapeView", strip.getChildAt(1).getClass().getSimpleName());
		// r2 sits after r1's 100 width, at x 100, and takes the strip's 60 height rather than its
		// own 50.
		assertEquals("100,0 100x60", bounds(strip.getChildAt(1)));

		// NAV_: the @ children are its items; the first is the current one, opcodes 10 / 9 take and give focus
		ScrollView nav = (ScrollView) canvas.getChildAt(2);
		assertEquals("N2", text(((ViewGroup) nav.getChildAt(0)).getChildAt(1)));
		ExeElement n1 = (ExeElement) a.docView.rootNode.findById("eN1");
		// The first item's actor holds the focus at the start.
		assertSame(((ExecActor) n1.actors.elementAt(0)).player, canvas.player);
		((ExeElement) a.docView.rootNode.findById("eB1")).runOpcodes(7);
		assertNull(canvas.player);
		((ExeElement) a.docView.rootNode.findById("eB2")).runOpcodes(7);
		assertSame(((ExecActor) n1.actors.elementAt(0)).player, canvas.player);
	}

	static String bounds(View v) {
		// Formats a view as left,top widthxheight, for example 0,40 150x120.
		return v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight();
	}

	static String text(View container) {
		// Each text sits in a container whose first child is the TextView.
		return ((TextView) ((ViewGroup) container).getChildAt(0)).getText().toString();
	}
}
