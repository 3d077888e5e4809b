/*
 * Ends the first half of a flip. When the animation finishes, it posts an AppFlipRunnable to the
 * content container with the same forward and reverse flags, and that runnable plays the second
 * half. Start and repeat events are ignored, and the byte argument of the package constructor is
 * not stored.
 */
package com.alvomex.android.browser.exedoc;

import android.view.animation.Animation;

final class AppAnimationListener implements Animation.AnimationListener {
    final JmmAppContenActivity activity;    
    private final boolean forward;
    private final boolean reverse;
    
    private AppAnimationListener(JmmAppContenActivity activity, boolean forward, boolean reverse) {
        this.activity = activity;
        this.forward = forward;
        this.reverse = reverse;
    }

    AppAnimationListener(JmmAppContenActivity activity, boolean forward, boolean reverse, byte tag) {
        this(activity, forward, reverse);
    }

    public final void onAnimationEnd(Animation animation) {
        activity.contentContainer.post(new AppFlipRunnable(activity, forward, reverse));
    }

    
    public final void onAnimationStart(Animation animation) {        
    }

    
    public final void onAnimationRepeat(Animation animation) {        
    }
}
