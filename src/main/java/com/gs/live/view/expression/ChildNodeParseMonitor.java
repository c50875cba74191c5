/*
 * Runs after child nodes have their address and size set. It marks the parent as child-parsed,
 * keeps only the valid children and sets each one's format. It then passes them to
 * setItemsCreateInfo with a ChildFormatMonitor, which finishes the chain and completes rm. For
 * format, a saved entry in the factory's expFormatMap keyed by the child's barcode wins over the
 * parent's format, and the parent's format wins over the child's own.
 */
package com.gs.live.view.expression;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;

class ChildNodeParseMonitor extends ImmediateRequestMonitor {
    final ChildParseMonitor owner;
    private final ExpressionNode node;
    private final List curNodeList;
    private final boolean hasParentFormat;
    private final String parentFormat;
    private final IMICommandControl fCommandControl;
    private final RequestMonitor rm;

    ChildNodeParseMonitor(ChildParseMonitor owner, ExpressionNode node, List curNodeList, boolean hasParentFormat, String parentFormat, IMICommandControl fCommandControl, RequestMonitor rm) {
        super();
        this.owner = owner;
        this.node = node;
        this.curNodeList = curNodeList;
        this.hasParentFormat = hasParentFormat;
        this.parentFormat = parentFormat;
        this.fCommandControl = fCommandControl;
        this.rm = rm;
    }

    protected void handleCompleted() {
        // The flag is set before create info is requested, so it holds whether or not the later
        // steps succeed.
        this.node.isChildParsed = true;
        List<ExpressionNode> tmpNodeList = new ArrayList();
        Iterator iterator = this.curNodeList.iterator();

        while(iterator.hasNext()) {
            ExpressionNode expressionNode = (ExpressionNode)iterator.next();
            // Invalid children are left out of tmpNodeList but stay in curNodeList.
            if (expressionNode.isValid) {
                if (this.hasParentFormat) {
                    expressionNode.format = this.parentFormat;
                }

                String code = expressionNode.getBarcode();
                if (this.owner.outer.factory.expFormatMap.containsKey(code)) {
                    String format = this.owner.outer.factory.expFormatMap.get(code);
                    if (!format.trim().isEmpty()) {
                        expressionNode.format = format.trim();
                    } else {
                        // A blank saved format counts as cleared. The key is removed and the node
                        // keeps the format chosen above. A saved " hex " instead sets the format
                        // to "hex".
                        this.owner.outer.factory.expFormatMap.remove(code);
                    }
                }

                tmpNodeList.add(expressionNode);
            }
        }

        // tmpNodeList is shared with ChildFormatMonitor, which formats these same nodes once their
        // create info is set.
        this.owner.outer.setItemsCreateInfo(tmpNodeList, this.fCommandControl, new ChildFormatMonitor(this, this.node, tmpNodeList, this.rm, this.fCommandControl));
    }
}
