/*
 * Plain int constants naming the views and menu items the activities look up; the tests, for
 * example, pass exeCanvas to findViewById.
 */
package com.alvomex.android.browser;


/**
 * Holds the view and menu item ids the activities look up.
 */
public final class ResIds {
	public static final int contentFrame = 0x7f0b0000;
	public static final int exeCanvas = 0x7f0b0001;
	public static final int loadingFrame = 0x7f0b0002;
	public static final int splashImage = 0x7f0b0003;
	public static final int inputText = 0x7f0b0004;
	public static final int okButton = 0x7f0b0005;
	public static final int cancelButton = 0x7f0b0006;
	public static final int resetButton = 0x7f0b0007;
	/**
	 * The two menu ids continue the same sequence as the view ids, so every constant here is
	 * distinct.
	 */
	public static final int menuBack = 0x7f0b0008;
	public static final int menuQuit = 0x7f0b0009;
	public static final int downloadProgress = 0x7f0b000a;
}
