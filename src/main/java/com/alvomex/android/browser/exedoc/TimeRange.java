/*
 * Four float edges, a scale and a timeout. copyTo writes all six fields while holding only this
 * object's lock, and hasTimeout is true only for positive timeouts.
 */
package com.alvomex.android.browser.exedoc;

final class TimeRange
{
	protected float left;
	protected float top;
	protected float right;
	protected float bottom;
	protected float scale;
	protected long timeout = 0L;

	protected final synchronized void copyTo(TimeRange target)
	{
		target.left = this.left;
		target.top = this.top;
		target.right = this.right;
		target.bottom = this.bottom;
		target.scale = this.scale;
		target.timeout = this.timeout;
	}

	protected final boolean hasTimeout()
	{
		return this.timeout > 0L;
	}
}
