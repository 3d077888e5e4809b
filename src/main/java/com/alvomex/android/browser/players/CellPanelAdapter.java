/*
 * Serves a list of CellPanel objects to an Android adapter view. Each row returns the panel's own
 * view instead of building one or reusing convertView.
 */
package com.alvomex.android.browser.players;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

final class CellPanelAdapter extends BaseAdapter
{
	private List cells;
	private Context context;	
	
	public CellPanelAdapter(Context context, List data)
	{
		this.context = context;
		this.cells = data;
	}
	
	public final void destroy()
	{
		System.out.println("-- CellPanelAdapter Destroy ");
		context = null;
		cells = null;
	}

	@Override
	public final int getCount()
	{
		return cells.size();
	}

	@Override
	public final Object getItem(int position)
	{
		return cells.get(position);
	}

	@Override
	public final long getItemId(int position)
	{
		// The id equals the position, so ids follow list order rather than the item.
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		// Returns null when the position is out of range or after destroy has cleared the list.
		if (cells == null || position < 0 || position >= cells.size())
			return null;
		return ((CellPanel) cells.get(position)).view;
	}
}
