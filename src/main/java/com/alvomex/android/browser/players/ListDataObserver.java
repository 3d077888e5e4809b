/*
 * Data set observer that holds a horizontal list view and passes both change callbacks unchanged
 * to the base class.
 */
package com.alvomex.android.browser.players;

import android.database.DataSetObserver;

final class ListDataObserver extends DataSetObserver
{
  
  final HorizontialListView listView;

  ListDataObserver(HorizontialListView adapterView)
  {
    super();
    listView = adapterView;    
  }
  
  @Override
  public final void onChanged()
  {
    super.onChanged();
  }

  @Override
  public final void onInvalidated()
  {
    super.onInvalidated();
  }

}
