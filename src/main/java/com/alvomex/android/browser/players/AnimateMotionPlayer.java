package com.alvomex.android.browser.players;

import java.util.Vector;

import com.alvomex.android.browser.exedoc.AnimateMotion;
import com.alvomex.android.browser.exedoc.ExecActor;

/**
 * Moves target players along the positions of its AnimateMotion source.
 */
public final class AnimateMotionPlayer extends Player implements ScrollableList {

    private AnimateMotion source;
    /** start position **/
    private int baseX;
    private int baseY;
    /**
     * This is set by setItems. advance and detach loop over it without a null check, so setItems
     * must be called before either of them.
     */
    private Vector targets;

    public AnimateMotionPlayer(ExecActor actor) {
        super(actor);
        source = (AnimateMotion) attributes;
    }

    /**
     * The velocity is the sampling position on the motion path. In "sum" mode the start position
     * is added.
     */
    public final void setScrollVelocity(float velocity) {
        try {
            float[] value = source.interpolate(velocity);
            // Only x and y are kept, so applyPosition always gets a two-entry array, whatever
            // interpolate returns.
            float[] position = new float[] { value[0], value[1] };
            // Any additive value other than "sum" uses the path position unchanged.
            if (source.getAdditive().equals("sum")) {
                position[0] += baseX;
                position[1] += baseY;
            }
            for (int i = 0; i < targets.size(); i++) {
                Player player = ((ExecActor) targets.elementAt(i)).getPlayer();
                player.applyPosition(position);
            }
        } catch (Exception e) {
            // An exception ends the loop, so the targets after the failing one keep their old
            // position. The error is only printed.
            e.printStackTrace();
        }
    }

    public final void advance(int duration, long offset) {
        // The base is taken from the targets' current position, then position 0 is applied.
        for (int i = 0; i < targets.size(); i++) {
            int[] bounds = ((ExecActor) targets.elementAt(i)).getInput().getValues();
            baseX = bounds[0];
            baseY = bounds[1];
        }
        setScrollVelocity(0);
        super.advance(duration, offset);
    }

    public final boolean isScrolling() {
        return true;
    }

    public final boolean isLooping() {
        return true;
    }

    public final void setItems(Vector items) {
        targets = items;
    }

    /**
     * With fill "remove" the targets go back to the start; otherwise they stay at the last point.
     */
    public final void detach() {
        float[] position;
        // A fill other than "remove" keeps the last point, shifted by the base in "sum" mode.
        if (source.getFill().equals("remove")) {
            position = new float[] { baseX, baseY };
        } else {
            float[] last = source.getLastPoint();
            position = new float[] { last[0], last[1] };
            if (source.getAdditive().equals("sum")) {
                position[0] += baseX;
                position[1] += baseY;
            }
        }
        for (int i = 0; i < targets.size(); i++) {
            Player player = ((ExecActor) targets.elementAt(i)).getPlayer();
            player.applyPosition(position);
        }
        // The fill is applied before super.detach clears prepared.
        super.detach();
    }
}
