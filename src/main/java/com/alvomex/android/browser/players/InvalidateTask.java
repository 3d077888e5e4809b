/*
 * Runnable that refreshView posts, so that the player's view is invalidated as a ListView on the
 * handler's thread; any exception is printed.
 */
package com.alvomex.android.browser.players;

import android.widget.ListView;

final class InvalidateTask implements Runnable
{
  final DynamicMenuPlayer player;
  
  InvalidateTask(DynamicMenuPlayer dynamicMenuPlayer)
  {
    super();
    player = dynamicMenuPlayer;
  }

  @Override
  public final void run()
  {
    try
    {
      ((ListView) player.playerView).invalidate();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }  
  }
}
