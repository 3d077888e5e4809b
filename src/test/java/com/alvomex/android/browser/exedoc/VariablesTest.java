/*
 * Plays documents that declare variables, texts with embedded expressions and XML data sources,
 * and checks the rendered canvas text and variable values. Documents are built with DocWriter and
 * played through Docs.play, or served by a local HttpServer and opened through an activity intent
 * carrying a stored id. Text is read from the canvas in view order and joined with "#", so one
 * string captures every text element. Taps and direct touches on the canvas drive the opcode
 * queues that change variables or XML nodes. Evaluator and ElementNode.resolveExpression are also
 * called directly, without a document, for expression rules.
 */
package com.alvomex.android.browser.exedoc;

import static com.alvomex.android.DocWriter.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.alvomex.android.DocWriter;
import com.alvomex.android.Docs;
import com.alvomex.android.browser.ResIds;
import com.alvomex.android.browser.element.ElementNode;
import com.alvomex.android.browser.expression.Evaluator;
import com.sun.net.httpserver.HttpServer;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Variables and expressions, and XML data: documents served, stored and opened by id. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp")
public class VariablesTest {
	/**
	 * Font and line style shared by every text actor here.
	 */
	static final String F = "FontSize:12;LinePaint:000000";

	static DocWriter doc() {
		// Sized to match the 320x480 qualifiers in @Config.
		return new DocWriter(320, 480, 0, 0xFFFFFFFF, "");
	}

	static Map<String, byte[]> files(DocWriter w) throws Exception {
		// A mutable map so a test can add more files, such as the XML asset, before playing.
		Map<String, byte[]> m = new HashMap<>();
		m.put("doc.jmm", w.bytes());
		return m;
	}

	/** The texts on the canvas, in view order, joined by "#". */
	static String texts(JmmContenActivity a) {
		StringBuilder b = new StringBuilder();
		collect((ViewGroup) a.findViewById(ResIds.exeCanvas), b);
		return b.toString();
	}

	private static void collect(ViewGroup g, StringBuilder b) {
		for (int i = 0; i < g.getChildCount(); i++) {
			View c = g.getChildAt(i);
			// The "#" separator is added only after the first text, so a single text gives no
			// separator and no texts give an empty string.
			if (c instanceof TextView) b.append(b.length() > 0 ? "#" : "").append(((TextView) c).getText());
			if (c instanceof ViewGroup) collect((ViewGroup) c, b);
		}
	}

	/** A finger's tap on the player view at index i of the canvas. */
	static void tap(JmmContenActivity a, int i) {
		// Index i counts direct canvas children in their order, the same order texts() walks.
		View v = ((ViewGroup) a.findViewById(ResIds.exeCanvas)).getChildAt(i);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		// Runs whatever the touch posted, so callers can read the canvas right after.
		ShadowLooper.idleMainLooper();
	}

