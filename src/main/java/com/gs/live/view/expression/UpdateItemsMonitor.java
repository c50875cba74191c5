/*
 * Continuation that, once the prior request completes, runs updateItems again with the stored need
 * mode, command control and caller's rm, so rm finishes only after that update.
 */
package com.gs.live.view.expression;

import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;

class UpdateItemsMonitor extends ImmediateRequestMonitor {
    final GDBFactory outer;
    private final boolean needMode;
    private final IMICommandControl fCommandControl;
    private final RequestMonitor rm;

    UpdateItemsMonitor(GDBFactory factory, boolean needMode, IMICommandControl control, RequestMonitor monitor) {
        super();
        this.outer = factory;
        this.needMode = needMode;
        this.fCommandControl = control;
        this.rm = monitor;
    }

    protected void handleCompleted() {
        // The first two arguments are always true and false; only needMode comes from the creator.
        this.outer.updateItems(true, false, this.needMode, this.fCommandControl, this.rm);
    }
}
