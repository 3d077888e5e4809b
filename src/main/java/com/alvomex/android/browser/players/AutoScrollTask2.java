/*
 * Scrolls a TextPlayer2's TextContainer one pixel per tick by re-posting itself on the given
 * Handler. The first tick takes the scroll length from viewSize (height when wrapping, width
 * otherwise) and waits 1500 ms. Later ticks run every 50 ms and pause 1500 ms after the offset
 * jumps back to zero.
 */
package com.alvomex.android.browser.players;

import android.os.Handler;

final class AutoScrollTask2 implements Runnable {
	final TextPlayer2 owner;
	private final int viewportSize;
	private final Handler handler;

	AutoScrollTask2(TextPlayer2 owner, int viewportSize, Handler handler) {
		this.owner = owner;
		this.viewportSize = viewportSize;
		this.handler = handler;
	}

	@Override
	public final void run() {
		try {
			int period = 50;
			if (owner.state == 2 || owner.state == 1) {
				if (owner.scrollLength == 0) {
					// primo passaggio: calcola la lunghezza da scorrere e attende prima di partire
					if (owner.wrap) {
						owner.scrollLength = owner.viewSize.y;
					} else {
						owner.scrollLength = owner.viewSize.x;
					}
					period = 1500;
				} else {
					// E.g. with length 300 and viewport 100 the offset climbs to 201, and the next
					// tick resets it.
					if (owner.scrollOffset <= owner.scrollLength - viewportSize) {
						owner.scrollOffset++;
					} else {
						if (owner.wrap) {
							owner.scrollOffset = 0;
						} else {
							owner.scrollOffset = 0;
						}
						period = 1500;
					}

					if (owner.wrap) {
						((TextContainer) owner.playerView).scrollTo(0, owner.scrollOffset);
					} else {
						((TextContainer) owner.playerView).scrollTo(owner.scrollOffset, 0);
					}
				}
				if (owner.scrollLength == 0 || (owner.scrollLength > 0 && viewportSize < owner.scrollLength)) {
					handler.postDelayed(this, period);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
