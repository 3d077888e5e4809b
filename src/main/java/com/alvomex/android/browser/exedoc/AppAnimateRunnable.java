/*
 * Starts a prepared rotation on the activity's content container. Posting it defers the start to
 * the thread that runs the handler.
 */
package com.alvomex.android.browser.exedoc;

final class AppAnimateRunnable implements Runnable {
    final JmmAppContenActivity activity;
    private final Rotate3dAnimation animation;
    AppAnimateRunnable(JmmAppContenActivity activity, Rotate3dAnimation animation) {
        this.activity = activity;
        this.animation = animation;
    }
    public final void run() {
        activity.contentContainer.startAnimation(animation);
    }
}
