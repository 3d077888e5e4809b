/*
 * Schedules child elements according to the key. With "par", every child that overlaps the start
 * offset runs. With "seq", one child runs at a time, and removeChild hands on to the next sibling.
 * With "excl", one selected child runs and its index is remembered in elementCache. activeChildren
 * holds the running children; it is created in stopActors, filled by beginPlayback, selectChild
 * and removeChild, and emptied in disposeActors, so stopActors must run before the others. An
 * optional string table is expanded into children by stopActors and suspendActors, and freed in
 * disposeActors.
 */
package com.alvomex.android.browser.exedoc;

import java.util.Vector;

public class TimingContainer extends ExeElement {

    /**
     * Null until stopActors; beginPlayback and disposeActors use it without a null check.
     */
    private Vector activeChildren;

    /**
     * delay and interval use Integer.MAX_VALUE to mean unset/indefinite.
     */
    private TimingContainer(ExeDocument exeDocument, String tag, int delay, int interval) {
        super(exeDocument, tag);
        this.interval = interval;
        this.delay = delay;
    }

    public TimingContainer(ExeDocument exeDocument, String tag, int timing[], String intervalText, String id) {
        // timing[0] is the delay and timing[1] the interval.
        this(exeDocument, tag, timing[0], timing[1]);
        setIntervalText(intervalText);
        setAttribute("ID", id);
    }

    private void buildTableChildren() {
        if (table != null) {
            // Children built from the table are each stopped at once, so they start prepared but
            // not running.
            owner.buildNodes(table, this);
            if (hasChildren()) {
                int size = children.size();
                for (int j = 0; j < size; j++) {
                    ((ExeElement) children.getChild(j)).stop();
                }

            }
        }
    }

    private void releaseTableChildren() {
        if (table != null) {
            // Dropping children lets the next buildTableChildren rebuild them from the table.
            owner.freeMemory();
            for (int i = 0; i < children.size(); i++) {
                ((ExeElement) children.getChild(i)).release();

            }
            children.removeAllElements();
            children = null;
            System.gc();
        }
    }

    /**
     * Defaults to false; MediaElement overrides it to return true.
     */
    protected boolean checkCondition() {
        return false;
    }

    protected final void setTable(String newTable[][]) {
        table = newTable;
    }

    @Override
    public void release() {
        super.release();
        if (children != null) {
            children.removeAllElements();
            children = null;
        }

    }

    protected final void runChild(ExeElement child) {
        selectChild(child);
    }

    protected final void removeChild(ExeElement child) {
        // Acts only in stage 2. "par" only drops the child. "seq" queues the next sibling and
        // starts it at the negative of its delay, unless its delay is unset. Every key ends with
        // checkWaiting.
        if (stage == 2) {
            activeChildren.removeElement(child);
            child.cleanup();
            if (!key.equals("par")) {
                if (key.equals("seq")) {
                    ExeElement next = (ExeElement) child.getNextSibling();
                    if (next != null) {
                        activeChildren.addElement(next);
                        if (next.delay != Integer.MAX_VALUE) {
                            next.start(-next.delay);
                        }
                    }
                } else {
                    isLooping();
                }
            }
            child.checkWaiting();
        }
    }

    protected final void selectChild(ExeElement child) {
        if (stage == 2) {
            int size = activeChildren.size();
            // "excl" cleans up all active children and "seq" the first one; "par" keeps the others
            // running. The child is then added once and always started at 0, even when it was
            // already active.
            if (isLooping()) {
                for (int j = 0; j < size; j++) {
                    ((ExeElement) activeChildren.elementAt(j)).cleanup();
                }

                activeChildren.removeAllElements();
            } else if ((key.equals("seq")) && (size > 0)) {
                ((ExeElement) activeChildren.elementAt(0)).cleanup();
                activeChildren.removeAllElements();
            }
            if (!activeChildren.contains(child)) {
                activeChildren.addElement(child);
            }
            child.start(0);
        }
    }

    @Override
    public void releasePlayer() {
        if (isLooping() && hasChildren()) {
            // Returns to the first child.
            selectChild((ExeElement) children.getChild(0));
        }
    }

    @Override
    public void attachPlayer() {
        if (isLooping() && hasChildren()) {
            ExeElement child;
            // Starts at index 1 and finds the first following child that reports isRoot; with
            // none, nothing is selected.
            for (child = (ExeElement) children.getChild(1); (child != null) && (!child.isRoot()); child = (ExeElement) child.getNextSibling()) {
                ;
            }
            if (child != null) {
                selectChild(child);
            }
        }
    }

    @Override
    protected final boolean isTerminal() {
        // True whenever a table has been set, even an empty one.
        return table != null;
    }

    @Override
    protected final boolean isLooping() {
        return key.equals("excl");
    }

    @Override
    protected final void stop() {
        stopActors();
        if (hasChildren()) {
            int size = children.size();
            for (int j = 0; j < size; j++) {
                ((ExeElement) children.getChild(j)).stop();
            }
        }
    }

    @Override
    protected final boolean isRoot() {
        return true;
    }

