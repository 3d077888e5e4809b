/*
 * Timer callback that posts a TimeoutPost to the document's handler, so runOpcodes runs on the
 * handler's thread and not on the timer thread.
 */
package com.alvomex.android.browser.exedoc;

import java.util.TimerTask;

final class TimeoutTask extends TimerTask
{
	final ExeElement owner;

	TimeoutTask(ExeElement owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		this.owner.owner.handler.post(new TimeoutPost(this));
	}
}
