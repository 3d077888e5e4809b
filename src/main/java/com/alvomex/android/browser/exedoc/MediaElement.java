/*
 * A timing container tied to a ValueBinding view. activateActors adds the view's player to the
 * parent's output group and sets this element as its owner; disposeActors detaches it and
 * clearActors releases the binding. canRun chooses the player's touch mode (3 or 7). When the
 * parent is blocking, canRun also decides whether attachPlayer makes this element the parent's
 * current item.
 */
package com.alvomex.android.browser.exedoc;

public final class MediaElement extends TimingContainer
{
	protected ValueBinding view;

	public MediaElement(ExeDocument exeDocument, String tag, int timing[], String intervalText,
			String bindingText, String id)
	{
		super(exeDocument, tag, timing, intervalText, id);
		this.view = new ValueBinding(exeDocument, bindingText);
	}

	@Override
	final protected boolean canRun()
	{
		// false only when looping, params has exactly four entries and the parent is enabled.
		return (!this.isLooping()) || (this.params == null)
				|| (this.params.length != 4) || (!this.parent.isEnabled());
	}

	@Override
	final protected boolean checkCondition()
	{
		return true;
	}

	@Override
	final protected void setPaused(final boolean paused)
	{
		super.setPaused(paused);
		if (this.canRun())
		{
			this.view.player.setTouchMode(3);
		}
		else
		{
			this.view.player.setTouchMode(7);
		}
	}

	@Override
	final public void releasePlayer()
	{
		super.releasePlayer();
		if ((this.view != null) && (!this.canRun()))
		{
			this.view.player.checkWaiting();
		}
	}

	@Override
	final public void attachPlayer()
	{
		super.attachPlayer();
		if (this.view != null)
		{
			if (this.canRun())
			{
				// A blocking parent is assumed to be a KeyedContainer; the cast throws otherwise.
				if (((ExeElement) this.parent).isBlocking())
				{
					((KeyedContainer) this.parent).setCurrent(this);
				}
			} else
			{
				this.view.player.isTerminal();
			}
		}
	}

	@Override
	final protected void clearActors()
	{
		super.clearActors();
		this.view.release();
	}

	@Override
	final protected void activateActors()
	{
		super.activateActors();
		((ExeElement) this.parent).findOutput(this.iPaused, 0).addGroup(this.view.player, this.startOffset);
		this.view.player.setOwner(this);
	}

	@Override
	final protected void disposeActors()
	{
		super.disposeActors();
		this.view.player.detach();
	}
}
