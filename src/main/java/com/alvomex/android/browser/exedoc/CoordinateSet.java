/*
 * Parses a text of five comma-separated integers into an int array, scaling the first four from
 * the target size to the canvas size when an optional ,aap bit mask selects them. The first four
 * fields may be expressions resolved against the document's actor root, while the fifth must be a
 * plain integer. A parent set marked inherited offsets the first two values. copy gives an
 * independent array in a set that is neither inherited nor frozen.
 */
package com.alvomex.android.browser.exedoc;

import com.alvomex.android.browser.expression.Evaluator;
import com.alvomex.android.browser.element.ElementNode;

/**
 * <code>CoordinateSet</code> parses a comma-separated list of five integer
 * values, optionally followed by an <code>,aap</code> mask, and can return
 * the individual elements.
 */
public final class CoordinateSet
{
    /**
     * Needs at least five fields; with fewer, a missing comma makes substring throw. Without ,aap
     * the mask is 15, so all four leading values are scaled.
     */
    public CoordinateSet(ExeDocument document, String values, CoordinateSet parentSet)
    {
        int start = 0;
        int end = 0;
        int aapValue = 15;
        
        // Each bit of the aap mask selects a value that is scaled to the canvas size
        int position = values.indexOf(",aap");
        if (position == -1) {
            aapValue = 15;
        }
        else {
            // The mask is the text after ,aap; for example, 5 scales only values 0 and 2.
            aapValue = Integer.parseInt(values.substring(position + 4));
        }
        
        start = 0;
        end = 0;
        this.values = new int[5];
        // 44 is the comma character.
        end = values.indexOf(44);
        this.values[0] = CoordinateSet.parseValue(document, values.substring(start, end));
        if ((aapValue & 1) != 0) {
            // Rounds v times canvasWidth over targetWidth to the nearest integer: with v 7, canvas
            // 480 and target 320, (6720 + 320) / 640 gives 11, where the exact ratio is 10.5.
            this.values[0] = (this.values[0] * document.canvasWidth * 2 + document.targetWidth) / (
                    document.targetWidth * 2);
        }
        start = end + 1;
        end = values.indexOf(44, start);
        this.values[1] = CoordinateSet.parseValue(document, values.substring(start, end));
        if ((aapValue & 2) != 0) {
            // Values 1 and 3 use the height ratio in the same way.
            this.values[1] = (this.values[1] * document.canvasHeight * 2 + document.targetHeight) / (
                    document.targetHeight * 2);
        }
        start = end + 1;
        end = values.indexOf(44, start);
        this.values[2] = CoordinateSet.parseValue(document, values.substring(start, end));
        if ((aapValue & 4) != 0) {
            this.values[2] = (this.values[2] * document.canvasWidth * 2 + document.targetWidth) / (
                    document.targetWidth * 2);
        }
        start = end + 1;
        end = values.indexOf(44, start);
        this.values[3] = CoordinateSet.parseValue(document, values.substring(start, end));
        if ((aapValue & 8) != 0) {
            this.values[3] = (this.values[3] * document.canvasHeight * 2 + document.targetHeight) / (
                    document.targetHeight * 2);
        }
        start = end + 1;
        end = values.indexOf(44, start);
        
        // With an ,aap suffix, the comma before it ends the fifth field; otherwise the field runs
        // to the end of the text.
        if (end == -1) {
            this.values[4] = Integer.parseInt(values.substring(start));
        }
        else {
            this.values[4] = Integer.parseInt(values.substring(start, end));
        }
        
        // Offsets only the first two values by the parent's, and only when the parent was marked
        // inherited.
        if (parentSet != null && parentSet.inherited) {
            this.values[0] += parentSet.values[0];
            this.values[1] += parentSet.values[1];
        }
    }
    
    private CoordinateSet(int[] values)
    {
        this.values = values;
        this.inherited = false;
    }

    private static int parseValue(ExeDocument document, String value)
    {
        ElementNode styleTree;
        int result = 0;
    
        try {
            // Plain integers are taken as they are; any other text is treated as an expression,
            // and without an actor root the result stays 0. Errors thrown while resolving or
            // evaluating reach the caller.
            result = Integer.parseInt(value);
        }
        catch (Exception e) {
            styleTree = document.getActorRoot();
            if (styleTree != null) {
                value = styleTree.resolveVariables(value, null);
                result = (int)new Evaluator(value, false).evaluate();
            }
        }
        
        return result;
    }
    
    public final int[] getValues()
    {
        return this.values;
    }
    
    /**
     * Only sets the flag; no method here checks it.
     */
    public final void freeze() {
        this.frozen = true;
    }
    
    public final boolean isFrozen() {
        return this.frozen;
    }
    
    /**
     * Drops the reference to the values.
     */
    protected final void clearValues() {
        this.values = null;
    }
    
    public final CoordinateSet copy()
    {
        int[] original = this.values;
        int elements = original.length;
        int[] copiedValues = new int[elements];
        for (int i = 0; i < elements; i++)
            copiedValues[i] = original[i];
            
        return new CoordinateSet(copiedValues);
    }
    
    public final void markInherited() {
        this.inherited = true;
    }
    
    private int[] values;
    private boolean frozen = false;
    private boolean inherited;
    
}
