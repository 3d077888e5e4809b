package com.alvomex.android.browser.players;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lets the user drag a player's view content on the enabled axes (VScroll / HScroll). Touches are
 * passed on to the player first, since only one touch listener can be installed on the view.
 */
final class ScrollController implements View.OnTouchListener {
	private final BaseViewPlayer owner;
	private boolean verticalEnabled;
	private boolean horizontalEnabled;
	/** manual scrolling is on */
	private boolean running;
	private float lastX;
	private float lastY;

	ScrollController(BaseViewPlayer owner) {
		this.owner = owner;
	}

	void setVerticalEnabled(boolean enabled) {
		verticalEnabled = enabled;
	}

	boolean isVerticalEnabled() {
		return verticalEnabled;
	}

	void setHorizontalEnabled(boolean enabled) {
		horizontalEnabled = enabled;
	}

	boolean isHorizontalEnabled() {
		return horizontalEnabled;
	}

	boolean isRunning() {
		return running;
	}

	void setRunning(boolean running) {
		this.running = running;
	}

	boolean isFinished() {
		return !running;
	}

	/**
	 * Called once the view is attached: installs the drag listener and starts manual scrolling.
	 */
	void prepareLayout() {
		if (owner.playerView != null) {
			owner.playerView.setOnTouchListener(this);
			running = true;
		}
	}

	/**
	 * Scrolls back to the origin and stops.
	 */
	void clearLayout() {
		running = false;
		if (owner.playerView != null) {
			owner.playerView.scrollTo(0, 0);
		}
	}

	/**
	 * Stops and hands the touch listener back to the player.
	 */
	void release() {
		// The content goes back to the origin before the listener is handed back.
		clearLayout();
		if (owner.playerView != null) {
			owner.playerView.setOnTouchListener(owner);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The player sees every touch, even when scrolling is off or this controller consumes the
		// move.
		owner.onTouch(v, event);
		if (!running) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// The content may move only as far as its first child is larger than the view.
			int maxX = 0, maxY = 0;
			if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0) {
				View content = ((ViewGroup) v).getChildAt(0);
				maxX = Math.max(0, content.getWidth() - v.getWidth());
				maxY = Math.max(0, content.getHeight() - v.getHeight());
			}
			int x = v.getScrollX(), y = v.getScrollY();
			if (horizontalEnabled) {
				// The step is the finger's movement since the last event, inverted so the content
				// follows the finger, then clamped to 0..maxX.
				x = Math.min(maxX, Math.max(0, x + (int) (lastX - event.getX())));
			}
			if (verticalEnabled) {
				y = Math.min(maxY, Math.max(0, y + (int) (lastY - event.getY())));
			}
			v.scrollTo(x, y);
			lastX = event.getX();
			lastY = event.getY();
			break;
		}
		// Every event is consumed while running, so the view's own handling does not get them.
		return true;
	}
}
