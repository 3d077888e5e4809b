package com.alvomex.android.browser.players;

import android.content.Context;
import android.view.View;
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
	 * The child is measured without the container's limits (only a size it sets itself holds), so
	 * it can be larger than the container and be scrolled.
	 */
	@Override
	protected void measureChildWithMargins(View child, int widthSpec, int widthUsed, int heightSpec, int heightUsed) {
		// UNSPECIFIED with size 0 lets a WRAP_CONTENT child take its full natural size. The used
		// sizes and margins are ignored.
		int unlimited = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(getChildMeasureSpec(unlimited, 0, child.getLayoutParams().width),
				getChildMeasureSpec(unlimited, 0, child.getLayoutParams().height));
	}

	/**
	 * Set when manual scrolling has finished.
	 */
	void setActive(boolean active) {
		this.active = active;
	}
}
