package com.alvomex.android.browser.exedoc;

import java.util.TimerTask;

/**
 * Mode 1 redraws once. Mode 2 ramps volume over duration ms, then redraws. Any other mode posts an
 * activation. target is nulled when done; mode 2 repeats, so it cancels itself then.
 */
public final class ProgressTimerTask extends TimerTask {
	private ExeElement target = null;
	private byte mode;
	private long startTime = -1;
	private int duration;

	public ProgressTimerTask(ExeElement element, byte mode)
	{
		this.mode = mode;
		target = element;
	}

	ProgressTimerTask(ExeElement element, int duration)
	{
		this(element, (byte) 2);
		this.duration = duration;
	}

	public void run() {
		switch(this.mode)
		{
			case 1   : 
				target.postRedraw();
				target = null;
				break;

				case 2  : 
					// The first tick only records the start time. The ramp begins on the next
					// tick.
					if (startTime == -1) {
				   startTime = System.currentTimeMillis();
				   break;
				}
				int timeDif = (int)(System.currentTimeMillis()-startTime);
				if (timeDif < duration)
				{
					// Volume rises linearly from 0 toward 1. For example, 250 ms into a 1000 ms
					// ramp gives 0.25.
					target.setVolume((float)timeDif/(float)duration);
				}
				else {
					target.postRedraw();
					target = null;
					cancel();
			   }
				break;
			
			default           : // ACTIVATE
				// Posted to the document handler so activation runs on that handler's thread and
				// not on the timer thread.
				target.owner.handler.post(new ActivateRunnable(target));
				target = null;
				break;
		}
	}
}
