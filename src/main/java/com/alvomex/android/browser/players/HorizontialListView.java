/*
 * Shows every adapter item side by side in one horizontal row, scrolled by dragging and flinging.
 * Touch events go to the children first and then to a GestureDetector fed by ListGestureHandler,
 * and a fling starts the Scroller. Each layout pass reads the Scroller's position into nextX and
 * clamps it to the content width. It then places the children from -nextX and posts a
 * ListLayoutRunnable while the fling is still running. The adapter is watched through
 * ListDataObserver.
 */
package com.alvomex.android.browser.players;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * Lays out the adapter's views in one row, scrolled by dragging and flinging. The scroll offset is
 * nextX; layout places the children from -nextX.
 */
final class HorizontialListView extends AdapterView<ListAdapter> {
	ListAdapter adapter;
	/** slot just before the first child; the children are the items from 0 on */
	int leftViewIndex = -1;
	/** scroll offset the next layout pass applies */
	int nextX;
	OnItemClickListener onItemClickListener;
	OnItemSelectedListener onItemSelectedListener;
	private final Scroller scroller;
	private final GestureDetector gestureDetector;
	/**
	 * A single observer instance is kept so setAdapter can unregister exactly the one it
	 * registered on the previous adapter.
	 */
	private final ListDataObserver dataObserver = new ListDataObserver(this);

	HorizontialListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new ListGestureHandler(this));
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter newAdapter) {
		if (adapter != null) {
			adapter.unregisterDataSetObserver(dataObserver);
		}
		adapter = newAdapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataObserver);
		}
		// With the child count now zero, the next onLayout finds a mismatch with any non-empty
		// adapter and rebuilds the children.
		removeAllViewsInLayout();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/**
	 * A touch stops any fling in progress.
	 */
	boolean handleDown() {
		scroller.forceFinished(true);
		return true;
	}

	boolean handleFling(float velocityX) {
		synchronized (this) {
			// The velocity is negated, so a leftward swipe (negative velocityX) raises nextX and
			// moves the content left. The upper bound Integer.MAX_VALUE is only nominal, since
			// onLayout clamps nextX to the content width. The lock matches the synchronized
			// onLayout that reads the Scroller.
			scroller.fling(nextX, 0, (int) -velocityX, 0, 0, Integer.MAX_VALUE, 0, 0);
		}
		requestLayout();
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		// Children see the event first and the gesture detector sees every event; the event counts
		// as consumed if either side took it.
		return gestureDetector.onTouchEvent(ev) || handled;
	}

	@Override
	protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (adapter == null) {
			return;
		}
		// The children are rebuilt only when the item count changed.
		if (getChildCount() != adapter.getCount()) {
			removeAllViewsInLayout();
			for (int i = 0; i < adapter.getCount(); i++) {
				View child = adapter.getView(i, null, this);
				LayoutParams params = child.getLayoutParams();
				if (params == null) {
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				}
				addViewInLayout(child, -1, params, true);
				// Each child may be at most this view's size; for example, width 320 with
				// WRAP_CONTENT gives the child AT_MOST 320.
				child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), 0, params.width),
						getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST), 0, params.height));
			}
		}
		// The fling is advanced to the current time; the call returns true while it is still
		// moving.
		if (scroller.computeScrollOffset()) {
			nextX = scroller.getCurrX();
		}
		int contentWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			contentWidth += getChildAt(i).getMeasuredWidth();
		}
		// For example, three 150 px children in a 320 px view give maxX 130. A nextX of 200 is cut
		// to 130 and the fling is stopped.
		int maxX = Math.max(0, contentWidth - getWidth());
		if (nextX < 0 || nextX > maxX) {
			nextX = nextX < 0 ? 0 : maxX;
			scroller.forceFinished(true);
		}
		// With nextX 130, the first child spans -130..20 and the second 20..170.
		int x = -nextX;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		if (!scroller.isFinished()) {
			// The runnable is posted with this view so the running fling continues after this
			// pass.
			post(new ListLayoutRunnable(this));
		}
	}
}
