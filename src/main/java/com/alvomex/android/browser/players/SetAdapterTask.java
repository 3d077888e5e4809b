/*
 * Runnable that applyAttribute posts to the owner's handler to give a new CellPanelAdapter to the
 * player's adapter view.
 */
package com.alvomex.android.browser.players;

import android.widget.AdapterView;

final class SetAdapterTask implements Runnable
{
  
  private final CellPanelAdapter adapter;
final DynamicMenuPlayer player;

 
  SetAdapterTask(DynamicMenuPlayer dynamicMenuPlayer, CellPanelAdapter adapter)
  {
    player = dynamicMenuPlayer;
    
    this.adapter = adapter;    
  }

  @Override
  public final void run()
  {
    try
    {
      // Skipped when there is no view. On failure it prints whether the view or the adapter was
      // null.
      if(null != player.playerView)
      {
        ((AdapterView) player.playerView).setAdapter(adapter);
      }
    }
    catch (Exception e)
    {
      System.out.println("m_playerView==null?" + (player.playerView == null) + " lvAdapter==null?" + (adapter == null));
      e.printStackTrace();      
    }  
  }

}
