/*
 * Turns built-in Sys* names into text: screen size, pointer position, clock fields, GPS readings,
 * purchase and device id values, and an HTTP connection status. When resolve is given a Playable
 * and the result is not empty, the Playable is registered under a group key, such as SysTime for
 * every clock field. update stores a new connection status when that is the type, then
 * notifyListeners restarts each Playable registered for the key and drops those that decline. The
 * connection status and a text buffer are static, so all instances share them.
 */
package com.alvomex.android.browser.exedoc;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <code>SystemVariables</code> resolves the built-in <code>Sys*</code>
 * variables and notifies the registered listeners when they change.
 */
public final class SystemVariables
{

    public SystemVariables(ExeDocument owner) {
        this.context = owner;
    }
    
    /**
     * Pads to two digits: 7 gives 07, while 12 and 123 come back unchanged.
     */
    private static String pad2(int value)
    {
        String result;
    
        // Pads single digits with a leading zero
        if (value < 10) {
            SystemVariables.buffer.delete(0, SystemVariables.buffer.length());
            SystemVariables.buffer.append("0").append(value);
            result = SystemVariables.buffer.toString();
        }
        else
            result = String.valueOf(value);
        
        return result;
    }

    public static boolean isSystemVariable(String name) {
        // The name is wrapped in # marks so only whole entries match: SysTime.hour is found, but
        // SysTime alone is not, since the list holds no #SysTime# entry.
        buffer.delete(0, buffer.length());
        return (SystemVariables.SystemVariablesList.indexOf(
                buffer.append('#').append(name).append('#').toString()) != -1);
    }
    
