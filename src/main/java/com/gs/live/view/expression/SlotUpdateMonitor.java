/*
 * Runs after slot memory reads finish. It queues a tree viewer refresh for each slot's node
 * through the factory's asyncExec. Then it either continues with processGdbUpdate for the items
 * keyed by GDB name or, if there are none, completes the parent monitor.
 */
package com.gs.live.view.expression;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;

class SlotUpdateMonitor extends ImmediateRequestMonitor {
    final GDBFactory outer;
    private final List allSlots;
    private final Map itemWithGDBNames;
    private final boolean isSingleOnce;
    private final boolean justUpdateNeed;
    private final IMICommandControl fCommandControl;
    private final RequestMonitor parentRequestMonitor;

    SlotUpdateMonitor(GDBFactory factory, List list, Map map, boolean isSingleOnce, boolean justUpdateNeed, IMICommandControl control, RequestMonitor monitor) {
        super();
        this.outer = factory;
        this.allSlots = list;
        this.itemWithGDBNames = map;
        this.isSingleOnce = isSingleOnce;
        this.justUpdateNeed = justUpdateNeed;
        this.fCommandControl = control;
        this.parentRequestMonitor = monitor;
    }

    protected void handleCompleted() {
        // The refresh is queued, not waited on, so processGdbUpdate may start before the viewer
        // has updated.
        this.outer.factory.asyncExec(() -> {
            Iterator slotIterator = this.allSlots.iterator();

            while(slotIterator.hasNext()) {
                GDBFactory.MemorySlot slot = (GDBFactory.MemorySlot)slotIterator.next();
                this.outer.fTreeViewer.update(slot.node, null);
            }
        });
        if (!this.itemWithGDBNames.isEmpty()) {
            // The flags, the command control and the parent monitor are passed through unchanged,
            // so the parent completes only when processGdbUpdate finishes.
            this.outer.processGdbUpdate(this.isSingleOnce, this.justUpdateNeed, this.itemWithGDBNames, this.fCommandControl, this.parentRequestMonitor);
        } else {
            this.parentRequestMonitor.done();
        }

    }
}
