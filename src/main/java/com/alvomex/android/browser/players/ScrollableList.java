/*
 * Contract for lists that are scrolled at a set velocity and whose items can be replaced.
 */
package com.alvomex.android.browser.players;

import java.util.Vector;

public interface ScrollableList {
    void setScrollVelocity(float velocity);
    boolean isScrolling();
    void setItems(Vector items);
}
