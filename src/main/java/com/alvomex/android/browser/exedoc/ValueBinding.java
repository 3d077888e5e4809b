package com.alvomex.android.browser.exedoc;

import com.alvomex.android.browser.players.ValueBindingPlayer;

/**
 * <code>ValueBinding</code> parses a definition and hands it to a player.
 * <p>Usage:
 * <p><code>vertical|horizontal:number of layers:[info:]value[,bgi:actor]</code> where,
 * <p><b>vertical|horizontal</b> is the orientation, any other text gives 0,
 * <p><b>number of layers</b> is the number of layers involved (0 when empty),
 * <p><b>info</b> is optional and passed on to the player,
 * <p><b>value</b> is the name of a CoordinateSet or a hard coded
 * CoordinateSet declaration,
 * <p><b>actor</b> optionally names an actor whose <code>FileName</code>
 * is passed on to the player.
 */
public final class ValueBinding implements ResourceProvider
{

    public ValueBinding(ExeDocument document, String definition)
    {
        String fileName;
        int left;
        String orientationName;
        int orientation;
        String numberOfSlices;
        int numberOfSlicesValue, infoTag;
        String info;
        ExecActor actor;

        // The ",bgi:actor" suffix is stripped first, so the remaining fields can be split on ':'
        // without it.
        infoTag = definition.indexOf(ValueBinding.INFO_TAG);
        if (infoTag != -1) {
            actor = document.getExec(definition.substring(infoTag+ValueBinding.INFO_TAG.length()));
            if (actor != null) {
                fileName = actor.getLayout().getString("FileName");
                // An empty FileName is treated like a missing actor.
                if (fileName.equals(""))
                    fileName = null;
            }
            else {
                fileName = null;
            }
            definition = definition.substring(0,infoTag);
        }
        else {
            fileName = null;
        }
        
        // Parsing orientation
        left = definition.indexOf(':');
        // A definition without any ':' makes substring(0,-1) throw.
        orientationName = definition.substring(0, left);
        if ("vertical".equals(orientationName)) {
            orientation = 1;
        }
        else {
            if ("horizontal".equals(orientationName))
                orientation = 2;
            else
                orientation = 0;
        }

        // Number of slices
        left++;
        orientationName = definition.substring(left);
        left = orientationName.indexOf(':');
        // A second ':' is required after the layer count, or substring throws.
        numberOfSlices = orientationName.substring(0, left);
        if (numberOfSlices == null || numberOfSlices.equals(""))
            numberOfSlicesValue = 0;
        else
            numberOfSlicesValue = Integer.parseInt(numberOfSlices);
                        
        // Optional info field
        left++;
        orientationName = orientationName.substring(left);
        left = orientationName.indexOf(':');
        // A third ':' marks an info field; the text after it is the value. Without one, the whole
        // rest is the value.
        if (left != -1) {
            info = orientationName.substring(0, left);
            orientationName = orientationName.substring(left + 1);
        }
        else
            info = null;

        // A named layer is used first; otherwise the text is parsed inline. If parsing fails,
        // values stays null.
        this.values = document.findLayer(orientationName);
        if (this.values == null)
            try {
                this.values = new CoordinateSet(document, orientationName, null);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        this.player = new ValueBindingPlayer(document, this, orientation, numberOfSlicesValue, info, fileName);
    }

    /**
     * Releases the player and drops the coordinate set.
     */
    protected final void release()
    {
        this.player.release();
        this.values = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final StyleContext getLayout()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final CoordinateSet getInput()
    {
        return this.values;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final CanvasHost getStyles()
    {
        return null;
    }
    
    protected ValueBindingPlayer player;
    private CoordinateSet values;
    
    private static String INFO_TAG = ",bgi:";

}
