/*
 * Ends the first half of a flip. When the animation finishes, it posts a ContentFlipRunnable to
 * the content frame with the same forward and reverse flags, and that runnable plays the second
 * half. Start and repeat are ignored, and the byte argument is not stored.
 */
package com.alvomex.android.browser.exedoc;

import android.view.animation.Animation;

final class ContentAnimationListener implements Animation.AnimationListener {
    final JmmContenActivity activity;    
    private final boolean forward;
    private final boolean reverse;
    
    private ContentAnimationListener(JmmContenActivity activity, boolean forward, boolean reverse) {
        this.activity = activity;
        this.forward = forward;
        this.reverse = reverse;
    }

    ContentAnimationListener(JmmContenActivity activity, boolean forward, boolean reverse, byte tag) {
        this(activity, forward, reverse);
    }

    public final void onAnimationEnd(Animation animation) {
        activity.contentFrame.post(new ContentFlipRunnable(activity, forward, reverse));
    }

    
    public final void onAnimationStart(Animation animation) {        
    }

    
    public final void onAnimationRepeat(Animation animation) {        
    }
}
