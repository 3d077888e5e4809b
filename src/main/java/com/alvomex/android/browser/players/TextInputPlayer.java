package com.alvomex.android.browser.players;

import com.alvomex.android.browser.exedoc.ExecActor;
import com.alvomex.android.browser.exedoc.StyleContext;
import com.alvomex.android.browser.exedoc.Variable;

/**
 * Shows a variable's value as text and edits it through the host's text input when activated.
 */
public final class TextInputPlayer extends TextPlayer {

	public TextInputPlayer(ExecActor actor) {
		super(actor);
	}

	/**
	 * The variable; its "value" attribute holds the text.
	 */
	public final StyleContext getProperties() {
		return attributes;
	}

	/**
	 * The variable's type: 1 numeric, 2 password, anything else plain text.
	 */
	public final int getInputType() {
		return attributes.getInt("type");
	}

	/**
	 * Assigns the edited text to the variable, which notifies its subscribers, then redraws.
	 */
	public final void setInputValue(String value) {
		((Variable) attributes).applyOperation(1 /* ASSIGN */, value, 0);
		// reset reapplies the attributes, so the new value is drawn at once.
		reset();
	}

	@Override
	protected final String getText() {
		return attributes.getString("value");
	}

	@Override
	public final void setActive(boolean active) {
		super.setActive(active);
		if (active) {
			// Only activation opens the host's input. Deactivating does not close it here.
			attributes.owner.getHost().startTextInput(this);
		}
	}
}
