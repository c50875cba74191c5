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
 * Last stage of expanding children. It fills bit-field info for the parent node, then issues one
 * formatItem request per distinct format among the children. rm finishes only after all of those
 * requests are done.
 */
class ChildFormatMonitor extends ImmediateRequestMonitor {
    final ChildNodeParseMonitor owner;
    private final ExpressionNode node;
    private final List tmpNodeList;
    private final RequestMonitor rm;
    private final IMICommandControl fCommandControl;

    ChildFormatMonitor(ChildNodeParseMonitor owner, ExpressionNode node, List tmpNodeList, RequestMonitor rm, IMICommandControl fCommandControl) {
        super();
        this.owner = owner;
        this.node = node;
        this.tmpNodeList = tmpNodeList;
        this.rm = rm;
        this.fCommandControl = fCommandControl;
    }

    protected void handleCompleted() {

        // fill BitFiledInfo
        this.owner.owner.outer.fillBitInfoFromType(this.node);

        // group nodes by format
        Map<String, List<ExpressionNode>> formatNodeMap = new HashMap();
        List<ExpressionNode> formatNodes = this.owner.owner.outer.getNeedFormatNode(this.tmpNodeList);
        Iterator iterator = formatNodes.iterator();

        while(iterator.hasNext()) {
            ExpressionNode expressionNode = (ExpressionNode)iterator.next();
            String format = expressionNode.format;
            // A fresh list is built on each pass but is kept only for a format not seen before.
            // Nodes that share a format share one list. A null format is a valid HashMap key, so
            // nodes with no format form their own group.
            List<ExpressionNode> tmpList = new ArrayList();
            if (formatNodeMap.containsKey(format)) {
                tmpList = formatNodeMap.get(format);
            }

            tmpList.add(expressionNode);
            formatNodeMap.put(format, tmpList);
        }

        // The done count equals the number of format groups. rm completes only after every
        // formatItem call has counted crq down once. With no groups, rm is completed here
        // directly.
        if (!formatNodeMap.isEmpty()) {
            CountingRequestMonitor crq = new CountingRequestMonitor(ImmediateExecutor.getInstance(), this.rm);
            crq.setDoneCount(formatNodeMap.size());
            iterator = formatNodeMap.keySet().iterator();

            while(iterator.hasNext()) {
                String formatStr = (String)iterator.next();
                this.owner.owner.outer.formatItem(formatStr, formatNodeMap.get(formatStr), this.fCommandControl, crq);
            }
        } else {
            this.rm.done();
        }

    }
}