    /**
     * Returns an empty string for names it does not know; valueName is rewritten to the key that
     * listeners are stored under.
     */
    public final String resolve(String valueName, Playable playable)
    {
        String result = "";
    
        // Screen size entries keep their full name as the listener key.
        if (valueName.equals("SysScreenWidth")) {
            valueName = "SysScreenWidth";
            result = String.valueOf(this.context.canvasWidth);
        }
        else {
            if (valueName.equals("SysScreenHeight")) {
                valueName = "SysScreenHeight";
                result = String.valueOf(this.context.canvasHeight);
            }
            else {
                // Reads the clock once per call; an unknown SysTime suffix yields an empty result
                // and so registers no listener.
                if (valueName.startsWith("SysTime")) {
                    Calendar calendar;
    
                    calendar = Calendar.getInstance();
                    result = "";
                    if (valueName.equals("SysTime.hour")) {
                        result = pad2(calendar.get(Calendar.HOUR_OF_DAY));
                    }
                    else if (valueName.equals("SysTime.minute")) {
                        result = pad2(calendar.get(Calendar.MINUTE));
                    }
                    else if (valueName.equals("SysTime.second")) {
                        result = pad2(calendar.get(Calendar.SECOND));
                    }
                    else if (valueName.equals("SysTime.dayofmonth")) {
                        result = pad2(calendar.get(Calendar.DAY_OF_MONTH));
                    }
                    else if (valueName.equals("SysTime.dayofweek")) {
                        // Day of week is the Calendar number, 1 to 7, left unpadded.
                        result = String.valueOf(calendar.get(Calendar.DAY_OF_WEEK));
                    }
                    else if (valueName.equals("SysTime.month")) {
                        // Calendar months count from 0, so the first month becomes 01.
                        result = pad2(calendar.get(Calendar.MONTH) + 1);
                    }
                    else if (valueName.equals("SysTime.year")) {
                        result = pad2(calendar.get(Calendar.YEAR));
                    }
                    valueName = "SysTime";
                }
                else {
                    // Both pointer coordinates share the SysScreenPointer key.
                    if (valueName.equals("SysScreenPointer.X")) {
                        result = String.valueOf(this.context.canvas.pointerX);
                        valueName = "SysScreenPointer";
                    }
                    else {
                        if (valueName.equals("SysScreenPointer.Y")) {
                            result = String.valueOf(this.context.canvas.pointerY);
                            valueName = "SysScreenPointer";
                        }
                        else {
                            // A GPS name gives the text NaN when there is no locator, support was
                            // ruled out, hasTimeout on the data is false or reading throws.
                            if (valueName.startsWith("SysLastGPS")) {
                                // Location support is probed only once
                                if (this.locator == null && this.gpsAvailable) {
                                    try {
                                        this.gpsAvailable = System.getProperty("microedition.location.version") != null;
                                        if (this.gpsAvailable) {
                                            this.locator = new StateHolder();
                                            this.gpsAvailable = false;
                                            if (this.gpsAvailable)
                                                this.gpsData = new TimeRange();
                                        }
                                    }
                                    catch (Exception ex) {
                                        ex.printStackTrace();
                                        this.gpsAvailable = false;
                                    }
                                }
                                
                                if (this.locator != null && this.gpsAvailable) {
                                    if (this.gpsData.hasTimeout()) {
                                        try {
                                            // G, L, Speed and Course read the top, left, scale and
                                            // bottom fields of the data; other SysLastGPS names
                                            // leave the result empty.
                                            if (valueName.equals("SysLastGPS.G")) {
                                                result = String.valueOf(gpsData.top);
                                            }
                                            else {
                                                if (valueName.equals("SysLastGPS.L")) {
                                                    result = String.valueOf(gpsData.left);
                                                }
                                                else {
                                                    if (valueName.equals("SysLastGPS.Speed")) {
                                                        result = String.valueOf(gpsData.scale);
                                                    }
                                                    else {
                                                        if (valueName.equals("SysLastGPS.Course")) {
                                                            result = String.valueOf(gpsData.bottom);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        catch (Exception ex) {
                                            ex.printStackTrace();
                                            result = "NaN";
                                        }
                                    }
                                    else {
                                        result = "NaN";
                                    }
                                } 
                                else {
                                    result = "NaN";
                                }
                                valueName = "SysLastGPS";
                            }
                            else {
                                String variableValue;
                                
                                // Gives 1 when a non-blank value is stored under this name and 0
                                // otherwise.
                                if (valueName.equals("SysIsPurchasedProduct")) {
                                    variableValue = Variable.lookupValue("SysIsPurchasedProduct");
                                    if (variableValue == null)
                                        result = "0";
                                    else {
                                        if (variableValue.trim().equals(""))
                                            result = "0";
                                        else
                                            result = "1";
                                    }
                                }
                                else {
                                    if (valueName.equals("SysAppIdOnDevice")) {
                                        // Variable.lookupValue creates and stores an id on first
                                        // request, so later calls return the same text.
                                        result = Variable.lookupValue("SysAppIdOnDevice");
                                        if (result == null)
                                            result = "";
                                    }
                                    else {
                                        if (valueName.equals("SysHttpCnxStatus")) {
                                            // Reads the static status shared by all instances,
                                            // which update keeps at 0 or a non-blank text.
                                            result = SystemVariables.httpCnxStatus;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Registers each Playable at most once per key; the table is created on first use.
        if (playable != null && !result.equals("")) {
            Vector vector;
    
            if (this.listeners == null)
                this.listeners = new Hashtable(5);
            vector = (Vector)this.listeners.get(valueName);
            if (vector == null) {
                vector = new Vector();
                this.listeners.put(valueName, vector);
            }
            if (!vector.contains(playable))
                vector.addElement(playable);
        }
        
        return result;
    }
    
    protected final void update(String type, String value)
    {
        // Blank or null statuses are stored as 0. Listeners are notified for any type, not only
        // this one.
        if (type.equals("SysHttpCnxStatus")) {
            if (value == null || value.trim().equals(""))
                value = "0";
            SystemVariables.httpCnxStatus = value;
        }
            
        this.notifyListeners(type);
    }
    
    /**
     * Hands the path to the owning document's openUrl.
     */
    protected final void execute(String path)
    {
        this.context.openUrl(path);
    }
    
    protected final void notifyListeners(String type)
    {
        Vector vector;
        int i;

        if (this.listeners != null) {
            vector = (Vector)this.listeners.get(type);
            if (vector != null) {
                // Walks from the end so that removing an entry does not shift those still to
                // visit. For SysLastGPS with support available, the locator state is applied to
                // the data first.
                i = vector.size() - 1;
                if (this.gpsAvailable && type.equals("SysLastGPS"))
                    this.locator.applyState(this.gpsData);
                while (i >= 0) {
                    // A Playable whose tryStart returns false is dropped from the key's list.
                    if (!((Playable)vector.elementAt(i)).tryStart())
                        vector.removeElementAt(i);
                    i--;
                }
            }
        }
        
        return;
    }
    
    /**
     * Shared by pad2 and isSystemVariable and cleared at the start of each use.
     */
    private static StringBuffer buffer = new StringBuffer();
    
    private static final String SystemVariablesList = 
        "#SysScreenWidth#SysScreenHeight#SysTime.hour" +
        "#SysTime.minute#SysTime.second#SysTime.dayofmonth" +
        "#SysTime.dayofweek#SysTime.month#SysTime.year" +
        "#SysScreenPointer.X#SysScreenPointer.Y#SysLastGPS.Speed" +
        "#SysLastGPS.Course#SysLastGPS.G#SysLastGPS.L" +
        "#SysLastGPS.L#SysLastGPS.L#SysIsPurchasedProduct" +
        "#SysAppIdOnDevice#SysHttpCnxStatus#";
    
    private ExeDocument context;
    /**
     * Maps a group key to a Vector of Playables; null until the first registration.
     */
    private Hashtable listeners;
    private static String httpCnxStatus = "0";
    private TimeRange gpsData;
    private StateHolder locator;
    /**
     * Starts true so the first GPS request probes for support.
     */
    private boolean gpsAvailable = true;
    
}
