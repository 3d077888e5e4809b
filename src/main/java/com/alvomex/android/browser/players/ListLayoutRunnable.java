/*
 * Asks the list for a new layout pass when run, so that a layout request can be posted as a task.
 */
package com.alvomex.android.browser.players;

final class ListLayoutRunnable implements Runnable {
    final HorizontialListView list;
    
    ListLayoutRunnable(HorizontialListView horizontalListView) {
        list = horizontalListView;
    }

    @Override
    public final void run() {
        list.requestLayout();
    }
}
