/*
 * Supplies a StyleContext layout, a CoordinateSet input and CanvasHost styles.
 */
package com.alvomex.android.browser.exedoc;

public abstract interface ResourceProvider
{
	public abstract StyleContext getLayout();

	public abstract CoordinateSet getInput();

	public abstract CanvasHost getStyles();
}
