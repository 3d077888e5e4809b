/*
 * Starts JmmTextInputActivity with a start value and an input type in its intent, and checks the
 * editing screen. OK finishes with RESULT_OK and the edited text, Reset puts the start value back,
 * and Cancel finishes with RESULT_CANCELED. Type 2 masks the text, and type 1 accepts only signed
 * decimals.
 */
package com.alvomex.android.browser.exedoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableString;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import com.alvomex.android.browser.ResIds;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TextInputActivityTest {
	/**
	 * Extra keys that the activity reads; the value key also carries the result back.
	 */
	static final String VALUE = "com.alvomex.android.browser.player.jmmdoc.txtinputplayer.value";
	static final String TYPE = "com.alvomex.android.browser.player.jmmdoc.txtinputplayer.type";

	static JmmTextInputActivity start(String value, int type) {
		Intent intent = new Intent().putExtra(VALUE, value).putExtra(TYPE, type);
		// setup takes the activity through create, start and resume, so its views exist on return.
		return Robolectric.buildActivity(JmmTextInputActivity.class, intent).setup().get();
	}

	@Test
	public void okReturnsTheEditedTextAndResetRestoresTheStart() {
		JmmTextInputActivity a = start("Ann", 0);
		EditText text = a.findViewById(ResIds.inputText);
		assertEquals("Ann", text.getText().toString());
		text.setText("Bob");
		a.findViewById(ResIds.resetButton).performClick();
		// Reset restores the value the intent brought, not the last text.
		assertEquals("Ann", text.getText().toString());
		text.setText("Carl");
		a.findViewById(ResIds.okButton).performClick();
		ShadowActivity s = shadowOf(a);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, s.getResultCode());
		assertEquals("Carl", s.getResultIntent().getStringExtra(VALUE));
	}

	@Test
	public void cancelReturnsCanceled() {
		JmmTextInputActivity a = start("Ann", 0);
		((EditText) a.findViewById(ResIds.inputText)).setText("Bob");
		a.findViewById(ResIds.cancelButton).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	@Test
	public void typeTwoMasksAndTypeOneTakesSignedDecimalsOnly() {
		EditText password = start("secret", 2).findViewById(ResIds.inputText);
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		EditText number = start("1", 1).findViewById(ResIds.inputText);
		DigitsKeyListener digits = (DigitsKeyListener) number.getKeyListener();
		// From -1a.5x the letters are dropped, leaving -1.5.
		assertEquals("-1.5", digits.filter("-1a.5x", 0, 6, new SpannableString(""), 0, 0).toString());
	}
}
