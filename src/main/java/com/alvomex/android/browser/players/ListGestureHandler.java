/*
 * Turns gesture callbacks into actions on a HorizontialListView. Presses and flings are passed to
 * the list. Scrolls shift its nextX offset and request a layout. Confirmed taps are hit-tested
 * against the visible children to notify the click and selection listeners.
 */
package com.alvomex.android.browser.players;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

final class ListGestureHandler extends GestureDetector.SimpleOnGestureListener {
    final HorizontialListView list;

    ListGestureHandler(HorizontialListView horizontalListView) {
        list = horizontalListView;
    }

    @Override
    public final boolean onDown(MotionEvent motionEvent) {
        return list.handleDown();
    }

    @Override
    public final boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2, float velocityX, float velocityY) {
        return list.handleFling(velocityX);
    }

    @Override
    public final boolean onScroll(MotionEvent motionEvent1, MotionEvent motionEvent2, float distanceX, float distanceY) {
        synchronized (list) {
            // The offset is changed while holding the list's monitor; a finger moving left gives a
            // positive distanceX and raises nextX.
            list.nextX += (int) distanceX;
        }
        list.requestLayout();
        return true;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        Rect childBounds = new Rect();
        int x = (int) motionEvent.getX();
        int y = (int) motionEvent.getY();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            int left = child.getLeft();
            int right = child.getRight();
            childBounds.set(left, child.getTop(), right, child.getBottom());
            if (childBounds.contains(x, y)) {
                if (list.onItemClickListener != null) {
                    // The reported position is leftViewIndex + i + 1; for example leftViewIndex 3
                    // and the second visible child (i 1) give position 5.
                    list.onItemClickListener.onItemClick(list, child, list.leftViewIndex + i + 1, list.adapter.getItemId(list.leftViewIndex + i + 1));
                }
                if (list.onItemSelectedListener != null) {
                    list.onItemSelectedListener.onItemSelected(list, child, list.leftViewIndex + i + 1, list.adapter.getItemId(list.leftViewIndex + i + 1));
                }
                // Only the first child containing the point is reported; a tap outside all
                // children notifies nobody but is still consumed.
                break;
            }
        }
        return true;
    }
}
