/*
 * Runnable posted by BaseViewPlayer that copies the actor's current bounds into playerView. Bounds
 * are read when it runs, not when it was posted, so several updates made before it runs are
 * applied together.
 */
package com.alvomex.android.browser.players;

import android.widget.RelativeLayout;

/**
 * responsible for updating view layout for player view:
 * 
 */
final class LayoutUpdater implements Runnable {
    final BaseViewPlayer owner;

    /**
     * constructs player's layout updater
     * 
     * @param owner
     *            - player
     */
    LayoutUpdater(BaseViewPlayer owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            if (owner.playerView != null) {
                int[] bounds = owner.actor.getInput().getValues();

                // Only RelativeLayout parameters are rewritten; negative x and y are clamped to 0
                // in the margins, as in attachTo.
                if (bounds != null && owner.playerView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) owner.playerView
                            .getLayoutParams();

                    layout.width = bounds[2];
                    layout.height = bounds[3];
                    layout.leftMargin = bounds[0] >= 0 ? bounds[0] : 0;
                    layout.topMargin = bounds[1] >= 0 ? bounds[1] : 0;
                }
                if (bounds != null) {
                    // The direct layout call uses the raw bounds, without clamping.
                    owner.playerView.layout(bounds[0], bounds[1], bounds[0]
                            + bounds[2], bounds[1] + bounds[3]);
                }
                owner.playerView.invalidate();
            }
        } catch (Exception e) {
            System.out.println("Execption:" + "State " + owner.state
                    + " m_playerView=NULL? "
                    + (owner.playerView == null));
            e.printStackTrace();
        }
    }
}
