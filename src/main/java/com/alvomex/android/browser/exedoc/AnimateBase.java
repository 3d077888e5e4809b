package com.alvomex.android.browser.exedoc;

import java.util.Vector;

public class AnimateBase extends StyleContext
{
    
    /**
     * The default element name is "Animate".
     */
    protected AnimateBase(ExeDocument document)
    {
        this(document, "Animate");
    }
    
    protected AnimateBase(ExeDocument owner, String name)
    {
        super(owner, name);
    }
    
    /**
     * Given the start [lower,upper] interval this method calculates the
     * corresponding position factor from the given time.
     * 
     * @param time the current time
     * @param beginFrame the starting frame
     * @param endFrame the ending frame
     * @param lower the minimum interval extreme
     * @param upper the maximum interval extreme
     * @return the linearly mapped value
     */
    protected static float interpolate(float time, float beginFrame, float endFrame, int lower, int upper)
    {
        // This maps time from [begin,end] onto [lower,upper]. For example, time 5 in frames 0 to
        // 10 over 100 to 200 gives 150. When endFrame equals beginFrame it divides by zero.
        time -= beginFrame;
        endFrame -= beginFrame;
        upper -= lower;
        
        time = (time / endFrame) * upper + lower;
        
        return time;
    }
    
    /**
     * Splits on single spaces; consecutive spaces give empty entries.
     */
    protected static Vector splitOnSpaces(String value)
    {
        Vector result;
        int position;
        
        result = new Vector(4);        
        position = value.indexOf(' ');
        while (position != -1) {
            result.addElement(value.substring(0, position));
            position++;
            value = value.substring(position);
            position = value.indexOf(' ');
        }
        result.addElement(value);
        
        return result;
    }

    public final float valueAt(final float time)
    {
        float value;
        int keyIndex;
        
        value = 0.0f;
        // findKeyIndex returns at least 1, so keyIndex-1 is valid; past the last key time (or
        // with a single one) the linear case holds the last value.
        keyIndex = this.findKeyIndex(time);
        switch (this.calcMode) {
        case 1 : // linear
        case 2 : // paced
            if (keyIndex == this.keyTimes.length) {
                value = this.values[keyIndex-1];
                break;
            }
            value = interpolateSegment(time, new float[] { this.keyTimes[keyIndex-1], this.keyTimes[keyIndex] }, 
                    new float[] { this.values[keyIndex-1], this.values[keyIndex] });
            break;
        // Spline mode is not interpolated and yields 0.
        case 3 : // spline is not interpolated, the value stays 0
            float[] keyTimes = this.keyTimes;
            float[] values = this.values;
            break;
        case 0 : // discrete
            // Discrete mode holds the value of the segment start.
            value = this.values[keyIndex-1];
            break;
        default:
            break;
        }
        
        return value;
    }
    
    /**
     * Interpolates linearly the value for the given time within the interval.
     * 
     * @param time the current time
     * @param interval the interval in which to interpolate the time
     * @param values the values
     * @return the interpolated value
     */
    protected float interpolateSegment(float time, float[] interval, float[] values)
    {
        float endTime;
        float beginValue;
        float endValue;
                
        endTime = interval[1];
        time -= interval[0];
        endTime -= interval[0];
        beginValue = values[0];
        endValue = values[1];
        
        // When two key times are equal, this divides by zero and yields NaN or infinity.
        return (time / endTime) * (endValue - beginValue) + beginValue;
    }
    
    /**
     * Finds the index of the specified time in the <code>keyTimes</code>
     * array.
     *    
     * @param time the current time
     * @return the index of the given time in the <code>keyTimes</code> array
     */
    public final int findKeyIndex(double time)
    {
        int index;
        int limit;
        
        limit = keyTimes.length;
        // The result is the first index whose key time is at least the given time, clamped to the
        // length. A time past the last key returns the length, where valueAt and
        // AnimateMotion.interpolate hold the last value.
        for (index = 1; index < limit && time > keyTimes[index]; index++);
        
        return index;
    }
    
