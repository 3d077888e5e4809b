package com.alvomex.android.browser.exedoc;

/**
 * Worker that repeats a refresh pass while dirty, then sleeps until wake is called again.
 */
final class CanvasRefresher implements Runnable
{
	final ExeDocument owner;
	Thread worker;
	boolean active;
	private boolean dirty;

	CanvasRefresher(ExeDocument exeDocument)
	{
		this.owner = exeDocument;
		this.active = true;
		this.dirty = true;
	}

	protected final void wake()
	{
		// Set before notifying so a wake that arrives mid-pass makes run loop again instead of
		// waiting.
		this.dirty = true;
		if (this.worker != null)
			synchronized (this)
			{
				notifyAll();
			}
		else
		{
			// The thread is created lazily on the first wake.
			this.worker = new Thread(this);
			this.worker.start();
		}
	}

	@Override
	public final void run()
	{
		while (this.active)
		{
			this.dirty = false;
			ExeCanvas canvas = this.owner.canvas;
			ExeCanvas.releaseStatic();
			// A wake during the pass set dirty again, so run another pass rather than risk missing
			// it; it is checked again under the lock, so a wake just before the wait is not lost.
			if (this.dirty)
				continue;
			synchronized (this)
			{
				try
				{
					if (!this.dirty)
						wait();
				}
				catch (InterruptedException interrupted)
				{
					interrupted.printStackTrace();
				}
			}
		}
	}
}
