/*
 * Exercises page changes, element commands and touch on one document built by play. The document
 * holds two pages inside an excl, an excl X of two texts, the texts eS and eT, a keyed container
 * nav, and rows of rectangles that each carry commands. Tests find a rectangle by its drawn
 * position with at and drive it with touch or tap. They read the outcome through shown and value,
 * the activity's history and loading frame, and the canvas's focus player, polling with await
 * where a change arrives later.
 */
package com.alvomex.android.browser.exedoc;

import static com.alvomex.android.DocWriter.row;
import static com.alvomex.android.browser.exedoc.TimingTest.await;
import static com.alvomex.android.browser.exedoc.TimingTest.shown;
import static com.alvomex.android.browser.exedoc.TimingTest.text;
import static com.alvomex.android.browser.exedoc.TimingTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.alvomex.android.DocWriter;
import com.alvomex.android.Docs;
import com.alvomex.android.browser.ResIds;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

/** Pages (go to a page, back, quit; the element commands 0/3/4/16/9/10) and touch (press, release, tap). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp")
public class PagesTouchTest {
	/**
	 * Upper row by x: r1 at 0 (page1, 0 to page2), r2 40 (0 on x2), r3 80 (3 on eS), r4 120 (4 on
	 * x1), r5 160 (16 on eT), r6 200 (page2, 0 to page1), r7 240 (9 on nav), r8 280 (10 on nav).
	 * The lower row holds r9 at 0 and r10 at 40 (page1, 4 to page2).
	 */
	static JmmContenActivity play() throws Exception {
		String r = "FillPaint:008800;LinePaint:004400;LineWidth:1";
		DocWriter w = new DocWriter(320, 480, 30, 0xFFFFFFFF, "");
		// k counts eT's ticks; p, q and t record r9's press, release and tap, as pressReleaseTap
		// checks.
		w.section("_V", row("Var", "k", "1", "0"), row("Var", "p", "1", "0"), row("Var", "q", "1", "0"), row("Var", "t", "1", "0"));
		w.section("_C", text("t1", "P1"), text("t2", "P2"), text("tx1", "X1"), text("tx2", "X2"), text("tS", "S"), text("tT", "T"), text("tk", "K1"),
				row("Rectangle", "r1", r), row("Rectangle", "r2", r), row("Rectangle", "r3", r), row("Rectangle", "r4", r), row("Rectangle", "r5", r),
				row("Rectangle", "r6", r), row("Rectangle", "r7", r), row("Rectangle", "r8", r), row("Rectangle", "r9", r), row("Rectangle", "r10", r));
		w.section("_S", row("t1", "0,0,40,20,1"), row("t2", "0,0,40,20,1"), row("tx1", "40,0,40,20,1"), row("tx2", "80,0,40,20,1"),
				row("tS", "120,0,40,20,1"), row("tT", "160,0,40,20,1"), row("tk", "0,0,40,20,1"),
				row("r1", "0,100,40,40,1"), row("r2", "40,100,40,40,1"), row("r3", "80,100,40,40,1"), row("r4", "120,100,40,40,1"), row("r5", "160,100,40,40,1"),
				row("r6", "200,100,40,40,1"), row("r7", "240,100,40,40,1"), row("r8", "280,100,40,40,1"), row("r9", "0,200,40,40,1"), row("r10", "40,200,40,40,1"));
		// page2 and x2 begin indefinite, so page1 and x1 are what shows at the start.
		w.section("_T",
				row("par", "0:indefinite:", "root", ""),
				row("excl", "0:indefinite:", "pages", "root"),
				row("par", "0:indefinite:", "page1", "pages"),
				row("par", "indefinite:indefinite:", "page2", "pages"),
				row("excl", "0:indefinite:", "X", "root"),
				row("tx1", "0:indefinite:", "x1", "X"),
				row("tx2", "indefinite:indefinite:", "x2", "X"),
				row("tS", "0:indefinite:", "eS", "root"),
				row("tT", "0:indefinite:", "eT", "root", "11:206$0,100$k>>11%1"),
				row("NAV_par", "0:indefinite:", "nav", "root", "VK_UP;VK_DOWN;&0:0:0,300,100,40,1&1&0"),
				row("tk", "0:indefinite:", "k1", "nav", "@12:", "12:"),
				row("r2", "0:indefinite:", "eR2", "root", "0:205$x2"),
				row("r3", "0:indefinite:", "eR3", "root", "3:205$eS"),
				row("r4", "0:indefinite:", "eR4", "root", "4:205$x1"),
				row("r5", "0:indefinite:", "eR5", "root", "16:205$eT"),
				row("r7", "0:indefinite:", "eR7", "root", "9:205$nav"),
				row("r8", "0:indefinite:", "eR8", "root", "10:205$nav"),
				row("r9", "0:indefinite:", "eR9", "root", "11:202$p>>11%1", "11:203$q>>11%1", "11:205$t>>11%1"));
		// Each page's own elements come in a _T section headed by the page's name.
		w.section("_T", row("page1"), row("t1", "0:indefinite:", "e1", "page1"), row("r1", "0:indefinite:", "eR1", "page1", "0:205$page2"),
				row("r10", "0:indefinite:", "eR10", "page1", "4:205$page2"));
		w.section("_T", row("page2"), row("t2", "0:indefinite:", "e2", "page2"), row("r6", "0:indefinite:", "eR6", "page2", "0:205$page1"));
		return Docs.play(Collections.<String, byte[]>singletonMap("doc.jmm", w.bytes()));
	}

	/** The view drawn at this x in the rectangles' row (y from 100) or, for y 200, the lower row. */
	static View at(JmmContenActivity a, int x, int y) {
		ViewGroup canvas = (ViewGroup) a.findViewById(ResIds.exeCanvas);
		// Searched from the last child, so the view drawn on top wins; a view matches when its top
		// lies within 10 pixels of y on either side.
		for (int i = canvas.getChildCount() - 1; i >= 0; i--) {
			View v = canvas.getChildAt(i);
			if (v.getLeft() == x && v.getTop() > y - 10 && v.getTop() < y + 10) return v;
		}
		// Fails the test outright rather than returning null.
		throw new AssertionError("no view at " + x + "," + y);
	}

	static void touch(View v, int action) {
		// The down time and the event time are the same instant; the point 5,5 is relative to the
		// view.
		long t = android.os.SystemClock.uptimeMillis();
		// Sent straight to the view, not through the canvas.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
	}

	static void tap(JmmContenActivity a, int x) {
		// y 95 matches the upper row of rectangles.
		View v = at(a, x, 95);
		touch(v, MotionEvent.ACTION_DOWN);
		touch(v, MotionEvent.ACTION_UP);
	}

	@Test
	public void pageFlipHistoryBackAndQuit() throws Exception {
		JmmContenActivity a = play();
		assertTrue(shown(a).contains("P1"));
		// opcode 0 to a page: the loading frame shows, then the page is switched and flipped back in
		tap(a, 0);
		// One pass of the looper shows the loading frame before the switch completes.
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, a.loadingFrame.getVisibility());
		await(() -> shown(a).contains("P2") && a.loadingFrame.getVisibility() == View.GONE);
		assertFalse(shown(a).contains("P1"));
		// The page that was left is kept in the history.
		assertEquals(1, a.docView.history.size());
		assertTrue(a.contentFrame.getAnimation() instanceof Rotate3dAnimation);
		assertEquals(View.VISIBLE, a.docView.canvas.getVisibility());
		// the title bar's spinner, shown for the flip, is off again
		int spinner = Resources.getSystem().getIdentifier("progress_circular", "id", "android");
		assertEquals(View.GONE, a.getWindow().getDecorView().findViewById(spinner).getVisibility());

		// the back key goes back through the history
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		await(() -> shown(a).contains("P1") && !shown(a).contains("P2"));
		assertTrue(a.docView.history.isEmpty());

		// a jump to a page already in the history pops it
		tap(a, 0);
		await(() -> shown(a).contains("P2"));
		// r6 on page2 jumps to page1, which is the history's only entry.
		tap(a, 200);
		await(() -> shown(a).contains("P1") && !shown(a).contains("P2"));
		assertTrue(a.docView.history.isEmpty());

		// the options menu: item 0 "back" (enabled only with history), item 1 "quit"
		tap(a, 0);
		await(() -> shown(a).contains("P2"));
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		assertEquals(ResIds.menuBack, menu.getItem(0).getItemId());
		assertTrue(menu.getItem(0).isEnabled());
		a.onOptionsItemSelected(menu.getItem(0));
		await(() -> shown(a).contains("P1") && !shown(a).contains("P2"));
		// Going back emptied the history, so the back item is disabled again.
		a.onPrepareOptionsMenu(menu);
		assertFalse(menu.getItem(0).isEnabled());
		// opcode 4 on a page: flipped in, into the history too
		View start = at(a, 40, 190);
		touch(start, MotionEvent.ACTION_DOWN);
		touch(start, MotionEvent.ACTION_UP);
		await(() -> shown(a).contains("P2") && !shown(a).contains("P1") && a.loadingFrame.getVisibility() == View.GONE);
		assertEquals(1, a.docView.history.size());
		// Item 1 is quit.
		a.onOptionsItemSelected(menu.getItem(1));
		assertTrue(a.isFinishing());
	}

	@Test
	public void elementCommands() throws Exception {
		JmmContenActivity a = play();
		// At the start x1 is X's choice, and eS and eT are running.
		assertTrue(shown(a).containsAll(java.util.Arrays.asList("X1", "S", "T")));
		// 0 to a plain element: the tree restarts with x2 chosen in its excl
		tap(a, 40);
		ShadowLooper.idleMainLooper();
		assertTrue(shown(a).contains("X2"));
		assertFalse(shown(a).contains("X1"));
		// 4: x1 started in its excl, which ends x2
		tap(a, 120);
		assertTrue(shown(a).contains("X1"));
		assertFalse(shown(a).contains("X2"));
		// 3: eS stopped
		tap(a, 80);
		assertFalse(shown(a).contains("S"));
		// 16: eT paused, its ticks stop
		await(() -> value(a, "k") > 0);
		tap(a, 160);
		// The ticks arrive from outside the main looper, so real time passes before each idle; the
		// 300 ms gap would show any tick that came after the pause.
		Thread.sleep(50);
		ShadowLooper.idleMainLooper();
		int ticks = value(a, "k");
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertEquals(ticks, value(a, "k"));
		// 9 / 10: focus to the keyed container's current item, and away
		assertNull(a.docView.canvas.player);
		tap(a, 240);
		// Command 9 on nav gives the focus to the player of k1's first actor.
		assertSame(((ExecActor) ((ExeElement) a.docView.rootNode.findById("k1")).actors.elementAt(0)).player, a.docView.canvas.player);
		tap(a, 280);
		assertNull(a.docView.canvas.player);
	}

	@Test
	public void pressReleaseTap() throws Exception {
		JmmContenActivity a = play();
		View v = at(a, 0, 190);
		// A press alone sets p; q and t stay 0.
		touch(v, MotionEvent.ACTION_DOWN);
		assertEquals(1, value(a, "p"));
		assertEquals(0, value(a, "q"));
		assertEquals(0, value(a, "t"));
		// The release sets q and t as well.
		touch(v, MotionEvent.ACTION_UP);
		assertEquals(1, value(a, "p"));
		assertEquals(1, value(a, "q"));
		assertEquals(1, value(a, "t"));
	}

	@Test
	public void backOnTheFirstPageFinishes() throws Exception {
		JmmContenActivity a = play();
		// With no history, back finishes the activity.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
	}

	@Test
	public void menuPreparedBeforeTheDocumentLoads() {
		// The intent carries only a document id; the menu is prepared before any document is
		// shown, and back must be disabled.
		JmmContenActivity a = Robolectric.buildActivity(JmmContenActivity.class, new Intent().putExtra(Docs.ID, 1L)).setup().get();
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		assertFalse(menu.getItem(0).isEnabled());
	}

	/** Opcodes 9 / 10 on keyed containers whose item is an excl: n0's has no children, n1's one plain child. */
	@Test
	public void focusToAndAwayFromExclItems() throws Exception {
		String r = "FillPaint:008800;LinePaint:004400;LineWidth:1", keys = "VK_UP;VK_DOWN;&0:0:0,300,100,40,1&1&0";
		DocWriter w = new DocWriter(320, 480, 30, 0xFFFFFFFF, "");
		w.section("_C", text("tx", "X"), row("Rectangle", "r1", r), row("Rectangle", "r2", r), row("Rectangle", "r3", r), row("Rectangle", "r4", r));
		w.section("_S", row("tx", "0,0,40,20,1"), row("r1", "0,100,40,40,1"), row("r2", "40,100,40,40,1"), row("r3", "80,100,40,40,1"),
				row("r4", "120,100,40,40,1"));
		w.section("_T",
				row("par", "0:indefinite:", "root", ""),
				row("NAV_par", "0:indefinite:", "n0", "root", keys),
				row("excl", "0:indefinite:", "x0", "n0", "@12:"),
				row("NAV_par", "0:indefinite:", "n1", "root", keys),
				row("excl", "0:indefinite:", "x1", "n1", "@12:"),
				row("tx", "0:indefinite:", "ex", "x1"),
				row("r1", "0:indefinite:", "f0", "root", "9:205$n0"),
				row("r2", "0:indefinite:", "u0", "root", "10:205$n0"),
				row("r3", "0:indefinite:", "f1", "root", "9:205$n1"),
				row("r4", "0:indefinite:", "u1", "root", "10:205$n1"));
		JmmContenActivity a = Docs.play(Collections.<String, byte[]>singletonMap("doc.jmm", w.bytes()));
		assertTrue(shown(a).contains("X"));
		// Taps f0, u0, f1 and u1 in turn: focus to and away from each container.
		for (int x = 0; x <= 120; x += 40) tap(a, x);
		// X is still shown after all four commands.
		assertTrue(shown(a).contains("X"));
	}
}