    @Override
    protected void clearActors() {
        if (children != null) {
            int size = children.size();
            for (int j = 0; j < size; j++) {
                ((ExeElement) children.getChild(j)).release();
            }

        }
        super.clearActors();
    }

    @Override
    protected final void stopActors() {
        // Table children are built before super.stopActors. activeChildren is created once, sized
        // to the child count for "par" and to 1 otherwise.
        buildTableChildren();
        super.stopActors();
        if (activeChildren == null) {
            if ((key.equals("par")) && (children != null)) {
                activeChildren = new Vector(children.size());
            } else {
                activeChildren = new Vector(1);
            }
        }
    }

    @Override
    protected final void suspendActors() {
        buildTableChildren();
        super.suspendActors();
    }

    @Override
    protected void beginPlayback() {
        ExeElement nearest = null;

        super.beginPlayback();
        if (hasChildren()) {
            int size = children.size();
            if (key.equals("par")) {
                for (int j = 0; j < size; j++) {
                    ExeElement child = (ExeElement) children.getChild(j);
                    // A child starts when its delay is set and it has not ended by startOffset.
                    // For example, delay 2, interval 3 and offset 4 give 5 > 4, so start(2).
                    if ((child.delay != Integer.MAX_VALUE)
                            && ((child.interval == Integer.MAX_VALUE) || (child.delay + child.interval > startOffset))) {
                        child.start(startOffset - child.delay);
                        activeChildren.addElement(child);
                    }
                }

            } else if (key.equals("seq")) {
                // A long keeps sums that include Integer.MAX_VALUE intervals from wrapping.
                long total = 0;
                for (int i = 0; i < size; i++) {
                    ExeElement child = (ExeElement) children.getChild(i);
                    // total sums delay+interval of the children so far; the first child ending
                    // after startOffset starts at its local offset. E.g. children (0,3),(1,4),
                    // offset 5: total 8, start(5-8+4)=1.
                    if ((total = total + child.delay + child.interval) > startOffset) {
                        activeChildren.addElement((ExeElement) children.getChild(i));
                        // A child with an unset delay becomes active but is not started.
                        if (child.delay != Integer.MAX_VALUE) {
                            child.start((int) (startOffset - total + child.interval));
                        }
                        break;
                    }
                }

            } else if (key.equals("excl")) {
                int count = children.size();
                ExeElement selected = null;
                for (int i = 0; i < count; i++) {
                    // Order of choice: the first child listed in owner.exclusiveNodes, then the
                    // cached index, then the nearest child found below.
                    if (!owner.exclusiveNodes.contains(children.getChild(i))) {
                        continue;
                    }
                    selected = (ExeElement) children.getChild(i);
                    break;
                }

                // fall back to the child remembered from the last run
                if (selected == null) {
                    Object cached = owner.elementCache.get(getAttribute("ID"));
                    if (cached != null) {
                        int index = ((Integer) cached).intValue();
                        if (index < count) {
                            selected = (ExeElement) children.getChild(index);
                        }
                    }
                }
                int minOffset = Integer.MAX_VALUE;
                for (int i = 0; i < count; i++) {
                    ExeElement child = (ExeElement) children.getChild(i);
                    // Skips children that are not ready, that have no delay, or whose end is at or
                    // before startOffset.
                    if ((!child.isReady()) || (child.delay == Integer.MAX_VALUE)
                            || ((child.interval != Integer.MAX_VALUE) && (child.delay + child.interval <= startOffset))) {
                        continue;
                    }
                    // Children not yet due are started with a negative offset. Among the due ones,
                    // the one with the smallest elapsed time is nearest; for offset 10 and delays
                    // 4 and 7, elapsed times are 6 and 3, so the child with delay 7 is chosen.
                    if (startOffset - child.delay < 0) {
                        child.start(startOffset - child.delay);
                    } else if (startOffset - child.delay < minOffset) {
                        minOffset = startOffset - child.delay;
                        nearest = child;
                    }
                }

                // An explicit or remembered choice wins over the nearest child.
                if (selected != null) {
                    selectChild(selected);
                } else if (nearest != null) {
                    selectChild(nearest);
                }
            }
        }
    }

    @Override
    protected void disposeActors() {
        super.disposeActors();
        int size = activeChildren.size();
        if (isLooping()) {
            // The index of the first active child is kept only when canRun holds, that child's
            // delay is unset and the parent is not blocking; otherwise the cached entry is
            // removed. beginPlayback reads it back under the same ID.
            if ((size > 0) && (canRun()) && (((ExeElement) activeChildren.elementAt(0)).delay == Integer.MAX_VALUE) && (!((ExeElement) parent).isBlocking())) {
                owner.elementCache.put(getAttribute("ID"), new Integer(children.indexOf(activeChildren.elementAt(0))));
            } else {
                owner.elementCache.remove(getAttribute("ID"));
            }
        }
        for (int j = 0; j < size; j++) {
            ((ExeElement) activeChildren.elementAt(j)).cleanup();
        }

        activeChildren.removeAllElements();
        // Table children are released only after the active ones have been cleaned up.
        releaseTableChildren();
    }

    /**
     * Rows of node data passed to buildNodes; null means the children are not rebuilt from a
     * table.
     */
    private String table[][] = null;

}
