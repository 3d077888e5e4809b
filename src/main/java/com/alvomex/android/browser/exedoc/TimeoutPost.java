/*
 * When run, calls runOpcodes(8) on the element that owns its TimeoutTask.
 */
package com.alvomex.android.browser.exedoc;

final class TimeoutPost implements Runnable
{
	final TimeoutTask task;

	TimeoutPost(TimeoutTask task)
	{
		this.task = task;
	}

	@Override
	public final void run()
	{
		this.task.owner.runOpcodes(8);
	}
}
