/*
 * Runnable that the flow layout posts to the owner's handler, so that one cell view and its
 * relative layout rules are added to the player's view on that thread.
 */
package com.alvomex.android.browser.players;

import android.view.View;
import android.widget.RelativeLayout;

final class AddCellTask implements Runnable
{
  
  private final View cellView;
  private final RelativeLayout.LayoutParams layoutParams;
  final DynamicMenuPlayer player;
  
  AddCellTask(DynamicMenuPlayer dynamicMenuPlayer, View cellView,
      RelativeLayout.LayoutParams layoutParams)
  {
    player = dynamicMenuPlayer;
    
    this.cellView = cellView;
    this.layoutParams = layoutParams;    
  }

  @Override
  public final void run()
  {
    try
    {
      // This is skipped when the player has no view yet, and any exception, including a failed
      // cast, is printed and dropped.
      if(null != player.playerView)
      {
        ((FlowLayoutView) player.playerView).addView(cellView, layoutParams);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();      
    }  
  }

}
