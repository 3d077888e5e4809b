/*
 * Plays small generated documents in which each animation drives its own 100x50 rectangle at
 * 10,20. It then checks the rectangle's view bounds and drawn pixels during and after the run, and
 * queries the animation layouts' interpolation directly. play builds the _C, _S and _T sections
 * and starts the document. finish must run before any end state is read, because the ramps advance
 * in real time. view, bounds and colours reach the player's view through reflection, and native
 * graphics mode lets colours read real drawn pixels.
 */
package com.alvomex.android.browser.exedoc;

import static com.alvomex.android.DocWriter.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.alvomex.android.DocWriter;
import com.alvomex.android.Docs;
import com.alvomex.android.browser.players.BaseViewPlayer;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Animations: Animate, AnimateColor, AnimateMotion and Set linked to the element they animate. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp")
public class AnimationTest {
	/**
	 * Appended to a two-entry values list: a key time at each end with linear steps between them,
	 * so the value moves evenly over the whole duration.
	 */
	private static final String LINEAR = ";keyTimes:0 1;calcMode:linear";

	/**
	 * For animation i this adds a rectangle rI and the animation anI, whose type and attributes
	 * are anims[i][0] and anims[i][1]. Each rectangle starts at 10,20 sized 100x50 and plays for
	 * ever under the root par. Each animation's element is a child of its rectangle's element,
	 * which makes that rectangle its target. It runs with anims[i][2] as its timing, or 0 to 300
	 * ms when that entry is absent.
	 */
	private static JmmContenActivity play(String[]... anims) throws Exception {
		// Two content rows and two timing rows per animation; timing slot 0 holds the root, so the
		// entries for i land at 2i+1 and 2i+2.
		String[][] c = new String[anims.length * 2][], s = new String[anims.length][], t = new String[anims.length * 2 + 1][];
		t[0] = row("par", "0:indefinite:", "root", "");
		for (int i = 0; i < anims.length; i++) {
			c[2 * i] = row("Rectangle", "r" + i, "FillPaint:ff0000;LinePaint:0000ff;LineWidth:4");
			c[2 * i + 1] = row(anims[i][0], "an" + i, anims[i][1]);
			s[i] = row("r" + i, "10,20,100,50," + i);
			t[2 * i + 1] = row("r" + i, "0:indefinite:", "eR" + i, "root");
			t[2 * i + 2] = row("an" + i, anims[i].length > 2 ? anims[i][2] : "0:300:", "eA" + i, "eR" + i);
		}
		Map<String, byte[]> files = new HashMap<>();
		files.put("doc.jmm", new DocWriter(320, 480, 0, 0xFFFFFFFF, "").section("_C", c).section("_S", s).section("_T", t).bytes());
		return Docs.play(files);
	}

