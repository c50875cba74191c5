/*
 * Receives the bytes of one memory read that covers a block of slots and decodes a value for every
 * node mapped to each slot. Offsets are measured from headAddr, where the read started, and each
 * node's byte count comes from its size text. addrMap maps a slot address to its nodes. Success
 * and failure each count crq down exactly once, in finally, so the count stays right even if
 * decoding throws.
 */
package com.gs.live.view.expression;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataReadMemoryBytesInfo;
import org.eclipse.debug.core.model.MemoryByte;

class MemoryReadMonitor extends DataRequestMonitor<MIDataReadMemoryBytesInfo> {
    final GDBFactory outer;
    private final CountingRequestMonitor crq;
    /**
     * Address where the read started; slot offsets are relative to it.
     */
    private final long headAddr;
    /**
     * Number of bytes requested, used only to warn when fewer came back.
     */
    private final int totalBytes;
    private final List block;
    private final Map addrMap;

    MemoryReadMonitor(GDBFactory factory, Executor executor, RequestMonitor parentMonitor, CountingRequestMonitor monitor, long headAddr, int totalBytes, List block, Map addrMap) {
        super(executor, parentMonitor);
        this.outer = factory;
        this.crq = monitor;
        this.headAddr = headAddr;
        this.totalBytes = totalBytes;
        this.block = block;
        this.addrMap = addrMap;
    }

    protected void handleSuccess() {
        try {
            MIDataReadMemoryBytesInfo data = this.getData();
            MemoryByte[] blockData = data == null ? null : data.getMIMemoryBlock();
            if (blockData == null) {
                System.out.println("WARN: memory block null: head=0x" + Long.toHexString(this.headAddr));
                // Returning inside try still runs finally, so crq is counted down.
                return;
            }

            // A short block is only logged. Decoding continues, and ValueFormatEngine gets the
            // offset and the shorter array.
            if (blockData.length < this.totalBytes) {
                System.out.println("WARN: memory block short: head=0x" + Long.toHexString(this.headAddr) + " want=" + this.totalBytes + " got=" + blockData.length);
            }

            Iterator slotIterator = this.block.iterator();

            while(slotIterator.hasNext()) {
                GDBFactory.MemorySlot slot = (GDBFactory.MemorySlot)slotIterator.next();
                // offset of this slot inside the block read from head
                int off = (int)(slot.addr - this.headAddr);
                Iterator nodeIterator = ((List)this.addrMap.get(slot.addr)).iterator();

                while(nodeIterator.hasNext()) {
                    ExpressionNode n = (ExpressionNode)nodeIterator.next();
                    // Defaults to 4 bytes when size is missing or cannot be parsed. For example,
                    // size "2" decodes 2 bytes, while size "abc" logs an error and decodes 4.
                    int sz = 4;
                    if (n.size != null && !n.size.isEmpty()) {
                        try {
                            sz = Integer.parseInt(n.size);
                        } catch (NumberFormatException ex) {
                            System.out.println("ERROR: invalid size '" + n.size + "' for " + n.name);
                        }
                    }

                    // A null result leaves the node's previous value in place.
                    String val = ValueFormatEngine.format(n, blockData, off, sz, this.outer.getTypeIndex());
                    if (val != null) {
                        n.setValue(val);
                    } else {
                        System.out.println("WARN: memory format null: " + n.name + " addr=" + n.address + " size=" + n.size + " off=" + off + " blockLen=" + blockData.length);
                    }
                }
            }
        } finally {
            this.crq.done();
        }

    }

    /**
     * A failed read is only logged, and no node's value changes.
     */
    protected void handleFailure() {
        try {
            System.out.println("WARN: memory read failed: head=0x" + Long.toHexString(this.headAddr));
        } finally {
            this.crq.done();
        }

    }
}
