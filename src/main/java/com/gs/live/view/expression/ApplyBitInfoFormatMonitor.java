/*
 * Continues the top-level item chain that ItemCreateMonitor starts, once create info has been set.
 * Every node gets bit info applied. Then the nodes that getNeedFormatNode selects are grouped by
 * their format string, and a counting monitor joins the per-group formatItem requests back into
 * the caller's rm. All groups share the same fCommandControl, and they are issued in HashMap key
 * order, which is unspecified.
 */
package com.gs.live.view.expression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;

/**
 * Final stage for top-level items. It applies bit info to each node, then issues one formatItem
 * per distinct format. rm finishes when all groups are done.
 */
class ApplyBitInfoFormatMonitor extends ImmediateRequestMonitor {
    final ItemCreateMonitor owner;
    private final List tmpNodes;
    private final RequestMonitor rm;
    private final IMICommandControl fCommandControl;

    ApplyBitInfoFormatMonitor(ItemCreateMonitor owner, List tmpNodes, RequestMonitor rm, IMICommandControl fCommandControl) {
        super();
        this.owner = owner;
        this.tmpNodes = tmpNodes;
        this.rm = rm;
        this.fCommandControl = fCommandControl;
    }

    protected void handleCompleted() {
        Iterator iterator = this.tmpNodes.iterator();

        while(iterator.hasNext()) {
            ExpressionNode n = (ExpressionNode)iterator.next();
            // Bit info is applied to every node in tmpNodes, including those that
            // getNeedFormatNode later leaves out of formatting.
            this.owner.outer.applyBitInfo(n);
        }

        Map<String, List<ExpressionNode>> formatNodeMap = new HashMap();
        List<ExpressionNode> formatNodes = this.owner.outer.getNeedFormatNode(this.tmpNodes);
        iterator = formatNodes.iterator();

        while(iterator.hasNext()) {
            ExpressionNode expressionNode = (ExpressionNode)iterator.next();
            String format = expressionNode.format;
            List<ExpressionNode> tmpList = new ArrayList();
            // Nodes with the same format string share one list. For example, formats hex, hex, dec
            // give two groups, one of two nodes and one of one node. A null format is a valid
            // HashMap key and forms its own group.
            if (formatNodeMap.containsKey(format)) {
                tmpList = formatNodeMap.get(format);
            }

            tmpList.add(expressionNode);
            formatNodeMap.put(format, tmpList);
        }

        if (!formatNodeMap.isEmpty()) {
            // crq completes rm once it has been counted down as many times as there are groups.
            CountingRequestMonitor crq = new CountingRequestMonitor(ImmediateExecutor.getInstance(), this.rm);
            // One count per format group; each formatItem call counts crq down once.
            crq.setDoneCount(formatNodeMap.size());
            iterator = formatNodeMap.keySet().iterator();

            while(iterator.hasNext()) {
                String formatStr = (String)iterator.next();
                this.owner.outer.formatItem(formatStr, formatNodeMap.get(formatStr), this.fCommandControl, crq);
            }
        } else {
            // No node needs formatting, so no formatItem request is issued and rm is completed
            // here.
            this.rm.done();
        }

    }
}
