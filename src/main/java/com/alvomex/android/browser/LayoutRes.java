package com.alvomex.android.browser;

/**
 * Holds layout resource ids; only layoutMain is used by the code shown.
 */
public final class LayoutRes {
	public static final int layoutMain = 0x7f030006;
	public static final int layoutRow = 0x7f030007;
	public static final int layoutDetail = 0x7f030009;
	public static final int layoutButtons = 0x7f03000c;

}
