/*
 * Plays the second half of a flip on the content frame. Depending on forward, it swaps to the
 * loading view or back to the document canvas, then rotates from edge-on over 500 ms with
 * deceleration and wakes the document. The listener set by flipContent always passes forward
 * false, so that path returns to the canvas.
 */
package com.alvomex.android.browser.exedoc;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

final class ContentFlipRunnable implements Runnable {
    private final boolean forward;
    private final boolean reverse;
    final JmmContenActivity activity;
    
    public ContentFlipRunnable(JmmContenActivity activity, boolean forward, boolean reverse) {
        this.activity = activity;
        this.forward = forward;
        this.reverse = reverse;
    }
    public final void run() {
        // This is the same lock flipContent takes while it builds the first half.
        synchronized (activity.contentFrame) {
    
            // The pivot is the frame's centre, measured now; a 480x800 frame gives 240,400.
            final float centerX = activity.contentFrame.getWidth() / 2.0f;
            final float centerY = activity.contentFrame.getHeight() / 2.0f;
            Rotate3dAnimation rotation;
    
            if (forward) {            
                activity.docView.canvas.setVisibility(View.GONE);
                activity.loadingFrame.setVisibility(View.VISIBLE);
                activity.loadingFrame.requestFocus();
                activity.setProgressBarVisibility(true);
    
                // Forward turns on past edge-on to 180 degrees; reverse mirrors the angles.
                if (reverse) {
                    rotation = new Rotate3dAnimation(-90, -180, centerX, centerY, false);
                } else {
                    rotation = new Rotate3dAnimation(90, 180, centerX, centerY, false);
                }
            } else {
                // switch back content view
                activity.loadingFrame.setVisibility(View.GONE);
                activity.docView.canvas.setVisibility(View.VISIBLE);
                activity.docView.canvas.requestFocus();
                activity.setProgressBarIndeterminateVisibility(false);
    
                // Backward brings the canvas from edge-on back to 0 degrees; reverse starts at -90
                // so it turns the other way.
                if (reverse) {
                    rotation = new Rotate3dAnimation(-90, 0, centerX, centerY, false);
                } else {
                    rotation = new Rotate3dAnimation(90, 0, centerX, centerY, false);
                }
            }
            rotation.setDuration(500);
            // Keeps the end angle applied after the animation finishes.
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());
    
            activity.contentFrame.startAnimation(rotation);
            activity.docView.wakeAll();
        }
    }
}
