/*
 * First handler in creating top-level items. After the preceding request completes, it applies any
 * saved per-expression format from the factory's expFormatMap to each node. It then requests
 * create info for all of them and hands off to ApplyBitInfoFormatMonitor, which finishes with rm.
 */
package com.gs.live.view.expression;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;

class ItemCreateMonitor extends ImmediateRequestMonitor {
    final GDBFactory outer;
    private final List nodes;
    private final IMICommandControl fCommandControl;
    private final RequestMonitor rm;

    ItemCreateMonitor(GDBFactory factory, List list, IMICommandControl control, RequestMonitor monitor) {
        super();
        this.outer = factory;
        this.nodes = list;
        this.fCommandControl = control;
        this.rm = monitor;
    }

    protected void handleCompleted() {
        List<ExpressionNode> tmpNodes = new ArrayList();
        Iterator iterator = this.nodes.iterator();

        while(iterator.hasNext()) {
            ExpressionNode expressionNode = (ExpressionNode)iterator.next();
            String code = expressionNode.getBarcode();
            if (this.outer.factory.expFormatMap.containsKey(code)) {
                String format = this.outer.factory.expFormatMap.get(code);
                if (!format.trim().isEmpty()) {
                    expressionNode.format = format.trim();
                } else {
                    // A blank saved format is dropped from the map, and the node keeps its current
                    // format.
                    this.outer.factory.expFormatMap.remove(code);
                }
            }
            // Unlike the child path, no node is filtered out and no parent format applies, so
            // tmpNodes holds every input node in order.
            tmpNodes.add(expressionNode);
        }

        this.outer.setItemsCreateInfo(tmpNodes, this.fCommandControl, new ApplyBitInfoFormatMonitor(this, tmpNodes, this.rm, this.fCommandControl));
    }
}
