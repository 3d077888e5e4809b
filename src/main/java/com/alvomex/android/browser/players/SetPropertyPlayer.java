/*
 * Sets one attribute of a list of target players to a fixed value when it advances, and can
 * restore a recorded value on detach. applyAttribute reads the attribute name and "to" value from
 * source, scaling sizes and positions from target to canvas coordinates. advance then pushes toX,
 * and toY for Position, to every target as a "replace". When the fill is "remove", applyAttribute
 * also records a start value for detach to write back. setItems must supply targets before
 * applyAttribute, advance or detach run.
 */
package com.alvomex.android.browser.players;

import java.util.Vector;

import com.alvomex.android.browser.exedoc.ExecActor;

/**
 * object that sets given attribute of target players to given value
 * 
 */
public final class SetPropertyPlayer extends Player implements
        ScrollableList {

    private com.alvomex.android.browser.exedoc.AnimateBase source;
    /** target value, or x location to move this object to **/
    private int toX;
    /** y location to move this object to **/
    private int toY;
    /** start value **/
    private int baseValue;
    /** start y location **/
    private int fromY;
    private Vector targets;

    @Override
    public final void setScrollVelocity(float velocity) {
    }

    public SetPropertyPlayer(ExecActor actor) {
        super(actor);
        // source is the same object as attributes, seen through the AnimateBase type.
        source = (com.alvomex.android.browser.exedoc.AnimateBase)attributes;
    }

    public final void advance(int duration, long offset) {

        super.advance(duration, offset);
 
        String name = source.getAttributeName();

        for (int i = 0; i < targets.size(); i++) {

            Player player = ((ExecActor) targets.elementAt(i)).
                getPlayer();
            if (name.equals("Position")) {
                player.applyPosition(new float[] { toX, toY });
            } else {
                player.applyValue(name, "replace", toX);
            }

        }
    }
    
    protected final void applyAttribute(String attributeName) {
        String name = source.getAttributeName();
        if (source.getFill().equals("remove")) {
            for (int i = 0; i < targets.size(); i++) {
                ExecActor actor = (ExecActor) targets.elementAt(i);
                int[] bounds = actor.getInput().getValues();
                if (name.equals("Width")) {
                    baseValue = bounds[2];
                } else if (name.equals("Height")) {
                    baseValue = bounds[3];
                } else if (name.equals("LinePaint") || name.equals("FillPaint")) {
                    // Colours are stored as long and narrowed to int here.
                    baseValue = (int) actor.getLayout().getLong(name);
                } else if (name.equals("Position")) {
                    baseValue = bounds[0];
                    fromY = bounds[1];
                }
            }
        }
        if (name.equals("Position")) {
            String rawTo = source.getString("to");
            int comma = rawTo.indexOf(',');
            if (comma != -1) {
                // Scales from target to canvas coordinates with integer division after the
                // multiply. For example, "100,50" with canvas width 480 and target width 320 gives
                // toX 150. Without a comma, toX and toY keep their earlier values.
                toX = (Integer.parseInt(rawTo.substring(0, comma))
                        * attributes.owner.canvasWidth / 
                        attributes.owner.targetWidth);
                toY = (Integer.parseInt(rawTo.substring(comma + 1))
                        * attributes.owner.canvasHeight /
                        attributes.owner.targetHeight);
            }
        } else if (name.equals("Width")) {
            int width = source.getInt("to");
            toX = width * attributes.owner.canvasWidth / 
                attributes.owner.targetWidth;
        } else if (name.equals("Height")) {
            int height = source.getInt("to");
            toX = height * attributes.owner.canvasHeight /
                attributes.owner.targetHeight;
        } else {
            // Colours are narrowed from long to int; any other attribute takes the raw int with no
            // scaling.
            toX = name.equals("LinePaint") || name.equals("FillPaint")
                ? (int) source.getLong("to") : source.getInt("to");
        }
    }

    @Override
    public final boolean isScrolling() {
        return true;
    }

    @Override
    public final boolean isLooping() {
        return false;
    }

    @Override
    public final void setItems(Vector items) {
        targets = items;
    }

    @Override
    public final void setTouchMode(int mode) {

    }

    @Override
    public final void detach() {
        
     
        String name = source.getAttributeName();
        if (source.getFill().equals("remove")) {
            // Writes back the recorded value before super.detach runs; with any other fill,
            // targets keep the value set last.
            int to = baseValue;

            for (int i = 0; i < targets.size(); i++) {

                Player player = ((ExecActor) targets.elementAt(i)).
                    getPlayer();
                if (name.equals("Position")) {
                    player.applyPosition(new float[] { to, fromY });
                } else {
                    player.applyValue(name, "replace", to);
                }
            }

        }
        super.detach();
    }

}
