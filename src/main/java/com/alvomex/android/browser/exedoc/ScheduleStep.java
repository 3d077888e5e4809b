package com.alvomex.android.browser.exedoc;

/**
 * Step run when an element's scheduled time arrives, while it is playing.
 */
final class ScheduleStep implements Runnable
{
	final ExeElement owner;

	ScheduleStep(ExeElement owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		if (this.owner.isPlaying())
			try
			{
				if (!this.owner.isActive())
				{
					TimingContainer container;
					// For a root element the container is looked up from its parent.
					if (this.owner.isRoot())
						container = ((ExeElement) this.owner.parent)
								.findRoot();
					else
						container = this.owner.findRoot();
					// priority grows by one each run, up to the repeat count from parseIntervalText,
					// and the child ends this run and is selected again; past it, priority resets to
					// 1 and the child is removed, which hands on to the next one.
					if (this.owner.priority < this.owner
							.parseIntervalText())
					{
						ExeElement element = this.owner;
						element.priority = (1 + element.priority);
						element.cleanup();
						element.checkWaiting();
						container.selectChild(this.owner);
					}
					else
					{
						this.owner.priority = 1;
						container.removeChild(this.owner);
					}
				}
				else
				{
					this.owner.cleanup();
					this.owner.owner.renderPage(0);
				}
			}
			catch (Exception e)
			{
				System.out.println("Execption:State " + this.owner.stage);
				e.printStackTrace();
			}
	}
}
