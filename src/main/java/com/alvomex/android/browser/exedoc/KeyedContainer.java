/*
 * A timing container that takes keys and keeps one current item. The constructor parses the key
 * list and the optional binding and flag suffix, and restores the selected index from the
 * document's elementCache under the element's id. addItem collects the items. beginPlayback
 * registers the container as focusable and attaches the player of the item at the restored index.
 * setCurrent and setFocus move the attached player between items. release stores the current
 * item's position back into elementCache, and cleanup unregisters the container from the canvas.
 */
package com.alvomex.android.browser.exedoc;

import java.util.Vector;

public final class KeyedContainer extends TimingContainer
{
	private Vector items;
	private ExeElement current;
	private boolean multiKey = false;
	/**
	 * Slots: 0 VK_LEFT, 1 VK_RIGHT, 2 VK_CTRL-VK_R, 3 VK_CTRL-VK_Q, 4 VK_ENTER, 5 VK_DOWN, 6
	 * VK_UP.
	 */
	private boolean[] keyFlags = new boolean[7];
	private boolean ready = false;
	private String idKey;
	private boolean focused;
	protected boolean enabled;
	private ValueBinding view;
	/**
	 * Restored from elementCache; it may be -1 or past the end, which beginPlayback's range check
	 * tolerates.
	 */
	private int index;

	public KeyedContainer(ExeDocument exeDocument, String tag,
			int[] timing, String intervalText, String keys,
			String id)
	{
		super(exeDocument, tag, timing, intervalText,
				id);
		this.idKey = id;
		// keys looks like "A;B;...&binding&e&f"; the last "&1" sets focused, the one before it
		// enabled.
		int separator = keys.indexOf('&');
		String token;
		int lastSeparator;
		int directionKeys;
		this.focused = true;
		this.enabled = false;
		// optional suffix after '&': binding text, then "&0"/"&1" flags
		if (separator != -1)
		{
			String bindingText = keys.substring(separator + 1);
			lastSeparator = bindingText.lastIndexOf('&');
			if (lastSeparator != -1)
			{
				this.focused = bindingText.endsWith("&1");
				bindingText = bindingText.substring(0, lastSeparator);
			}
			lastSeparator = bindingText.lastIndexOf('&');
			if (lastSeparator != -1)
			{
				this.enabled = bindingText.endsWith("&1");
				bindingText = bindingText.substring(0, lastSeparator);
			}
			this.view = new ValueBinding(exeDocument, bindingText);
			keys = keys.substring(0, separator);
		}
		directionKeys = 0;
		// Each pass tests the token before ';' and also the whole remainder, which is how the name
		// after the last ';' gets matched. For "VK_LEFT;VK_RIGHT", one pass sets slots 0 and 1 and
		// directionKeys becomes 2. A list with no ';' sets no flags.
		while ((separator = keys.indexOf(";")) != -1)
		{
			token = keys.substring(0, separator);
			keys = keys.substring(separator + 1);
			if ((token.equals("VK_LEFT"))
					|| (keys.equals("VK_LEFT")))
			{
				this.keyFlags[0] = true;
				directionKeys++;
			}
			if ((token.equals("VK_RIGHT"))
					|| (keys.equals("VK_RIGHT")))
			{
				this.keyFlags[1] = true;
				directionKeys++;
			}
			if ((token.equals("VK_CTRL-VK_R"))
					|| (keys.equals("VK_CTRL-VK_R")))
			{
				this.keyFlags[2] = true;
			}
			if ((token.equals("VK_CTRL-VK_Q"))
					|| (keys.equals("VK_CTRL-VK_Q")))
			{
				this.keyFlags[3] = true;
			}
			if ((token.equals("VK_ENTER"))
					|| (keys.equals("VK_ENTER")))
			{
				this.keyFlags[4] = true;
			}
			if ((token.equals("VK_DOWN"))
					|| (keys.equals("VK_DOWN")))
			{
				this.keyFlags[5] = true;
				directionKeys++;
			}
			if ((!token.equals("VK_UP"))
					&& (!keys.equals("VK_UP")))
				continue;
			this.keyFlags[6] = true;
			directionKeys++;
		}
		// multiKey needs four direction matches, for example all of LEFT, RIGHT, DOWN and UP.
		if (directionKeys >= 4)
		{
			this.multiKey = true;
		}
		Object cached = exeDocument.elementCache.get(this.idKey);
		if (cached != null)
		{
			this.index = ((Integer) cached).intValue();
		}
		else
		{
			this.index = 0;
		}
	}

