package com.alvomex.android.browser.exedoc;

import java.util.Vector;

/**
 * Animates an RGB colour channel by channel. Linear interpolation of the packed int would bleed
 * carries between channels.
 */
public final class ColorAnimation extends AnimateBase {

    protected ColorAnimation(ExeDocument app) {
        super(app, "AnimateColor");
    }

    @Override
    protected final float interpolateSegment(float time, float[] keyTimes, float[] keyValues) {
        int v = 0;
           
        final int color1 = (int)keyValues[0];
        final int color2 = (int)keyValues[1];
        
        // Each channel is interpolated on its own. For example, halfway from 0xFF0000 to 0x0000FF
        // gives r=127, b=127.
        final int r = (int)interpolate(time, keyTimes[0], keyTimes[1], (color1 & 0x00FF0000) >> 16, (color2 & 0x00FF0000) >> 16); 
        final int g = (int)interpolate(time, keyTimes[0], keyTimes[1], (color1 & 0x0000FF00) >> 8, (color2 & 0x0000FF00) >> 8); 
        final int b = (int)interpolate(time, keyTimes[0], keyTimes[1], (color1 & 0x000000FF), (color2 & 0x000000FF)); 
           
        v = (r<<16 | g<<8 | b);
        
        return v;
    }
    
    
    
    @Override
    protected final void parseValues(Vector values) {
        int i;
            
        // Parse each of the values as a hexadecimal color value
        float[] intValues = new float[values.size()];
        for (i = 0; i < intValues.length; i ++)
        {
            String val = (String) values.elementAt(i);
            try
            {
                // Parsed as a long so 8-digit values like FF00FF00 don't overflow int. The cast
                // then keeps the low 32 bits.
                intValues[i] = (int) Long.parseLong(val, 16);
            }
            catch (Exception e)
            {
                // An unparsable value becomes black (0) and does not abort the animation.
                intValues[i] = 0;
            }
        }
        setValues(intValues);
    }

}
