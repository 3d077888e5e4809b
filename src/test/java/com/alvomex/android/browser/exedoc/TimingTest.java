/*
 * Builds small timed documents with DocWriter, plays them in a Robolectric activity, and checks
 * which texts the canvas shows and what the variables hold as time passes. Each test writes the
 * _V, _C, _S and _T sections, starts playback with Docs.play, and then usually taps a view to
 * trigger a jump or start. Element timers run on real threads and only post to the main looper, so
 * the tests sleep and idle the looper in turns (await) before reading the canvas. The shown, value
 * and tap helpers read the canvas views or document variables and send touches.
 */
package com.alvomex.android.browser.exedoc;

import static com.alvomex.android.DocWriter.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.alvomex.android.DocWriter;
import com.alvomex.android.Docs;
import com.alvomex.android.browser.ResIds;
import android.view.MotionEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Timing: par / seq / excl, begin delays, durations, repeat counts, conditions, the 200$ / 201$ / 206$ queues. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp")
public class TimingTest {
	/**
	 * A Text actor row with one shared font style, so that the tests differ only in id and
	 * displayed string.
	 */
	static String[] text(String id, String text) {
		return row("Text", id, "FontSize:12;LinePaint:000000", text);
	}

	/** The texts now on the canvas. */
	static Set<String> shown(JmmContenActivity a) {
		// A set drops order and duplicates, so assertions compare which texts are visible, not how
		// many or where.
		Set<String> texts = new HashSet<>();
		collect((ViewGroup) a.findViewById(ResIds.exeCanvas), texts);
		return texts;
	}

