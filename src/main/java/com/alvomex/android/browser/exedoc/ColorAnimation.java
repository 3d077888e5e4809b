/*
 * Animates a 24-bit RGB colour. parseValues reads each key value as a hexadecimal string, and
 * interpolateSegment blends a segment's two colours channel by channel through the base class's
 * interpolate.
 */
package com.alvomex.android.browser.exedoc;

import java.util.Vector;

public final class ColorAnimation extends AnimateBase {

    protected ColorAnimation(ExeDocument document) {
        super(document, "AnimateColor");
    }

    @Override
    protected final float interpolateSegment(float time, float[] keyTimes, float[] keyValues) {
        int color = 0;
           
        // Only the first two entries of each array are read, as the segment's start and end.
        final int fromColor = (int)keyValues[0];
        final int toColor = (int)keyValues[1];
        
        // Each channel is isolated by mask and shift: for 0x00FF80, r is 0, g is 255 and b is 128.
        // Bits above the low 24 are dropped, so the result never carries alpha.
        final int r = (int)interpolate(time, keyTimes[0], keyTimes[1], (fromColor & 0x00FF0000) >> 16, (toColor & 0x00FF0000) >> 16); 
        final int g = (int)interpolate(time, keyTimes[0], keyTimes[1], (fromColor & 0x0000FF00) >> 8, (toColor & 0x0000FF00) >> 8); 
        final int b = (int)interpolate(time, keyTimes[0], keyTimes[1], (fromColor & 0x000000FF), (toColor & 0x000000FF)); 
           
        color = (r<<16 | g<<8 | b);
        
        return color;
    }
    
    
    
    @Override
    protected final void parseValues(Vector values) {
        int i;
            
        // Parse each of the values as a hexadecimal color value
        float[] colors = new float[values.size()];
        for (i = 0; i < colors.length; i ++)
        {
            String val = (String) values.elementAt(i);
            try
            {
                // Any value up to 0xFFFFFF fits a float exactly. A string that fails to parse
                // becomes 0, which is black.
                colors[i] = (int) Long.parseLong(val, 16);
            }
            catch (Exception e)
            {
                colors[i] = 0;
            }
        }
        setValues(colors);
    }

}
