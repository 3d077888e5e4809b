/*
 * Runnable that records the target in history under the owner's root, when one exists, jumps the
 * owner to the target, then calls rotate(false, false).
 */
package com.alvomex.android.browser.exedoc;

final class StateTask implements Runnable {

    final ExeElement owner;
    private final ExeElement target;

    StateTask(ExeElement owner, ExeElement target) {
        this.owner = owner;
        this.target = target;
    }

    @Override
    public final void run() {
        TimingContainer root = owner.findRoot();
        if (root != null) {
            owner.owner.updateHistory(root, target);
        }
        owner.jumpTo(target);
        owner.owner.rotate(false, false);
    }
}
