/*
 * Holds a string as the value attribute and pushes each change to the Playables that subscribed to
 * it. setupContext adds a subscriber and hands it the subscriber list, while setItems records each
 * list this variable joins, so release can remove it from all of them. After applyOperation or
 * tryStart, pruneSubscribers restarts every subscriber. A persistent variable copies its value
 * into a static table on release, and a later one with the same ID restores it when its persistent
 * attribute is set.
 */
package com.alvomex.android.browser.exedoc;

import com.alvomex.android.browser.expression.Evaluator;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public final class Variable extends StyleContext implements Playable
{
    protected Variable(ExeDocument context)
    {
        super(context, "Var");
        this.subscribers = new Vector(2);
        this.persistent = false;
    }
    
    /**
     * Returns null for an unknown id, except SysAppIdOnDevice, which is built from three random
     * numbers seeded with the clock and then stored, so later lookups return the same id.
     */
    public static final String lookupValue(String id)
    {
        String result = null;
    
        if (Variable.persistentValues == null)
            Variable.persistentValues = new Hashtable();
        result = (String)Variable.persistentValues.get(id);
        if (result == null && id.equals("SysAppIdOnDevice")) {
            Random r = new Random();
            r.setSeed(System.currentTimeMillis());
            result = "J2ME/CLDC-"+r.nextInt()+ "-" +r.nextInt()+ "-" +r.nextInt();
            Variable.persistentValues.put(id, result);
        }
        
        return result;
    }
    
    /**
     * Walks backwards so removals do not shift unvisited entries; a subscriber is dropped when
     * tryStart returns false or a NullPointerException occurs, but is kept on any other exception.
     */
    private void pruneSubscribers()
    {
        Playable playable;
        int i;
    
        i = this.subscribers.size() - 1;
        while (i >= 0) {
            
            try {
                playable = (Playable)this.subscribers.elementAt(i);
                if (!playable.tryStart())
                    this.subscribers.removeElementAt(i);
            }
            catch(NullPointerException e) {
                e.printStackTrace();
                this.subscribers.removeElementAt(i);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            i--;
        }
        // Runs once after every pass, even when there are no subscribers.
        ExeCanvas.releaseStatic();
        
        return;
    }
    
    @Override
    public final boolean tryStart()
    {
        // Reloads the start value and notifies subscribers; returning true keeps this variable in
        // any list it subscribed to.
        this.loadInitValue();
        this.pruneSubscribers();
        return true;
    }
    
    @Override
    public final void cancel()
    {
        return;
    }
    
    public final void applyOperation(int what, String expression, int where)
    {
        String source;
        int type;
        String input;
    
        type = getInt("type");
        source = getString("value");
        // Types 0 and 2 treat the value as text: ASSIGN replaces it, APPEND adds to it and DEC
        // removes the last character.
        if (type == 0 || type == 2) {
            input = resolveExpression(expression, null, null);
            switch (what) {   
            case Variable.ASSIGN:
                this.setAttribute("value", input);
                break;
                
            case Variable.APPEND: 
                this.setAttribute("value", new StringBuilder(String.valueOf(source))
                        .append(input).toString());
                break;
                
            case Variable.DEC:
                int srcl;
                srcl = source.length();
                // An empty value is left as it is, since the break skips setAttribute.
                if (srcl > 0)
                    srcl--;
                else {
                    break;
                }
                
                this.setAttribute("value", source.substring(0, srcl));
                break;

            default:
            }
        }
        else if (type == 1) {
            // Type 1 is numeric; with where at 0, the expression is stored as given, without
            // evaluation.
            if (where != 0) {
                input = this.resolveExpression(expression, null, null);
                input = this.resolveVariables(input, null);
                input = this.resolveIndex(input, null);
                // Braces become parentheses before evaluation: with value 5 and expression
                // 2*{3+1}, the result 8 gives 13 for INCBY, -3 for DECBY and 8 for SET.
                input = input.replace('{','(');
                input = input.replace('}',')');
                long er;
                int m = 0;
                
                // Current value as an integer, 0 when not numeric
                try {
                    // A value that is not an integer counts as 0, so INCBY 4 on abc gives 4.
                    m = Integer.parseInt(source);
                }
                catch (NumberFormatException exception) {
                    // do nothing... keep m = default
                }
                
                try {
                    er = (new Evaluator(input, false)).evaluate();
                } 
                catch (Exception e) {
                    e.printStackTrace();                    
                    // A failed evaluation counts as 0, so SET stores 0.
                    er = 0;
                }
                
                switch (what) {
                case Variable.INCBY: 
                    this.setAttribute("value", String.valueOf(er + m));
                    break;
                    
                case Variable.DECBY:
                    this.setAttribute("value", String.valueOf(m - er));
                    break;
                    
                case Variable.SET:
                    this.setAttribute("value", String.valueOf(er));
                    break;
                    
                default:
                    break;
                }
            }
            else {
                this.setAttribute("value", expression);
            }
        }        
        // Subscribers are notified after every call, even when the type or operation code matched
        // no branch.
        this.pruneSubscribers();
    
        return;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void setupContext(Playable subscriber)
    {
        // Duplicates are ignored; a new subscriber receives this list so it can remove itself when
        // released.
        if (!this.subscribers.contains(subscriber)) {
            this.subscribers.addElement(subscriber);
            subscriber.setItems(this.subscribers);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void setItems(Vector container) {
        if (this.containers == null) {
            this.containers = new Vector();
        }
        this.containers.addElement(container);
    }

    /**
     * @see StyleContext#release()
     */
    @Override
    public final void release()
    {
        String variableID;
        String variableValue;
        
        // Saving and the base release happen only while an owner is set.
        if (this.owner != null) {
            if (this.persistent) {
                variableID = getString("ID");
                variableValue = getString("value");
                persistentValues.put(variableID, variableValue);
            }
            
            super.release();
        }

        // Removes this variable from every subscriber list it was added to through setItems.
        if (this.containers != null) {
	        Vector vector;
	        int i = 0;
	        
	        for (; i < this.containers.size(); i++) {
	            vector = (Vector)this.containers.elementAt(i);
	            vector.removeElement(this);
	        }
	        this.containers.removeAllElements();
	        this.containers = null;
        }
    
        return;
    }
    
    protected final void loadInitValue()
    {
        String source = getString("initValue");
        
        int type = getInt("type");
        // Types 0 and 2 resolve expressions, type 1 also resolves variables and indexes, and any
        // other type stores initValue unchanged.
        if (type == 0 || type == 2) {
            source = resolveExpression(source, this, null);
        }
        else if (type == 1) {
            source = resolveExpression(source, this, null);
            source = resolveVariables(source, this);
            source = resolveIndex(source, null);
        }
        
        setAttribute("value", source);
    }
    
    protected final void applyPersistent(String key)
    {
        String variableID;
        Object value;
    
        if (key.equals("persistent")) {
            variableID = getString("ID");
            this.persistent = true;
            if (Variable.persistentValues == null)
                Variable.persistentValues = new Hashtable();
            // Without a stored entry, the current value seeds the table; with one, the stored
            // value replaces the current value.
            value = Variable.persistentValues.get(variableID);
            if (value == null) {
                Variable.persistentValues.put(variableID, getString("value"));
            }
            else {
                setAttribute("value", (String)value);
            }
        }
    }
    
    /**
     * Codes 0 to 2 apply to the text types and 10 to 12 to the numeric type; a code used with the
     * wrong type changes nothing.
     */
    private static final int INCBY = 11;
    private static final int SET = 12;
    private static final int APPEND = 0;
    private static final int ASSIGN = 1;
    private static final int DEC = 2;
    private static final int DECBY = 10;

    private Vector containers;
    
    private Vector subscribers;
    private boolean persistent;

    /**
     * Static and created on first use, so values outlive the instances that stored them, keyed by
     * ID.
     */
    private static Hashtable persistentValues;
    
}
