/*
 * Handles one batch of a variable-list request. Each returned variable is matched by GDB name to a
 * node in batchList, and that node's other info is refreshed from it. Both branches end with one
 * crq.done(), so a caller counting batches gets exactly one count per batch, whether or not
 * anything came back.
 */
package com.gs.live.view.expression;

import com.gs.live.view.command.out.MILiveListVar;
import com.gs.live.view.command.out.MILiveValueListInfo;

import java.util.Iterator;
import java.util.List;

import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateDataRequestMonitor;

class ListVarMonitor extends ImmediateDataRequestMonitor<MILiveValueListInfo> {
    final GDBFactory outer;
    private final CountingRequestMonitor crq;
    private final List batchList;

    ListVarMonitor(GDBFactory factory, CountingRequestMonitor monitor, List list) {
        super();
        this.outer = factory;
        this.crq = monitor;
        this.batchList = list;
    }

    protected void handleCompleted() {
        MILiveValueListInfo curdata = this.getData();
        // A null result, which includes a failed request since this runs on completion, or an
        // empty list skips the update.
        if (curdata != null && curdata.getVarList().length != 0) {
            MILiveListVar[] curData = curdata.getVarList();
            MILiveListVar[] vars = curData;
            int length = curData.length;

            for(int i = 0; i < length; ++i) {
                MILiveListVar curVar = vars[i];
                String curGDBName = curVar.getVarName();
                Iterator nodeIterator = this.batchList.iterator();

                while(nodeIterator.hasNext()) {
                    ExpressionNode node = (ExpressionNode)nodeIterator.next();
                    if (node.gdbName.equals(curGDBName)) {
                        String keepValue = node.value;
                        node.setOtherInfo(curVar);
                        // Array variables keep the non-empty value the node already had and are
                        // not flagged as changed. An empty prior value lets the new one stand.
                        if (ExpressionNode.isArrayType(curVar.getType())) {
                            if (keepValue != null && !keepValue.isEmpty()) {
                                node.setValue(keepValue);
                                node.isValueChanged = false;
                            }
                        }
                        // Only the first node with that GDB name is updated; a later node with the
                        // same name is left as it is.
                        break;
                    }
                }
            }

            this.crq.done();
        } else {
            this.crq.done();
        }

    }
}
