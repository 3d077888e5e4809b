package com.alvomex.android.browser.players;

import android.graphics.Rect;
import android.os.Handler;

/**
 * Scrolls a text player one pixel every 50 ms, pausing 1.5 s at each wrap-around or while
 * measuring.
 */
final class AutoScrollTask implements Runnable {
	final TextPlayer player;
	private final int viewportSize;
	private final android.os.Handler handler;
	
	AutoScrollTask(TextPlayer player, int displaySize, Handler handler) {
		this.player = player;
		viewportSize = displaySize;
		this.handler = handler;
	}
	
	@Override
	public void run()
	{
		try
		{
			int period = 1500;
	        // Only states 1 and 2 keep the task alive; any other state stops reposting.
	        if(player.state == 2 || player.state == 1) {
	            if(player.contentLength == 0) { // init
		            if(player.wrap) { // wrapping vertical scrolling menu
		                player.contentLength = player.textView.getLineCount() * player.textView.getLineHeight();
		            } else { // Horizontal (non-wrapping) scrolling menu
		                Rect bounds = new Rect();
		                for(int i=0; i<player.textView.getLineCount(); i++) {
		                    player.textView.getLineBounds(i, bounds);
		                    player.contentLength = Math.max(player.contentLength, bounds.width());
		                }
		            }
	            } else {
	                // Once the last viewport-length of content has been passed, scrolling jumps
	                // back to the start.
	                if(player.scrollPos > (player.contentLength - viewportSize)) { // loop back to beginning
						player.scrollPos = 0; 
	                } else { // scroll 1 ticker px in 50 ms
						player.scrollPos++;
						period = 50;
	                }
	                
	                if(player.wrap) { // wrapping vertical scrolling menu
	                	((TextContainer)player.playerView).scrollTo(0, player.scrollPos); 
	                } else { // Horizontal (non-wrapping) scrolling menu
	                	((TextContainer)player.playerView).scrollTo(player.scrollPos, 0);
	                }
	            }

	            // Repost while the content is unmeasured or longer than the viewport
	            if(player.contentLength == 0 || (player.contentLength > 0 && viewportSize < player.contentLength)) {
		            // Repost after period
		            handler.postDelayed(this, period);
	            }
	        }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
