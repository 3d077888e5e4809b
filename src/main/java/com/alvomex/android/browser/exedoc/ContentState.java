/*
 * Holds a list of elements and an owner; clear empties the list and drops both references.
 */
package com.alvomex.android.browser.exedoc;

import java.util.Vector;

public final class ContentState {
    private ExeDocConstants owner;
    private Vector elements;
    
    public ContentState() {
        this.elements = new Vector();
    }
    
    /**
     * The null check lets clear run a second time without failing.
     */
    final void clear() {
        if (elements!=null) {
            elements.removeAllElements();
            elements = null;
        }
        owner = null;
    }
}
