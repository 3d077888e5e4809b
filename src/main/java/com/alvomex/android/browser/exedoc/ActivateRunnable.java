/*
 * Starts its element when run: through the parent, cast to TimingContainer, with runChild, or
 * directly with start(0) when it has no parent.
 */
package com.alvomex.android.browser.exedoc;

final class ActivateRunnable implements Runnable {

    final ExeElement owner;

    ActivateRunnable(ExeElement owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (owner.parent != null) {
            ((TimingContainer) owner.parent).runChild(owner);
        } else {
            owner.start(0);
        }
    }
}
