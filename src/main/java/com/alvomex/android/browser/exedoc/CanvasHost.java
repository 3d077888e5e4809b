/*
 * Contract for a view-backed host of an ExeCanvas. It reports whether it is active along with its
 * bounds, size and count, accepts position, index and state, and manages the players and groups
 * placed on it.
 */
package com.alvomex.android.browser.exedoc;

import android.view.View;

import com.alvomex.android.browser.players.BaseViewPlayer;
import com.alvomex.android.browser.players.Player;

public interface CanvasHost {
	boolean isActive();	
	ExeCanvas getCanvas();
	
	int[] getBounds();
	
	int getSize();
	
	int getCount();
	
	void setBounds(int x, int y, int w, int h);
	void setIndex(int index);
	void setState(int state);
	/**
	 * x, y, width and height are passed through as given.
	 */
	void removePlayer(Player player, int x, int y, int width, int height);
	boolean containsPlayer(Player player);
	
	void addGroup(BaseViewPlayer group, int properties);
	View getView();
}
