package com.alvomex.android.browser.players;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Holds a text view that may be larger than itself and is scrolled with scrollTo.
 */
final class TextContainer extends FrameLayout {
	private boolean active;

	TextContainer(Context context) {
		super(context);
	}

	/**
	 * Set when manual scrolling has finished.
	 */
	void setActive(boolean active) {
		this.active = active;
	}
}
