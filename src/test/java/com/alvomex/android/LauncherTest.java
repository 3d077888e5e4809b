/*
 * Checks under Robolectric that starting the launcher activity shows a splash dialog holding a
 * bitmap. Once the main looper has idled past 600 ms, the dialog must be gone and the canvas must
 * hold four views in a fixed order: a "Welcome" label, an image with a drawable, a ShapeView and a
 * "Next page" label. The ShapeView's position and width must match the page's 320x480 coordinates
 * scaled to the canvas. The text helper reads a label's string from the first child of its wrapper
 * view.
 */
package com.alvomex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.alvomex.android.browser.ResIds;
import com.alvomex.android.childShadowGame.JmmUserAppchildShadowGame;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The launcher shows the splash, then plays the bundled document's first page. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	@Test
	public void startShowsTheSplashThenPageOne() {
		JmmUserAppchildShadowGame a = Robolectric.buildActivity(JmmUserAppchildShadowGame.class).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ImageView splash = dialog.findViewById(ResIds.splashImage);
		assertNotNull(((BitmapDrawable) splash.getDrawable()).getBitmap());
		// Advancing 600 ms runs the timed step that closes the splash. The plain idle that follows
		// drains whatever that step posted, so the page views exist before they are checked.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		ViewGroup canvas = a.findViewById(ResIds.exeCanvas);
		assertEquals(4, canvas.getChildCount());
		assertEquals("Welcome", text(canvas.getChildAt(0)));
		assertEquals("ImageView", canvas.getChildAt(1).getClass().getSimpleName());
		assertNotNull(((ImageView) canvas.getChildAt(1)).getDrawable());
		assertEquals("ShapeView", canvas.getChildAt(2).getClass().getSimpleName());
		assertEquals("Next page", text(canvas.getChildAt(3)));
		View button = canvas.getChildAt(2);
		// Page coordinates are scaled by canvas size over 320x480. On a 640 px wide canvas, left
		// 60 becomes 120 and width 200 becomes 400. The delta of 1 allows for integer rounding.
		assertEquals(canvas.getWidth() * 60 / 320, button.getLeft(), 1);
		assertEquals(canvas.getHeight() * 300 / 480, button.getTop(), 1);
		assertEquals(canvas.getWidth() * 200 / 320, button.getWidth(), 1);
	}

	/**
	 * Both casts throw ClassCastException unless v is a ViewGroup whose first child is a TextView.
	 */
	static String text(View v) {
		return ((TextView) ((ViewGroup) v).getChildAt(0)).getText().toString();
	}
}
