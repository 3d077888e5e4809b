/*
 * Holds the icon resource id used by the result dialog.
 */
package com.alvomex.android.browser;

public final class IconRes {
	public static final int iconRes = 0x7f020001;
}
