/*
 * Holds one TimeRange and copies all of its fields into a given TimeRange.
 */
package com.alvomex.android.browser.exedoc;

final class StateHolder {

    private TimeRange state;

    public StateHolder() {
        state = new TimeRange();
    }

    protected final void applyState(TimeRange target) {
        state.copyTo(target);
    }
}
