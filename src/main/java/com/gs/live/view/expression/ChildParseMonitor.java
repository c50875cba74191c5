/*
 * Receives the parsed child nodes of an expression node and starts their processing chain. The
 * tree is refreshed for the parent first. Non-empty children then go to setItemsAddressSize with a
 * ChildNodeParseMonitor, which carries the work on toward rm.
 */
package com.gs.live.view.expression;

import java.util.List;

import org.eclipse.cdt.dsf.concurrent.ImmediateDataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;

class ChildParseMonitor extends ImmediateDataRequestMonitor<List<ExpressionNode>> {
    final GDBFactory outer;
    private final ExpressionNode node;
    private final RequestMonitor rm;
    private final IMICommandControl fCommandControl;
    private final boolean hasParentFormat;
    private final String parentFormat;

    ChildParseMonitor(GDBFactory factory, ExpressionNode node, RequestMonitor monitor, IMICommandControl control, boolean hasParentFormat, String parentFormat) {
        super();
        this.outer = factory;
        this.node = node;
        this.rm = monitor;
        this.fCommandControl = control;
        this.hasParentFormat = hasParentFormat;
        this.parentFormat = parentFormat;
    }

    protected void handleCompleted() {
        // The refresh happens before the data is checked, so it also runs when the request failed
        // or returned no children.
        this.outer.factory.refreshTree(this.node, false);
        List<ExpressionNode> curNodeList = this.getData();
        if (curNodeList != null && !curNodeList.isEmpty()) {
            this.outer.setItemsAddressSize(curNodeList, false, this.fCommandControl, new ChildNodeParseMonitor(this, this.node, curNodeList, this.hasParentFormat, this.parentFormat, this.fCommandControl, this.rm));
        } else {
            // With no children, the parent is still marked as parsed, the same flag
            // ChildNodeParseMonitor sets on the other path, and rm completes at once.
            this.node.isChildParsed = true;
            this.rm.done();
        }

    }
}
