/*
 * Second step of assigning a value. Once a create request completes, it takes the first variable
 * that the CreateOrDeleteExpression collected, stores it on the node as create info, and hands the
 * node, the new value and the caller's rm to doAssign. If nothing was created, it completes rm
 * without assigning.
 */
package com.gs.live.view.expression;

import com.gs.live.view.command.out.MILiveVar;

import java.util.List;

import org.eclipse.cdt.dsf.concurrent.ImmediateDataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;

class AssignCreateMonitor extends ImmediateDataRequestMonitor<List<MILiveVar>> {
    final GDBFactory outer;
    private final CreateOrDeleteExpression cde;
    private final RequestMonitor rm;
    private final ExpressionNode node;
    private final IMICommandControl fCommandControl;
    private final String value;

    AssignCreateMonitor(GDBFactory factory, CreateOrDeleteExpression expression, RequestMonitor monitor, ExpressionNode node, IMICommandControl control, String value) {
        super();
        this.outer = factory;
        this.cde = expression;
        this.rm = monitor;
        this.node = node;
        this.fCommandControl = control;
        this.value = value;
    }

    protected void handleCompleted() {
        // The result is read from cde rather than from this monitor's own data, and this runs
        // whether or not the request succeeded.
        List<MILiveVar> created = this.cde.getList();
        if (created != null && !created.isEmpty()) {
            // Only the first created entry is used; any others are ignored.
            this.node.setCreateInfo(created.get(0));
            this.outer.doAssign(this.fCommandControl, this.node, this.value, this.rm);
        } else {
            this.rm.done();
        }

    }
}
