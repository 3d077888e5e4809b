/*
 * Runs the launcher as a test on a 320x480 dp screen with native graphics. It lets the main looper
 * run 600 ms and then 2 s more, prints the canvas's view tree, and saves the whole window as
 * target/screen.png. print walks a view group depth first and writes one line per view: its class,
 * the text for TextViews, its bounds relative to its parent, and "hidden" unless it is VISIBLE.
 */
package com.alvomex.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.alvomex.android.browser.ResIds;
import com.alvomex.android.childShadowGame.JmmUserAppchildShadowGame;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The start command (README): starts the launcher, prints the canvas's views, writes target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp")
public class StartApp {
	@Test
	public void start() throws Exception {
		JmmUserAppchildShadowGame activity = Robolectric.buildActivity(JmmUserAppchildShadowGame.class).setup().get();
		// The first 600 ms is the same wait the launcher test uses for the splash to close. The
		// extra two seconds let timed steps on the page run before the tree is printed and drawn.
		ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
		ShadowLooper.idleMainLooper(Duration.ofSeconds(2).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
		print((ViewGroup) activity.findViewById(ResIds.exeCanvas), "");
		View v = activity.getWindow().getDecorView();
		// The decor view has to be laid out, because a zero width or height makes createBitmap
		// throw IllegalArgumentException.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// The target directory must already exist; otherwise FileOutputStream throws
		// FileNotFoundException. Try-with-resources closes the stream even if compress fails.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen " + v.getWidth() + "x" + v.getHeight() + " written to target/screen.png");
	}

	/**
	 * Left and top are relative to each view's parent, not to the screen, so a nested view's
	 * numbers must be added to its ancestors' to find its screen position.
	 */
	public static void print(ViewGroup group, String indent) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View c = group.getChildAt(i);
			System.out.println(indent + c.getClass().getSimpleName()
					+ (c instanceof TextView ? " \"" + ((TextView) c).getText() + "\"" : "")
					+ " [" + c.getLeft() + "," + c.getTop() + " " + c.getWidth() + "x" + c.getHeight() + "]"
					+ (c.getVisibility() == View.VISIBLE ? "" : " hidden"));
			// Recursion adds two spaces of indent per level, so nesting depth shows as indentation
			// in the output.
			if (c instanceof ViewGroup) print((ViewGroup) c, indent + "  ");
		}
	}
}
