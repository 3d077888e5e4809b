/*
 * Job target that FetchQueue starts with tryStart once its document has been handled.
 */
package com.alvomex.android.browser.exedoc;

import java.util.Vector;

public abstract interface Playable
{
	public abstract boolean tryStart();
	public abstract void cancel();
	public abstract void setItems(Vector items);
}