	/**
	 * Walks the view tree depth first; nested groups are searched too, so texts inside wrapper
	 * views still count.
	 */
	private static void collect(ViewGroup group, Set<String> texts) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
			if (v instanceof ViewGroup) collect((ViewGroup) v, texts);
		}
	}

	/** Lets the element timers (real threads) run and the main looper take their posts, until done holds. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// At most 250 rounds of 20 ms sleep plus 20 ms of looper time, about 5 s of wall clock,
		// before giving up.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
		// Asserted here so a timeout fails the test instead of letting the caller continue on a
		// stale canvas.
		assertTrue(done.getAsBoolean());
	}

	/** Taps the last view on the canvas. */
	static void tap(JmmContenActivity a) {
		ViewGroup canvas = (ViewGroup) a.findViewById(ResIds.exeCanvas);
		// Only the canvas's last direct child is hit; the timing documents lay out their rectangle
		// row last.
		View v = canvas.getChildAt(canvas.getChildCount() - 1);
		long t = android.os.SystemClock.uptimeMillis();
		// Down and up share downTime t, with up 50 ms later at the same local point (5, 5), which
		// reads as a tap rather than a drag.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	static int value(JmmContenActivity a, String name) {
		// The variable's stored text is parsed as a decimal int; a non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt(a.docView.getValue(name, null));
	}

	@Test
	public void containersDelaysDurationsRepeatsConditionsAndQueues() throws Exception {
		// Exceptions thrown on timer threads would otherwise be lost; the default handler collects
		// them so the test can fail on them at the end.
		Vector<Throwable> timerFaults = new Vector<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> timerFaults.add(e));
		try {
			DocWriter w = new DocWriter(320, 480, 30, 0xFFFFFFFF, "");
			w.section("_V", row("Var", "n", "1", "0"), row("Var", "m", "1", "0"), row("Var", "k", "1", "0"), row("Var", "flag", "1", "1"));
			w.section("_C", text("tA", "A"), text("tB", "B"), text("tC", "C"), text("tD", "D"), text("tE", "E"), text("tF", "F"),
					text("tR", "R"), text("tK", "K"), text("tN", "N"), text("tT", "T"), text("tL", "L"),
					row("Rectangle", "r1", "FillPaint:008800;LinePaint:004400;LineWidth:1"));
			w.section("_S", row("tA", "0,0,40,20,1"), row("tB", "40,0,40,20,1"), row("tC", "80,0,40,20,1"), row("tD", "120,0,40,20,1"),
					row("tE", "160,0,40,20,1"), row("tF", "200,0,40,20,1"), row("tR", "0,40,40,20,1"), row("tK", "40,40,40,20,1"),
					row("tN", "80,40,40,20,1"), row("tT", "120,40,40,20,1"), row("tL", "160,40,40,20,1"),
					row("r1", "0,100,40,40,1"));
			// Root par holds the tap rectangle and W; W (begin indefinite) starts only when r1's
			// tap queue starts it, and holds a par, a seq, an excl and the single elements R, K,
			// N, T, with L nested under T.
			w.section("_T",
					row("par", "0:indefinite:", "root", ""),
					row("r1", "0:indefinite:", "go", "root", "4:205$W"),
					row("par", "indefinite:indefinite:", "W", "root"),
					row("par", "0:indefinite:", "P", "W"),
					row("tA", "0:500:", "eA", "P"),
					row("tB", "600:indefinite:", "eB", "P"),
					row("seq", "0:indefinite:", "S", "W"),
					row("tC", "0:500:", "eC", "S"),
					row("tD", "0:indefinite:", "eD", "S"),
					row("excl", "0:indefinite:", "X", "W"),
					row("tE", "indefinite:indefinite:", "eE", "X"),
					row("tF", "0:indefinite:", "eF", "X"),
					row("tR", "0:100:3", "eR", "W", "11:200$n>>11%1", "11:201$m>>11%1"),
					row("tK", "0:indefinite::$flag=1", "eK", "W"),
					row("tN", "0:indefinite::$flag=2", "eN", "W"),
					row("tT", "0:indefinite:", "eT", "W", "11:206$0,100$k>>11%1"),
					// under a plain element: linked to it, its end is timed by the repeating ProgressTimerTask (mode 2)
					row("tL", "0:300:", "eL", "eT"));
			JmmContenActivity a = Docs.play(Collections.<String, byte[]>singletonMap("doc.jmm", w.bytes()));
			// Nothing is visible yet: W has not begun and r1 draws no text.
			assertTrue(shown(a).isEmpty());

			// the tap starts W (opcode 4); timers only post to the main looper, so this is time 0
			tap(a);
			Set<String> first = shown(a);
			// B waits for its 600 ms delay, D waits for C to end in the seq, E has an indefinite
			// begin inside excl, and N's condition flag=2 is false because flag is 1, so those
			// five are missing.
			assertEquals(new HashSet<>(Arrays.asList("A", "C", "F", "R", "K", "T", "L")), first);
			assertEquals(1, value(a, "n"));
			// R's first start has run its 200$ queue once, but its first end has not yet come, so
			// m is still 0.
			assertEquals(0, value(a, "m"));
			// a busy UI thread: L's 300 ms end reaches the main looper late, its timer keeps ticking
			Thread.sleep(700);

			// par: B starts after its delay, A ends after its duration; seq: D follows C
			await(() -> shown(a).equals(new HashSet<>(Arrays.asList("B", "D", "F", "K", "T"))));
			// three runs of R: its 200$ queue ran at each start, its 201$ queue at each end
			await(() -> value(a, "m") == 3);
			assertEquals(3, value(a, "n"));
			// 206$0,100$: ticks every 100 ms
			assertTrue(value(a, "k") >= 3);
			Thread.sleep(300);
			// The collected list is the failure message, so any timer-thread exception shows up in
			// the report.
			assertEquals(timerFaults.toString(), 0, timerFaults.size());
		} finally {
			// Restored in finally so the handler does not leak into later tests in the same JVM.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void endingParDropsPendingChildAndEndingRootRendersAgain() throws Exception {
		DocWriter w = new DocWriter(320, 480, 30, 0xFFFFFFFF, "");
		w.section("_V", row("Var", "n", "1", "0"));
		w.section("_C", text("tA", "A"), text("tB", "B"), text("tC", "C"), row("Rectangle", "r1", "FillPaint:008800;LinePaint:004400;LineWidth:1"));
		w.section("_S", row("tA", "0,0,40,20,1"), row("tB", "40,0,40,20,1"), row("tC", "80,0,40,20,1"), row("r1", "0,100,40,40,1"));
		// Root ends after 1500 ms; P has an indefinite begin and a 300 ms duration, and the tap
		// queue on r1 starts it.
		w.section("_T",
				row("par", "0:1500:", "root", ""),
				row("tC", "0:indefinite:", "eC", "root", "11:200$n>>11%1"),
				row("par", "indefinite:300:", "P", "root"),
				row("tA", "0:indefinite:", "eA", "P"),
				row("tB", "600:indefinite:", "eB", "P"),
				row("r1", "0:indefinite:", "go", "root", "4:205$P"));
		JmmContenActivity a = Docs.play(Collections.<String, byte[]>singletonMap("doc.jmm", w.bytes()));
		tap(a);
		// B is held back by its 600 ms delay, so only A (in P) and C (directly under root) show
		// right after the tap.
		assertEquals(new HashSet<>(Arrays.asList("A", "C")), shown(a));
		// P ends at 300 ms with B still waiting for its 600 ms delay: B never shows
		await(() -> !shown(a).contains("A"));
		Thread.sleep(500);
		// Flushes posts that arrived during the real sleep, so a late B would be caught here.
		ShadowLooper.idleMainLooper();
		assertEquals(Collections.singleton("C"), shown(a));
		// the root's 1500 ms end renders the page again: C's 200$ queue runs once more
		int renders = value(a, "n");
		await(() -> value(a, "n") > renders);
	}

	/** Plays seq S (texts "1".."3" from actors t1..t3) under root, then a rectangle whose tap jumps to target. */
	static JmmContenActivity seq(String target, String[]... children) throws Exception {
		DocWriter w = new DocWriter(320, 480, 30, 0xFFFFFFFF, "");
		w.section("_V", row("Var", "s", "0", ""));
		w.section("_C", text("t1", "1"), text("t2", "2"), text("t3", "3"), row("Rectangle", "rc", "FillPaint:008800;LinePaint:004400;LineWidth:1"));
		w.section("_S", row("t1", "0,0,40,20,1"), row("t2", "40,0,40,20,1"), row("t3", "80,0,40,20,1"), row("rc", "0,100,40,40,1"));
		// Room for root, S, each caller row and the rectangle: with two children the array has 5
		// slots, children fill 2 and 3, and the rectangle goes last at 4.
		String[][] t = new String[children.length + 3][];
		t[0] = row("par", "0:indefinite:", "root", "");
		t[1] = row("seq", "0:indefinite:", "S", "root");
		System.arraycopy(children, 0, t, 2, children.length);
		// The rectangle is the last _T row and its tap queue jumps to the given element id.
		t[t.length - 1] = row("rc", "0:indefinite:", "go", "root", "0:205$" + target);
		w.section("_T", t);
		return Docs.play(Collections.<String, byte[]>singletonMap("doc.jmm", w.bytes()));
	}

	@Test
	public void seqChildDelayCountsFromTheEndOfTheChildBefore() throws Exception {
		JmmContenActivity a = seq("S", row("t1", "0:400:", "uA", "S"), row("t2", "400:indefinite:", "uB", "S"));
		// Waits for t1's 400 ms to end, then notes the wall-clock time as the reference for t2's
		// delay.
		await(() -> !shown(a).contains("1"));
		long end = System.currentTimeMillis();
		assertTrue(shown(a).isEmpty());
		await(() -> shown(a).contains("2"));
		// 350 rather than 400 leaves slack for the sleep and idle steps in await.
		assertTrue(System.currentTimeMillis() - end >= 350);
	}

	@Test
	public void repeatedSeqChildHandsOnOnceAfterItsLastRun() throws Exception {
		// t1 runs twice for 300 ms each, appending A at each start and a at each end to s; t2
		// appends B when it starts.
		JmmContenActivity a = seq("S", row("t1", "0:300:2", "SA", "S", "6:200$s>>0%A", "6:201$s>>0%a"), row("t2", "0:indefinite:", "SB", "S", "6:200$s>>0%B"));
		await(() -> shown(a).contains("2"));
		String s = a.docView.getValue("s", null);
		// After t1's second run, t2's start and t1's second end can reach s in either order, so
		// both AaABa and AaAaB pass.
		assertTrue(s, s.equals("AaABa") || s.equals("AaAaB"));
	}

	@Test
	public void jumpIntoSeqPastAnIndefiniteChild() throws Exception {
		// q1 and q2 would each hold the seq for 3000 ms; jumping to q3 must show only its text
		// right away.
		JmmContenActivity a = seq("q3", row("t1", "0:3000:", "q1", "S"), row("t2", "0:3000:", "q2", "S"), row("t3", "0:indefinite:", "q3", "S"));
		tap(a);
		assertEquals(Collections.singleton("3"), shown(a));
	}

	@Test
	public void jumpToSeqChildAfterADelayedChild() throws Exception {
		// r1 has a 500 ms begin delay; jumping to r2 must skip the wait and show only "2".
		JmmContenActivity a = seq("r2", row("t1", "500:1000:", "r1", "S"), row("t2", "0:indefinite:", "r2", "S"));
		tap(a);
		assertEquals(Collections.singleton("2"), shown(a));
	}
}
