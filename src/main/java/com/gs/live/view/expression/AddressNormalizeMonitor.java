/*
 * Runs after an earlier request finishes, whether or not it succeeded, and rewrites each node's
 * address in place to a canonical hex form. It cuts the text at the first space, parses what is
 * left as a 32- or 64-bit address and writes back that address's hex string. It then completes the
 * caller's monitor.
 */
package com.gs.live.view.expression;

import java.util.Iterator;
import java.util.List;

import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;

class AddressNormalizeMonitor extends ImmediateRequestMonitor {
    final GDBFactory outer;
    private final List list;
    private final RequestMonitor rm;

    AddressNormalizeMonitor(GDBFactory factory, List list, RequestMonitor monitor) {
        super();
        this.outer = factory;
        this.list = list;
        this.rm = monitor;
    }

    protected void handleCompleted() {
        Iterator iterator = this.list.iterator();

        while(iterator.hasNext()) {
            ExpressionNode eNode = (ExpressionNode)iterator.next();
            String curAddress = eNode.address;

            // keep only the address part before the first space
            curAddress = curAddress == null ? "" : curAddress;
            // 32 is the space character, so "0x1000 <main+4>" becomes "0x1000".
            int index = curAddress.indexOf(32);
            if (-1 != index) {
                curAddress = curAddress.substring(0, index);
            }

            // A null address becomes "" here, so the node is not assigned and keeps null. Only
            // non-empty text is parsed and written back.
            if (!curAddress.isEmpty()) {
                HPECExpressionDMAddress info = new HPECExpressionDMAddress(curAddress, 1);
                eNode.address = info.getAddress().toHexAddressString();
            }
        }

        this.rm.done();
    }
}
