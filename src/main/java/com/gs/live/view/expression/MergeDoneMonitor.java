/*
 * Counts a shared CountingRequestMonitor down once when one merged sub-request completes, on
 * success or failure, so several requests can join on mergeRM.
 */
package com.gs.live.view.expression;

import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;

class MergeDoneMonitor extends ImmediateRequestMonitor {
    final GDBFactory outer;
    private final CountingRequestMonitor mergeRM;

    MergeDoneMonitor(GDBFactory factory, CountingRequestMonitor monitor) {
        super();
        this.outer = factory;
        this.mergeRM = monitor;
    }

    protected void handleCompleted() {
        this.mergeRM.done();
    }
}
