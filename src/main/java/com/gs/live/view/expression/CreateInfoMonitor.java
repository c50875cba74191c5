/*
 * Matches the variables that a CreateOrDeleteExpression request created against a list of
 * expression nodes, comparing full expression text, and copies each variable's create info onto
 * the matching node. For array-typed variables that are not errors, the node shows its symbolic
 * address value instead. rm is completed after every variable has been tried, or at once if none
 * came back.
 */
package com.gs.live.view.expression;

import com.gs.live.view.command.out.MILiveVar;

import java.util.Iterator;
import java.util.List;

import org.eclipse.cdt.dsf.concurrent.ImmediateDataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;

class CreateInfoMonitor extends ImmediateDataRequestMonitor<List<MILiveVar>> {
    final GDBFactory outer;
    private final CreateOrDeleteExpression cde;
    private final RequestMonitor rm;
    private final List list;

    CreateInfoMonitor(GDBFactory factory, CreateOrDeleteExpression expression, RequestMonitor monitor, List list) {
        super();
        this.outer = factory;
        this.cde = expression;
        this.rm = monitor;
        this.list = list;
    }

    protected void handleCompleted() {
        List<MILiveVar> curData = this.cde.getList();
        if (curData != null && curData.size() != 0) {
            Iterator varIterator = curData.iterator();

            nextVar:
            while(true) {
                MILiveVar var;
                String expr;
                // Variables with a null or empty expression are skipped, since no node can be
                // matched to them.
                do {
                    do {
                        if (!varIterator.hasNext()) {
                            break nextVar;
                        }

                        var = (MILiveVar)varIterator.next();
                        expr = var.getExp();
                    } while(expr == null);
                } while(expr.isEmpty());

                Iterator it = this.list.iterator();

                while(true) {
                    ExpressionNode node;
                    do {
                        if (!it.hasNext()) {
                            continue nextVar;
                        }

                        node = (ExpressionNode)it.next();
                    } while(!node.fullExpression.equals(expr));

                    String before = node.value;
                    // before holds the value from ahead of setCreateInfo, so the change flag below
                    // can be checked against it.
                    node.setCreateInfo(var);
                    this.outer.fillEncodingFromIndex(node);
                    // An array is not shown by its created value. When the variable is not an
                    // error and has an array type, the node shows symbolicAddrValue instead, if
                    // that is set.
                    if (!var.isERROR() && ExpressionNode.isArrayType(var.getType())) {
                        if (node.symbolicAddrValue != null && !node.symbolicAddrValue.isEmpty()) {
                            node.setValue(node.symbolicAddrValue);
                            // If the displayed value is now the same as before, the node is not
                            // flagged as changed. For example, a before of "0x2000" and a
                            // symbolicAddrValue of "0x2000" clear isValueChanged.
                            if (before != null && before.equals(node.value)) {
                                node.isValueChanged = false;
                            }
                        }
                    }
                    // only the first matching node takes the created info
                    continue nextVar;
                }
            }

            // This also runs when the request failed, because the result is read from cde rather
            // than from getData.
            this.rm.done();
        } else {
            this.rm.done();
        }

    }
}
