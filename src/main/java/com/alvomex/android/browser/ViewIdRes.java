package com.alvomex.android.browser;

/**
 * Holds the style resource id of the splash dialog's theme.
 */
public final class ViewIdRes {
	public static final int splashTheme = 0x7f090000;
}
