/*
 * Drives one attribute of several target players from the value curve of its source.
 * applyAttribute records each target's start value. setScrollVelocity samples the source at a
 * position and applies the sample to every target, adding the start value in "sum" mode. advance
 * re-reads the start values and applies the sample at 0 on each call. On detach, a "remove" fill
 * restores the start values; otherwise each target gets the source's last value.
 */
package com.alvomex.android.browser.players;

import java.util.Vector;

import com.alvomex.android.browser.exedoc.ExecActor;

/**
 * animates an attribute of target players with values from its source
 * 
 */
public final class ValueTweenPlayer extends Player implements ScrollableList {

    /**
     * source is the same object as attributes, seen through the AnimateBase type.
     */
    private com.alvomex.android.browser.exedoc.AnimateBase source;
    /** start value of each target **/
    private int[] baseValue;
    private Vector targets;

    public ValueTweenPlayer(ExecActor actor) {
        super(actor);
        source = (com.alvomex.android.browser.exedoc.AnimateBase)attributes;
    }

    /**
     * The velocity is used as the sampling position for the source's value. In "sum" mode that
     * value is added to the target's own baseValue, and every target gets the result as a "replace".
     */
    public final void setScrollVelocity(float velocity) {
        try {
            
            // Any exception, such as one from targets not yet set by setItems, is printed, and the
            // remaining targets are skipped.
            float newValue = source.valueAt(velocity);
            String name = source.getAttributeName();
            String additive = source.getAdditive();
            
            for (int i = 0; i < targets.size(); i++) {

                Player player = ((ExecActor) targets.elementAt(i)).
                    getPlayer();

                float value = newValue;
                if (additive.equals("sum")) {
                    value = baseValue[i] + newValue;
                }
                
                player.applyValue(name, "replace", value);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void advance(int duration, long offset) {

        // Order matters: start values are read first, then the sample at 0 is applied, then the
        // superclass advance runs.
        applyAttribute(null);

        setScrollVelocity(0);

        super.advance(duration, offset);
    }

    protected final void applyAttribute(String attributeName) {
        // Rebuilt for the current targets on each call. Attributes not listed, such as Position,
        // leave a start value of 0.
        baseValue = new int[targets.size()];
        for (int i = 0; i < targets.size(); i++) {
            int[] bounds = ((ExecActor) targets.elementAt(i)).getInput()
                    .getValues();
            String name = source.getAttributeName();
            if (name.equals("Width")) {
                baseValue[i] = bounds[2];
            } else if (name.equals("Height")) {
                baseValue[i] = bounds[3];
            } else if (name.equals("Scale")) {
                // Scale starts at 1, so in "sum" mode a sample of 0.5 applies a scale of 1.5.
                baseValue[i] = 1;
            } else if (name.equals("LinePaint") || name.equals("FillPaint")) {
                baseValue[i] = (int) ((ExecActor) targets.elementAt(i)).getLayout().getLong(name);
            }
        }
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

    public final void setTouchMode(int mode) {

    }

    public final void detach() {
     
        String name = source.getAttributeName();
        if (source.getFill().equals("remove")) {
        	
            for (int i = 0; i < targets.size(); i++) {
                Player player = ((ExecActor) targets.elementAt(i)).
                    getPlayer();
                player.applyValue(name, "replace",
                        baseValue[i]);

            }

        } else {
            String additive = source.getAdditive();
            for (int i = 0; i < targets.size(); i++) {

                Player player = ((ExecActor) targets.elementAt(i)).
                    getPlayer();

                // In "sum" mode the last value is added to each target's start value; otherwise it
                // is applied as it is.
                float to = source.getLastValue();

                if (additive.equals("sum")) {
                    to = baseValue[i] + to;
                }
                player.applyValue(name, "replace", to);
                
            }
        }
        super.detach();
    }
}
