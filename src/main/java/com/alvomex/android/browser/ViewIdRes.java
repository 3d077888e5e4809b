package com.alvomex.android.browser;

/**
 * Holds a single view id constant.
 */
public final class ViewIdRes {
	public static final int cancelViewId = 0x7f090000;
}
