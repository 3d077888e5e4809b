/*
 * Switches to the loading view without animation; flipContent posts it at the front of the UI
 * queue when switchDirection is set. It hides the canvas, focuses the loading frame, shows
 * progress and wakes the document.
 */
package com.alvomex.android.browser.exedoc;

import android.view.View;

final class ContentShowRunnable implements Runnable {
    final JmmContenActivity activity;
    ContentShowRunnable(JmmContenActivity activity) {
        this.activity = activity;
    }
    public final void run() {
        activity.docView.canvas.setVisibility(View.GONE);
        activity.loadingFrame.setVisibility(View.VISIBLE);
        activity.loadingFrame.requestFocus();
        activity.setProgressBarVisibility(true);
        activity.docView.wakeAll();
    }
}
