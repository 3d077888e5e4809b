package com.alvomex.android.browser.players;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Flow menu layout; cells are placed with RIGHT_OF/BELOW rules.
 */
final class FlowLayoutView extends RelativeLayout {
	/**
	 * There is only a context constructor, so this view cannot be inflated from XML.
	 */
	FlowLayoutView(Context context) {
		super(context);
	}
}
