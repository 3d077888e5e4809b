/*
 * Applies all of a text player's attributes and refreshes its display; the update flag is cleared
 * even if that throws.
 */
package com.alvomex.android.browser.players;

final class TextPlayerStarter implements Runnable
{
	final TextPlayer player;
	
	TextPlayerStarter(TextPlayer player)
	{
		this.player = player;
	}
	
	@Override
	public final void run()
	{
		try
		{
			player.applyAttribute(null);
			player.refreshDisplay();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		player.needsUpdate = false;
	}
}
