package com.alvomex.android.browser.exedoc;

import static com.alvomex.android.DocWriter.row;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowLooper;

/** J12: DynamicMenu actors build their cells from an XML nodeSet, lay them out and follow a tap. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp")
public class DynamicMenuTest {

	@Test
	public void cellsPerLayoutTypeAndATapSelects() throws Exception {
		String cell = "nodeSet:document(items)/items/item;cellWidth:90;cellHeight:30;cellSpacing:4;cellTextValue:{$XPath:.};"
				+ "imageSrc:Res/logo.png;cellFillPaint:ffffff;FcellFillPaint:ffcc00;cellBorder:1;FontSize:12;";
		DocWriter w = new DocWriter(320, 480, 0, 0xFFFFFFFF, "");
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
		w.section("_T", row("par", "0:indefinite:", "root", ""),
				row("mv", "0:indefinite:", "eMv", "root", "6:205$x>>11%1"), row("mh", "0:indefinite:", "eMh", "root"),
				row("mt", "0:indefinite:", "eMt", "root"), row("mf", "0:indefinite:", "eMf", "root"),
				row("t1", "0:indefinite:", "eT", "root"), row("mc", "0:indefinite:", "eMc", "root"));
		Map<String, byte[]> files = new HashMap<>();
		files.put("doc.jmm", w.bytes());
		files.put("Res/logo.png", Files.readAllBytes(Paths.get("src/main/assets/logo.png")));
		HttpServer server = Docs.serve(files);
		ViewGroup canvas;
		try {
			canvas = (ViewGroup) Docs.open(Docs.store(Docs.url(server, "doc.jmm"))).findViewById(ResIds.exeCanvas);
		} finally {
			server.stop(0);
		}
		ViewGroup vertical = group(canvas, 0), horizontal = group(canvas, 1), table = group(canvas, 2), flow = group(canvas, 3);
		assertEquals("ListView", vertical.getClass().getSimpleName());
		assertEquals(5, vertical.getChildCount());
		assertEquals("0,0 90x30", bounds(vertical.getChildAt(0)));
		assertEquals(5, horizontal.getChildCount());
		assertEquals("90,0 90x30", bounds(horizontal.getChildAt(1)));
		assertEquals(3, group(table, 0).getChildCount());
		assertEquals("90,0 90x30", bounds(group(table, 1).getChildAt(1)));
		assertEquals("192,4 90x30", bounds(flow.getChildAt(2)));
		assertEquals("4,38 90x30", bounds(flow.getChildAt(3)));
		assertEquals("Sel 1 1 0", text(canvas.getChildAt(4)));

		// complexdynamicmenu: each cell places its media actors; the selected cell shows the FmediaIDs set
		ViewGroup complex = group(canvas, 5);
		assertEquals("Two", text(group(complex, 1).getChildAt(1)));
		assertEquals("5,5 50x20", bounds(group(complex, 1).getChildAt(1)));
		assertEquals(3, group(complex, 0).getChildCount());
		assertEquals(2, group(complex, 2).getChildCount());

		// a tap selects the cell, index(name) follows, the menu's tap commands run
		tap(vertical.getChildAt(2), 5);
		tap(horizontal.getChildAt(3), 5);
		tap(complex.getChildAt(2), 59);
		ShadowLooper.idleMainLooper();
		assertEquals("Sel 3 4 1", text(canvas.getChildAt(4)));
		assertEquals(2, group(complex, 0).getChildCount());
		assertEquals(3, group(complex, 2).getChildCount());
	}

	static void tap(View v, int x) {
		long t = SystemClock.uptimeMillis();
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
		return ((TextView) ((ViewGroup) container).getChildAt(0)).getText().toString();
	}
}
