package com.alvomex.android.browser;


/**
 * Holds the menu resource id of the options menu.
 */
public final class IdRes {
	public static final int jmmMenu = 0x7f0a0000;
}
