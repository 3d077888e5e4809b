/*
 * Checks that a Variable actor, as the current item of a NAV_ container, opens
 * JmmTextInputActivity for its variable and writes the result back. doc builds the page; input
 * verifies the request that was started; result feeds an answer back and idles the looper; texts
 * reads every TextView on the canvas. Each test therefore compares the variable's display and the
 * page's text together. The launcher test loads the same document through the activity's own
 * loadSection instead of Docs.play.
 */
package com.alvomex.android.browser.exedoc;

import static com.alvomex.android.DocWriter.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;
import com.alvomex.android.DocWriter;
import com.alvomex.android.Docs;
import com.alvomex.android.browser.ResIds;
import com.alvomex.android.childShadowGame.JmmUserAppchildShadowGame;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

/** A Var actor, the current item of a keyed container, edits its variable through JmmTextInputActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp")
public class TextInputTest {
	static final String VALUE = "com.alvomex.android.browser.player.jmmdoc.txtinputplayer.value";
	static final String TYPE = "com.alvomex.android.browser.player.jmmdoc.txtinputplayer.type";

	/** "Hello {$name}" on the page; the Var actor v1 of variable name is the first item of the NAV_ container. */
	static byte[] doc(String type, String value) throws Exception {
		DocWriter w = new DocWriter(320, 480, 0, 0xFFFFFFFF, "");
		// The type and value are written as given: 0, 1 or 2, and values may carry spaces.
		w.section("_V", row("Var", "name", type, value));
		w.section("_C", row("Text", "t1", "FontSize:16;LinePaint:000000", "Hello {$name}"),
				row("Variable", "v1", "FontSize:16;LinePaint:0000ff", "", "name"));
		w.section("_S", row("t1", "10,10,300,30,1"), row("v1", "10,60,300,30,2"));
		w.section("_T", row("par", "0:indefinite:", "root", ""),
				row("t1", "0:indefinite:", "eText", "root"),
				row("NAV_par", "0:indefinite:", "nav", "root", "VK_ENTER;&vertical:0:0,50,320,100,0&1&1"),
				row("v1", "0:indefinite:", "eVar", "nav", "@0:x"));
		return w.bytes();
	}

	/** The texts on the canvas: the Var actor's (inside the container's strip) and the page's. */
	static String texts(Activity a) {
		ViewGroup canvas = (ViewGroup) a.findViewById(ResIds.exeCanvas);
		StringBuilder b = new StringBuilder();
		collect(canvas, b);
		return b.toString();
	}

	private static void collect(ViewGroup g, StringBuilder b) {
		for (int i = 0; i < g.getChildCount(); i++) {
			// Depth first, in child order, each text in brackets, so the string follows the views'
			// order on the canvas.
			if (g.getChildAt(i) instanceof TextView) b.append('[').append(((TextView) g.getChildAt(i)).getText()).append(']');
			else if (g.getChildAt(i) instanceof ViewGroup) collect((ViewGroup) g.getChildAt(i), b);
		}
	}

	static void result(Activity a, IntentForResult r, int code, String value) {
		// A null value sends a null intent, as a cancel does.
		shadowOf(a).receiveResult(r.intent, code, value == null ? null : new Intent().putExtra(VALUE, value));
		ShadowLooper.idleMainLooper();
	}

	static IntentForResult input(Activity a, String value, int type) {
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(JmmTextInputActivity.class.getName(), r.intent.getComponent().getClassName());
		assertEquals(1, r.requestCode);
		assertEquals(value, r.intent.getStringExtra(VALUE));
		// -1 appears only when the TYPE extra is missing.
		assertEquals(type, r.intent.getIntExtra(TYPE, -1));
		return r;
	}

	@Test
	public void okStoresTheTextAndThePageShowsIt() throws Exception {
		Activity a = Docs.play(Collections.singletonMap("doc.jmm", doc("0", "Bob")));
		assertEquals("[Bob][Hello Bob]", texts(a));
		IntentForResult r = input(a, "Bob", 0);
		result(a, r, Activity.RESULT_OK, "Ann");
		assertEquals("[Ann][Hello Ann]", texts(a));
	}

	/** The launcher host, a number: OK stores it; the pending player is cleared, so a late result changes nothing. */
	@Test
	public void launcherHostAndClearedPendingPlayer() throws Exception {
		JmmAppContenActivity a = Robolectric.buildActivity(JmmUserAppchildShadowGame.class).setup().get();
		// Time passes on the main looper before the document is loaded by hand.
		ShadowLooper.idleMainLooper(2600, TimeUnit.MILLISECONDS);
		// The launcher's own loading (loadDocs) on this document instead of the bundled asset.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(doc("1", " 42 ")));
		a.docSource = new ExeDocument(a, null);
		a.loading = true;
		// Header fields not needed here are read and dropped; the reads must match the byte layout
		// exactly, or the section loop below reads garbage.
		in.readByte(); in.readByte(); in.readLong(); in.readUTF();
		short width = in.readShort(), height = in.readShort();
		in.readInt();
		byte mode = in.readByte();
		a.docSource.setViewport(width, height, mode, in.readInt(), in.readUTF());
		in.readInt();
		// Each section is an id, an int length and that many bytes, repeated until the id _EOD.
		for (String id = in.readUTF(); !id.equals("_EOD"); id = in.readUTF()) {
			byte[] section = new byte[in.readInt()];
			in.readFully(section);
			a.loadSection(new DataInputStream(new ByteArrayInputStream(section)), id);
		}
		// Display starts, then page 0 is rendered.
		a.docSource.startDisplay();
		a.docSource.renderPage(0);
		ShadowLooper.idleMainLooper();
		// The value reaches the input as 42, without the spaces of " 42 ".
		IntentForResult r = input(a, "42", 1);
		result(a, r, Activity.RESULT_OK, "-3.5");
		assertEquals(true, texts(a).startsWith("[-3.5][Hello -3.5]"));
		// A second result for the same request finds no pending player, so the value stays -3.5.
		result(a, r, Activity.RESULT_OK, "7");
		assertEquals(true, texts(a).startsWith("[-3.5][Hello -3.5]"));
	}

	/** A password variable: Cancel keeps the value, and a later OK no longer reaches the player. */
	@Test
	public void cancelChangesNothing() throws Exception {
		Activity a = Docs.play(Collections.singletonMap("doc.jmm", doc("2", " secret ")));
		// The input gets secret without its spaces.
		IntentForResult r = input(a, "secret", 2);
		result(a, r, Activity.RESULT_CANCELED, null);
		result(a, r, Activity.RESULT_OK, "x");
		// Neither result touched the padded value.
		assertEquals("[ secret ][Hello  secret ]", texts(a));
	}
}