    /**
     * Sets the value associated with the specified key.
     * 
     * @param key the name of the property to be modified
     * @param value the value to be set to the property
     */    
    @Override
    public final void setAttribute(String key, String value)
    {
        super.setAttribute(key, value);
        
        if (key.equals("values")) {
            Vector auxValues = AnimateBase.splitOnSpaces(value);
            this.parseValues(auxValues);
            auxValues.removeAllElements();
        }
        else if (key.equals("keyTimes")) {
            Vector timeTexts;
            int count;
            int index;
            
            timeTexts = AnimateBase.splitOnSpaces(value);
            count = timeTexts.size();
            this.keyTimes = new float[count];
            for (index = 0; index < count; index++) {
                try {
                    this.keyTimes[index] = Float.parseFloat((String)timeTexts.elementAt(index));
                }
                catch (NumberFormatException exception) {
                    // An unparsable key time becomes 0.
                    this.keyTimes[index] = 0;
                }
            }
            timeTexts.removeAllElements();
        }
        else if (key.equals("calcMode")) {
            int count;
            int index;
            count = AnimateBase.calcModes.length;
            
            index = 0;
            for (; index < count; index++)
                if (AnimateBase.calcModes[index].equals(value))
                    break;
            // Unknown modes fall back to linear
            if (index == count)
                index = 1;
            
            this.calcMode = index;
        }
        else if (key.equals("curveCtrlPoints")) {
            this.parseCurveCtrlPoints(value);
        }
    }
    
    protected void parseCurveCtrlPoints(String attributeValue)
    {
        // do nothing...
    }
    
    protected void parseValues(Vector values)
    {
        int count;
        int index;
        
        count = values.size();
        this.values = new float[count];
        
        for (index = 0; index < count; ) {
            try {
                // Width and Height are scaled from the target size to the canvas size. Any other
                // attribute except Scale leaves its entries at 0.
                if (getString("attributeName").equals("Width")) {
                    this.values[index] = Float.parseFloat((String)values.elementAt(index)) * 
                            owner.canvasWidth / owner.targetWidth;
                }
                else if (getString("attributeName").equals("Height")) {
                    this.values[index] = Float.parseFloat((String)values.elementAt(index)) * 
                            owner.canvasHeight / owner.targetHeight;
                }
                else if (getString("attributeName").equals("Scale")) {
                    this.values[index] = Float.parseFloat((String)values.elementAt(index));
                }
            }
            catch (Exception exception) {
                exception.printStackTrace();
                this.values[index] = 0;
            }
            
            index++;
        }
    }
    
    protected final void setValues(float[] newValues)
    {
        values = newValues;
    }

    @Override
    public void release()
    {
        super.release();
        this.keyTimes = null;
        this.values = null;
    }
    
    /**
     * Returns the last entry of the values, or 0 when there are none.
     * 
     * @return the last value
     */
    public final float getLastValue()
    {
        float result;
    
        result = 0;
        if (values != null) {
            // An empty values array makes this index -1 and throw.
            result = values[values.length - 1];
        }
        
        return result;
    }
    
    /**
     * Gets the <code>additive</code> property.
     * 
     * @return the <code>additive</code> property
     */
    public final String getAdditive()
    {
        return getString("additive");
    }
    
    /**
     * Gets the attribute name.
     * 
     * @return the attribute name
     */
    public final String getAttributeName()
    {
        return getString("attributeName");
    }
    
    /**
     * Gets the <code>fill</code> property.
     * 
     * @return the <code>fill</code> property
     */
    public final String getFill()
    {
        return getString("fill");
    }

    protected float[] values;

    protected float[] keyTimes;
    
    protected int calcMode;
    
    protected static final String[] calcModes = new String[] { 
        "discrete", "linear", "paced", "spline" };
    
}