	/** Waits (real time, as the ramps run on java.util.Timer) until the 300 ms animations have ended. */
	private static void finish(JmmContenActivity a) throws InterruptedException {
		// Only eA0 is polled, at most 50 times 100 ms apart, until its stage reads 0 as it does
		// once ended; the other animations share the default 300 ms span and end with it. Idling
		// the main looper applies the updates the timer posted.
		for (int i = 0; i < 50 && ((ExeElement) a.docView.rootNode.findById("eA0")).stage != 0; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		// A further 300 ms and one more idle, so that updates posted after the stage changed are
		// applied before anything is read.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
	}

	private static View view(JmmContenActivity a, String actor) throws Exception {
		// playerView is private to BaseViewPlayer, so it is read by reflection from the player of
		// the actor's exec.
		Field f = BaseViewPlayer.class.getDeclaredField("playerView");
		f.setAccessible(true);
		return (View) f.get(a.docView.getExec(actor).player);
	}

	private static int[] bounds(JmmContenActivity a, String actor) throws Exception {
		View v = view(a, actor);
		return new int[] {v.getLeft(), v.getTop(), v.getWidth(), v.getHeight()};
	}

	/** The colours drawn at the centre and on the border of the actor's view. */
	private static int[] colours(JmmContenActivity a, String actor) throws Exception {
		View v = view(a, actor);
		// At y 1 the pixel lies inside the 4-pixel border every rectangle gets from LineWidth,
		// while the centre pixel shows the fill.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return new int[] {b.getPixel(v.getWidth() / 2, v.getHeight() / 2), b.getPixel(v.getWidth() / 2, 1)};
	}

	@Test
	public void animateWidthRunsOverItsDurationAndFreezes() throws Exception {
		JmmContenActivity a = play(row("Animate", "attributeName:Width;values:100 200" + LINEAR));
		// Width 100 to 200 over 300 ms: stage 2 while it runs, and after the end the default fill
		// keeps 200 while the stage returns to 0.
		assertEquals(2, ((ExeElement) a.docView.rootNode.findById("eA0")).stage);
		finish(a);
		assertArrayEquals(new int[] {10, 20, 200, 50}, bounds(a, "r0"));
		assertEquals(0, ((ExeElement) a.docView.rootNode.findById("eA0")).stage);
	}

	@Test
	public void fillRemoveRestoresAndAdditiveSumAddsToTheBase() throws Exception {
		JmmContenActivity a = play(
				row("Animate", "attributeName:Height;values:50 150" + LINEAR + ";fill:remove"),
				row("Animate", "attributeName:Scale;values:1 2" + LINEAR + ";additive:sum"),
				row("AnimateColor", "attributeName:FillPaint;values:ff0000 00ff00" + LINEAR),
				row("AnimateColor", "attributeName:LinePaint;values:00ff00 ffff00" + LINEAR + ";fill:remove"),
				row("AnimateMotion", "attributeName:Position;values:0,0 100,200" + LINEAR + ";additive:sum"),
				row("AnimateMotion", "attributeName:Position;values:0,0 100,200" + LINEAR + ";curveCtrlPoints:100 0 100 0;fill:remove"),
				row("Set", "attributeName:Position;to:50,60;fill:remove"),
				row("Set", "attributeName:Width;to:180", "0:indefinite:"),
				row("Set", "attributeName:FillPaint;to:00ff00", "0:indefinite:"),
				row("Set", "attributeName:LinePaint;to:ff00ff", "0:indefinite:"));
		// Read before finish: Set rows with fill:remove last the default 300 ms, those given
		// indefinite timing keep their value for good.
		assertArrayEquals("Set applies at its begin", new int[] {50, 60, 100, 50}, bounds(a, "r6"));
		assertArrayEquals(new int[] {10, 20, 180, 50}, bounds(a, "r7"));
		assertArrayEquals("Set paints the hex colour", new int[] {0xFF00FF00, 0xFF0000FF}, colours(a, "r8"));
		assertArrayEquals(new int[] {0xFFFF0000, 0xFFFF00FF}, colours(a, "r9"));
		finish(a);
		assertArrayEquals(new int[] {10, 20, 100, 50}, bounds(a, "r0"));
		// Additive scale adds the final 2 to the base 1, so 100x50 grows threefold to 300x150.
		assertArrayEquals("scale 1 + 2", new int[] {10, 20, 300, 150}, bounds(a, "r1"));
		// FillPaint ends green and keeps it while the border stays the blue LinePaint; r3's line
		// animation with fill:remove leaves the original blue border.
		assertArrayEquals(new int[] {0xFF00FF00, 0xFF0000FF}, colours(a, "r2"));
		assertArrayEquals("line colour restored", new int[] {0xFFFF0000, 0xFF0000FF}, colours(a, "r3"));
		// Additive motion adds the end point 100,200 to the base 10,20, giving 110,220; r5 with
		// fill:remove returns to its base, and r6's Set is undone once its span ends.
		assertArrayEquals(new int[] {110, 220, 100, 50}, bounds(a, "r4"));
		assertArrayEquals(new int[] {10, 20, 100, 50}, bounds(a, "r5"));
		assertArrayEquals(new int[] {10, 20, 100, 50}, bounds(a, "r6"));
		assertArrayEquals(new int[] {10, 20, 180, 50}, bounds(a, "r7"));
	}

	@Test
	public void additiveSumAddsToTheBaseOfEachTarget() throws Exception {
		// r1 has DEPENDENT timing under eR0 and no element id of its own, yet the additive width
		// of eA0 reaches it too: its 60 ends at 110 as r0's 100 ends at 150.
		Map<String, byte[]> files = new HashMap<>();
		files.put("doc.jmm", new DocWriter(320, 480, 0, 0xFFFFFFFF, "")
				.section("_C", row("Rectangle", "r0", "FillPaint:ff0000"), row("Rectangle", "r1", "FillPaint:ff0000"),
						row("Animate", "an0", "attributeName:Width;values:0 50" + LINEAR + ";additive:sum"))
				.section("_S", row("r0", "10,20,100,50,0"), row("r1", "10,100,60,50,1"))
				.section("_T", row("par", "0:indefinite:", "root", ""), row("r0", "0:indefinite:", "eR0", "root"),
						row("r1", "DEPENDENT", "", "eR0"), row("an0", "0:300:", "eA0", "eR0")).bytes());
		JmmContenActivity a = Docs.play(files);
		finish(a);
		assertEquals("150 110", bounds(a, "r0")[2] + " " + bounds(a, "r1")[2]);
	}

	@Test
	public void interpolationPerCalcModeKeyTimesAndChannel() throws Exception {
		// Three values at key times 0, 0.5 and 1; each row appends its calcMode name.
		String three = ";values:100 200 50;keyTimes:0 0.5 1;calcMode:";
		JmmContenActivity a = play(
				row("Animate", "attributeName:Width" + three + "discrete"),
				row("Animate", "attributeName:Width" + three + "linear"),
				row("Animate", "attributeName:Width" + three + "spline"),
				row("AnimateColor", "attributeName:FillPaint;values:ff0000 0000ff" + LINEAR),
				row("AnimateMotion", "attributeName:Position;values:0,0 100,200 300,0;keyTimes:0 0.5 1;calcMode:linear"),
				row("AnimateMotion", "attributeName:Position;values:0,0 100,200;keyTimes:0 1;calcMode:linear;curveCtrlPoints:100 0 100 0"),
				row("Animate", "attributeName:Width;values:100 200;keyTimes:0 0.5;calcMode:linear"),
				row("Animate", "attributeName:Width;values:100;keyTimes:0;calcMode:linear"),
				row("AnimateMotion", "attributeName:Position;values:0,0 100,200;keyTimes:0 0.5;calcMode:linear"));
		AnimateBase discrete = (AnimateBase) a.docView.getExec("an0").getLayout();
		AnimateBase linear = (AnimateBase) a.docView.getExec("an1").getLayout();
		// Discrete holds each value until the next key time: 0.25 is still on 100, 0.75 already on
		// 200.
		assertEquals(100, discrete.valueAt(0.25f), 0);
		assertEquals(200, discrete.valueAt(0.75f), 0);
		// Linear at 0.25 is halfway from 100 to 200, so 150; at 0.75 halfway from 200 to 50, so
		// 125.
		assertEquals(150, linear.valueAt(0.25f), 0.01);
		assertEquals(125, linear.valueAt(0.75f), 0.01);
		assertEquals(50, linear.getLastValue(), 0);
		assertEquals("spline is not interpolated", 0, ((AnimateBase) a.docView.getExec("an2").getLayout()).valueAt(0.25f), 0);
		// Red 255 to 0 and blue 0 to 255 are blended one channel at a time, each reaching 0x7F at
		// 0.5, giving 0x7F007F with no alpha byte.
		assertEquals("channels apart", 0x7F007F, (int) ((AnimateBase) a.docView.getExec("an3").getLayout()).valueAt(0.5f));
		AnimateMotion path = (AnimateMotion) a.docView.getExec("an4").getLayout();
		// 0.75 is halfway through the second segment, from 100,200 to 300,0, which is 200,100.
		assertArrayEquals(new float[] {200, 100}, path.interpolate(0.75f), 0.01f);
		assertArrayEquals(new float[] {300, 0}, path.getLastPoint(), 0);
		AnimateMotion curve = (AnimateMotion) a.docView.getExec("an5").getLayout();
		// A cubic curve from 0,0 to 100,200 with both control points at 100,0 is at 87.5,25 for t
		// 0.5; with zero tolerance the x is expected whole as 87.
		assertArrayEquals(new float[] {87, 25}, curve.interpolate(0.5f), 0);
		// past the last key time, or with a single one, the last value holds
		assertEquals(200, ((AnimateBase) a.docView.getExec("an6").getLayout()).valueAt(0.75f), 0);
		assertEquals(100, ((AnimateBase) a.docView.getExec("an7").getLayout()).valueAt(0.5f), 0);
		assertArrayEquals(new float[] {100, 200}, ((AnimateMotion) a.docView.getExec("an8").getLayout()).interpolate(0.75f), 0);
	}
}
