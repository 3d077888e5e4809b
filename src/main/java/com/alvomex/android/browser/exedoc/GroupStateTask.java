/*
 * Runnable that records the target in history under the owner's root container, when one exists,
 * selects the target in the given group, then calls rotate(false, false).
 */
package com.alvomex.android.browser.exedoc;

final class GroupStateTask implements Runnable
{
	final ExeElement owner;
	private final ExeElement target;
	private final TimingContainer group;

	GroupStateTask(ExeElement owner, ExeElement target,
			TimingContainer group)
	{
		this.owner = owner;
		this.target = target;
		this.group = group;
	}

	@Override
	public final void run()
	{
		TimingContainer root = this.owner.findRoot();
		if (root != null)
			this.owner.owner.updateHistory(root, this.target);
		this.group.selectChild(this.target);
		this.owner.owner.rotate(false, false);
	}
}
