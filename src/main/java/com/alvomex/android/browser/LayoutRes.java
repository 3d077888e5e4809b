package com.alvomex.android.browser;

/**
 * Holds the layout resource ids of the download, content and text input screens and of the splash dialog.
 */
public final class LayoutRes {
	public static final int layoutDownload = 0x7f030006;
	public static final int layoutContent = 0x7f030007;
	public static final int layoutTextInput = 0x7f030009;
	public static final int layoutSplash = 0x7f03000c;

}
