package com.alvomex.android.browser;


/**
 * Holds a single view id constant.
 */
public final class IdRes {
	public static final int dialogTitleId = 0x7f0a0000;
}