	@Override
	final protected boolean isBlocking()
	{
		return true;
	}

	final public boolean isKeyed()
	{
		return true;
	}

	protected final void setFocus(boolean focused)
	{
		this.focused = focused;
		// Acts only while an item is current and stage is 2. With multiKey the current item is
		// used; otherwise the item at index is.
		if ((this.current != null) && (this.stage == 2))
		{
			ExeElement elem;
			if (this.multiKey)
			{
				elem = this.current;
			}
			else
			{
				elem = (ExeElement) this.items.elementAt(this.index);
			}
			if (this.focused)
			{
				elem.attachPlayer();
			}
			else
			{
				elem.releasePlayer();
			}
		}
	}

	/**
	 * Returns the binding's player only when useView is true and a binding was parsed; otherwise
	 * it returns the document canvas.
	 */
	protected final CanvasHost pickStyle(boolean useView)
	{
		return (useView) && (this.view != null) ? this.view.player
				: this.owner.canvas;
	}

	@Override
	final public void release()
	{
		if (this.multiKey)
		{
			// Stores indexOf(current), -1 when current is absent or no item was added.
			this.owner.elementCache.put(this.idKey,
					new Integer(this.items == null ? -1 : this.items.indexOf(this.current)));
		}
		else
		{
			// Exceptions are printed so that release still goes on to clear the fields below.
			try
			{
				if (this.current != null)
				{
					this.owner.elementCache.put(this.idKey, new Integer(this.items
							.indexOf(this.current)));
				}
				else
				{
					this.owner.elementCache.remove(this.idKey);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		this.keyFlags = null;
		this.current = null;
		if (this.items != null)
		{
			this.items.removeAllElements();
			this.items = null;
		}
		// super.release runs after the items are dropped and before the binding is released.
		super.release();
		if (this.view != null)
		{
			this.view.release();
			this.view = null;
		}
		this.idKey = null;
	}

	protected final void addItem(ExeElement item)
	{
		if (this.items == null)
		{
			this.items = new Vector(4);
		}
		this.items.addElement(item);
	}

	/**
	 * Does nothing when element is already current. Otherwise the previous item's player is
	 * released before the new one is attached; element must be non-null.
	 */
	protected final void setCurrent(ExeElement element)
	{
		if (this.current != null)
		{
			if (this.current == element)
			{
				return;
			}
			this.current.releasePlayer();
		}
		this.current = element;
		this.current.attachPlayer();
	}

	@Override
	final public boolean isEnabled()
	{
		return this.enabled;
	}

	@Override
	final public void cleanup()
	{
		super.cleanup();
		this.owner.canvas.removeFocusable(this);
	}

	@Override
	final protected void activateActors()
	{
		super.activateActors();
		if (this.view != null)
		{
			((ExeElement) this.parent).findOutput(this.iPaused, 0).addGroup(this.view.player,
					this.startOffset);
		}
	}

	@Override
	final protected void beginPlayback()
	{
		super.beginPlayback();
		this.owner.canvas.addFocusable(this);
		// The range check skips selection for a cached -1 or an index that is no longer valid.
		if ((this.items != null) && (this.index >= 0)
				&& (this.index < this.items.size()))
		{
			this.current = ((ExeElement) this.items.elementAt(this.index));
			// The item becomes current even when its player is not attached.
			if ((this.current.canRun()) && (this.focused))
			{
				this.current.attachPlayer();
			}
		}
	}

	@Override
	final protected void disposeActors()
	{
		super.disposeActors();
		if (this.view != null)
		{
			this.view.player.detach();
		}
	}
}
