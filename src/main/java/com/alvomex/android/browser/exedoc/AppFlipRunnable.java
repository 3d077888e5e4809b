/*
 * Runs the second half of a flip on the activity's content container once AppAnimationListener
 * posts it. When forward is set, the document canvas is hidden and the loading view shown;
 * otherwise the canvas comes back. It then starts a 500 ms decelerating rotation from edge-on and
 * calls wakeAll on the document.
 */
package com.alvomex.android.browser.exedoc;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

final class AppFlipRunnable implements Runnable {
    private final boolean forward;
    private final boolean reverse;
    final JmmAppContenActivity activity;
    
    public AppFlipRunnable(JmmAppContenActivity activity, boolean forward, boolean reverse) {
        this.activity = activity;
        this.forward = forward;
        this.reverse = reverse;
    }
    public final void run() {
        // Size reading and animation setup happen while holding the container's monitor.
        synchronized (activity.contentContainer) {
    
            // The pivot is the container's centre, measured at run time; a 480x800 container gives
            // 240,400.
            final float centerX = activity.contentContainer.getWidth() / 2.0f;
            final float centerY = activity.contentContainer.getHeight() / 2.0f;
            Rotate3dAnimation rotation;
    
            if (forward) {            
                activity.docSource.canvas.setVisibility(View.GONE);
                activity.loadingView.setVisibility(View.VISIBLE);
                activity.loadingView.requestFocus();
                activity.setProgressBarVisibility(true);
    
                // Forward continues past edge-on to 180 degrees, the far side. When reverse is
                // set, the same path uses negative angles so the turn goes the other way.
                if (reverse) {
                    rotation = new Rotate3dAnimation(-90, -180, centerX, centerY, false);
                } else {
                    rotation = new Rotate3dAnimation(90, 180, centerX, centerY, false);
                }
            } else {
                // switch back content view
                activity.loadingView.setVisibility(View.GONE);
                activity.docSource.canvas.setVisibility(View.VISIBLE);
                activity.docSource.canvas.requestFocus();
                activity.setProgressBarIndeterminateVisibility(false);
    
                // Backward returns from edge-on, 90 or -90 when reversed, to face-on at 0 degrees.
                if (reverse) {
                    rotation = new Rotate3dAnimation(-90, 0, centerX, centerY, false);
                } else {
                    rotation = new Rotate3dAnimation(90, 0, centerX, centerY, false);
                }
            }
            rotation.setDuration(500);
            // Keeps the final rotation applied after the animation ends, so the view stays at its
            // end angle.
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());
    
            activity.contentContainer.startAnimation(rotation);
            activity.docSource.wakeAll();
        }
    }
}
