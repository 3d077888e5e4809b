/*
 * Starts a prepared rotation on the content frame. flipContent posts it to uiHandler, so the start
 * happens on that handler's thread.
 */
package com.alvomex.android.browser.exedoc;

final class ContentAnimateRunnable implements Runnable {
    final JmmContenActivity activity;
    private final Rotate3dAnimation animation;
    
    ContentAnimateRunnable(JmmContenActivity activity, Rotate3dAnimation animation) {
        this.activity = activity;
        this.animation = animation;
    }
    public final void run() {
        activity.contentFrame.startAnimation(animation);
    }
}