	/** Waits (short real sleeps, idling the main looper) until the canvas shows the texts. */
	static String await(JmmContenActivity a, String expected) throws InterruptedException {
		// Up to 40 rounds of 50 ms, about 2 s; returns whatever is shown at the end so the
		// caller's assertEquals reports the mismatch.
		for (int i = 0; i < 40 && !texts(a).equals(expected); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		return texts(a);
	}

	@Test
	public void variablesChangeByOpcodesAndTheirTextsRefresh() throws Exception {
		DocWriter w = doc();
		w.section("_V", row("Var", "s", "0", "ab"), row("Var", "n", "1", "5"), row("Var", "m", "1", "0"), row("Var", "t", "2", "x"), row("Var", "color", "0", "red"));
		w.section("_C", row("Text", "t1", F, "{$s}|{$n}|{$m}|{$t}"),
				row("Text", "t2", F, "{$SysScreenWidth}|{$SysIsPurchasedProduct}|sub-string(0,2,{$s})|index(menu)|{$SysTime.year}"),
				row("Text", "t3", F, "yes"), row("Text", "t4", F, "no"), row("Text", "t5", F, "orange"), row("DynamicMenu", "m1", "name:menu;index:2"));
		w.section("_S", row("t1", "0,0,320,20,1"), row("t2", "0,20,320,20,1"), row("t3", "0,40,320,20,1"), row("t4", "0,60,320,20,1"), row("t5", "0,80,320,20,1"));
		// e1's start queue sets n to 8-2-1 = 5 and then adds 7 mod 3 = 1, giving the 6 shown; m
		// gets (2+3)*4 = 20.
		w.section("_T", row("par", "0:indefinite:", "root", ""),
				row("t1", "0:indefinite:", "e1", "root",
						"6&6&6&6&6&6:200$s>>0%cd&avs>>2%x&avt>>1%[{$s}]&avn>>12%8-2-1&avn>>11%7 mod 3&avm>>12%(2+3)*4",
						"6&11:205$n>>10%$n-4&avs>>1%n is {$n}"),
				row("t2", "0:indefinite:", "e2", "root"),
				row("t3", "0:indefinite::$n > 4 and 1 = 1", "e3", "root"),
				row("t4", "0:indefinite::$n < 2", "e4", "root"), row("t5", "0:indefinite::'$color' = 'orange'", "e5", "root"));
		JmmContenActivity a = Docs.play(files(w));
		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		// t3 shows because n is 6 and above 4; t4 and t5 stay hidden because n is not below 2 and
		// color is red, not orange.
		assertEquals("abc|6|20|[abc]#320|0|ab|2|" + year + "#yes", texts(a));
		tap(a, 0);
		// After the tap, n is 4, so e3's condition $n > 4 no longer holds and "yes" leaves the
		// canvas.
		assertEquals("n is 4|4|20|[abc]#320|0|n |2|" + year, texts(a)); // e3 ends: its condition no longer holds
		assertEquals("4", a.docView.getValue("n", null));
		assertTrue(a.docView.getTools().resolve("SysAppIdOnDevice", null).startsWith("J2ME/CLDC-"));
	}

	@Test
	public void persistentVariableKeepsItsValueIntoASecondDocument() throws Exception {
		DocWriter w = doc();
		// The trailing persistent flag marks keep as a variable whose value outlasts the document.
		w.section("_V", row("Var", "keep", "0", "kept", "persistent"));
		w.section("_C", row("Text", "t1", F, "{$keep}"));
		w.section("_S", row("t1", "0,0,320,20,1"));
		w.section("_T", row("par", "0:indefinite:", "root", ""), row("t1", "0:indefinite:", "e1", "root", "6:200$keep>>0%X"));
		HttpServer server = Docs.serve(files(w));
		// The activity opens the served document by the id Docs.store returned for its URL, not
		// from bytes in memory.
		ActivityController<JmmContenActivity> c = Robolectric.buildActivity(JmmContenActivity.class,
				new Intent().putExtra(Docs.ID, (long) Docs.store(Docs.url(server, "doc.jmm")))).setup();
		// Gives the download and first render time on the main looper before the canvas is read.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		ShadowLooper.idleMainLooper();
		assertEquals("keptX", texts(c.get()));
		// The first activity runs to destroy before the second document plays.
		c.pause().stop().destroy();
		server.stop(0);
		DocWriter w2 = doc();
		w2.title = "Second";
		// The second document declares keep with a different initial value; the assertion expects
		// the persisted keptX to be shown instead.
		w2.section("_V", row("Var", "keep", "0", "other", "persistent"));
		w2.section("_C", row("Text", "t1", F, "{$keep}"));
		w2.section("_S", row("t1", "0,0,320,20,1"));
		w2.section("_T", row("par", "0:indefinite:", "root", ""), row("t1", "0:indefinite:", "e1", "root"));
		assertEquals("keptX", texts(Docs.play(files(w2))));
	}

	@Test
	public void expressionRules() {
		// Pairs of expression and expected value; 8-2-1 = 5 and 100/10/5 = 2 show left-to-right
		// grouping, and 2+3*4 = 14 shows * binding tighter than +.
		String[] cases = { "8-2-1", "5", "6*2/3", "4", "100/10/5", "2", "8/2 mod 3", "1", "2+3*4", "14", "(2+3)*4", "20",
				"5-3*-2", "11", "-5-3", "-8", "7 mod 3", "1", "3 > 2 and 1 = 1", "1", "3 < 2 or 1 != 1", "0", "((8))", "8", "((2+3))*4", "20" };
		for (int i = 0; i < cases.length; i += 2) {
			// The false flag evaluates as plain arithmetic; the expression string is the failure
			// message.
			assertEquals(cases[i], Long.parseLong(cases[i + 1]), new Evaluator(cases[i], false).evaluate());
		}
		// a text value ending in a, o or x and an empty one, as a condition sees them
		assertEquals(1, new Evaluator("no = 'no'", true).evaluate());
		assertEquals(1, new Evaluator("pizza", true).evaluate());
		assertEquals(0, new Evaluator("", true).evaluate());
		// an unquoted word ending in a or ! after an operator is still compared
		assertEquals(0, new Evaluator("1 = 2 or 1 = pizza", true).evaluate());
		assertEquals(0, new Evaluator("1 = wow!", true).evaluate());
		// quoted words holding or, and, not or xor are compared as text
		String[] quoted = { "'red' = 'orange'", "0", "'band' = 'band'", "1", "'Sandra' = 'Sandra'", "1", "'hello world' = 'hi'", "0" };
		for (int i = 0; i < quoted.length; i += 2) {
			assertEquals(quoted[i], Long.parseLong(quoted[i + 1]), new Evaluator(quoted[i], true).evaluate());
		}
		// and / or take each side above 0 as true, as xor does
		assertEquals(1, new Evaluator("2 and 1", false).evaluate());
		assertEquals(1, new Evaluator("-1 or 1", false).evaluate());
	}

	@Test
	public void subStringTakesLengthCharactersFromBegin() throws Exception {
		DocWriter w = doc();
		w.section("_V", row("Var", "s", "0", "ab"));
		w.section("_C", row("Text", "t1", F, "sub-string(0,3,xyz)|sub-string(1,2,abcdef)|sub-string(4,5,abcdef)|sub-string(4,2,abc)"),
				row("Text", "t2", F, "{$s}|sub-string(0,1,ab"));
		w.section("_S", row("t1", "0,0,320,20,1"), row("t2", "0,20,320,20,1"));
		w.section("_T", row("par", "0:indefinite:", "root", ""), row("t1", "0:indefinite:", "e1", "root"), row("t2", "0:indefinite:", "e2", "root"));
		// an unclosed marker is left as text
		JmmContenActivity a = Docs.play(files(w));
		// sub-string(4,5,abcdef) is cut short at the end to "ef", and a begin past the end, as in
		// sub-string(4,2,abc), gives an empty string.
		assertEquals("xyz|bc|ef|#ab|sub-string(0,1,ab", texts(a));
		// on its own thread, so a loop that never ends fails the test
		FutureTask<String> f = new FutureTask<>(() -> new ElementNode(a.docView, "n").resolveExpression("{$s}|{$s", null, null));
		Thread t = new Thread(f);
		// A daemon thread, so a resolver that never returns does not keep the JVM alive after the
		// timeout.
		t.setDaemon(true);
		t.start();
		// The closed {$s} resolves to ab while the unclosed {$s is kept as literal text.
		assertEquals("ab|{$s", f.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void screenPointerIsWhereTheCanvasWasPressed() throws Exception {
		DocWriter w = doc();
		w.section("_C", row("Rectangle", "r1", "FillPaint:ffffff"), row("Text", "t1", F, "{$SysScreenPointer.X},{$SysScreenPointer.Y}"));
		w.section("_S", row("r1", "0,0,320,480,1"), row("t1", "0,0,320,20,2"));
		w.section("_T", row("par", "0:indefinite:", "root", ""), row("r1", "0:indefinite:", "e1", "root"), row("t1", "0:indefinite:", "e2", "root"));
		JmmContenActivity a = Docs.play(files(w));
		View c = a.findViewById(ResIds.exeCanvas);
		long t = SystemClock.uptimeMillis();
		// The touch goes to the canvas itself, and the text expects SysScreenPointer to report
		// these same coordinates, 257 and 321.
		c.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 257, 321, 0));
		c.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 257, 321, 0));
		assertEquals("257,321", await(a, "257,321"));
	}

	@Test
	public void xmlDataFromAssetVariableAndUrlIsReadAndEdited() throws Exception {
		HttpServer remote = Docs.serve(Collections.singletonMap("r.xml", "<r><i>far</i><i>away</i></r>".getBytes()));
		DocWriter w = doc();
		w.section("_V", row("Var", "xv", "0", "<q><z>held</z></q>"));
		// x1 reads a file from the document's files, x2 builds its name from variable xv, and x3
		// fetches from the local HTTP server.
		w.section("_C", row("XmlData", "x1", "FileName:Res/data.xml"), row("XmlData", "x2", "FileName:Res/$xv"),
				row("XmlData", "x3", "FileName:" + Docs.url(remote, "r.xml")),
				row("Text", "t1", F, "{$XPath:/a/b}|count(/a/b)|{$XPath:document(x1)/a/b[2]}|{$XPath:document(x2)/q/z}"),
				row("Text", "t2", F, "{$XPath:document(x3)/r/i[2]}"));
		w.section("_S", row("t1", "0,0,320,20,1"), row("t2", "0,20,320,20,1"));
		w.section("_T", row("par", "0:indefinite:", "root", ""),
				row("t1", "0:indefinite:", "e1", "root",
						"6&6&6:205$document(x1)/a/b[1]>>0%Z&avdocument(x1)/a/b[2]>>1%new&avdocument(x1)/a/b[2]>>2%"),
				row("t2", "0:indefinite:", "e2", "root"));
		Map<String, byte[]> files = files(w);
		// Added after files() built the map, alongside doc.jmm, as the asset x1 names.
		files.put("Res/data.xml", "<a><b>x</b><b>y</b></a>".getBytes());
		try {
			JmmContenActivity a = Docs.play(files);
			// /a/b with no document() gives x, the first b of data.xml, count gives 2, b[2] is y,
			// and x2 yields held from the variable's XML; await also allows time for the remote
			// fetch.
			assertEquals("x|2|y|held#away", await(a, "x|2|y|held#away"));
			tap(a, 0);
			// The tap queue's three edits on x1 turn b[1] into xZ and b[2] into ne, and the texts
			// refresh at once.
			assertEquals("xZ|2|ne|held#away", texts(a));
		} finally {
			// Stops the HTTP server even if an assertion fails.
			remote.stop(0);
		}
	}
}
