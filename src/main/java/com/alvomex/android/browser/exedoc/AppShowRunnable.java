/*
 * Switches to the loading view without animation. The canvas is hidden, the loading view takes
 * focus, the progress bar shows and the document's wakeAll is called.
 */
package com.alvomex.android.browser.exedoc;

import android.view.View;

final class AppShowRunnable implements Runnable {
    final JmmAppContenActivity activity;
    AppShowRunnable(JmmAppContenActivity activity) {
        this.activity = activity;
    }
    public final void run() {
        activity.docSource.canvas.setVisibility(View.GONE);
        activity.loadingView.setVisibility(View.VISIBLE);
        activity.loadingView.requestFocus();
        activity.setProgressBarVisibility(true);
        activity.docSource.wakeAll();
    }
}
