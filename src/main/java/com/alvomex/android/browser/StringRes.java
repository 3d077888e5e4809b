/*
 * Holds the string resource id of the result dialog's button label.
 */
package com.alvomex.android.browser;

public final class StringRes {
	public static final int positiveLabel = 0x7f080022;
}
