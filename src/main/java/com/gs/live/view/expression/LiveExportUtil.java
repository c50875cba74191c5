/*
 * Exports a Live View expression subtree. exportHierarchy deep-expands the selected node through
 * GDBFactory, collects the leaf nodes that have an address and a size, and reads their memory in
 * contiguous blocks with MI read-memory commands. Each node's value is then formatted from the
 * returned bytes, and progress goes from 0 to 100 across both phases. writeCSV then walks the
 * resulting tree depth-first into one CSV file, flattening nodes whose name is an index range such
 * as [0...99].
 */
package com.gs.live.view.expression;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIDataReadMemoryBytes;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataReadMemoryBytesInfo;
import org.eclipse.debug.core.model.MemoryByte;
import org.eclipse.embedcdt.debug.gdbjtag.core.live.LiveTypeIndex;

/**
 * Headless utilities for exporting Live View expression data to files.
 */
public class LiveExportUtil {

    private LiveExportUtil() {
    }

    /**
     * Deep-expand all nodes in the hierarchy under the selected node,
     * then read memory and format values.
     */
    public static void exportHierarchy(LiveFactory factory, IMICommandControl fCommandControl,
            int maxLevel, IntConsumer onProgress, Consumer<ExpressionNode> onResult) {
        // A null result tells the caller that nothing was exported: there is no selection, or no
        // GDB factory is attached to the view.
        ExpressionNode sel = factory.getSelectNode();
        if (sel == null) {
            onResult.accept(null);
            return;
        }
        GDBFactory gf = factory.fView.gFactory;
        if (gf == null) {
            onResult.accept(null);
            return;
        }

        // Expand the hierarchy deep
        gf.expandNodeDeep(sel, maxLevel, fCommandControl, pct -> {
            if (onProgress != null) {
                onProgress.accept(pct / 2); // 0..50% for expansion
            }
        }, new ImmediateRequestMonitor() {
            // This overrides handleCompleted rather than handleSuccess, so leaf collection and
            // reading run even if the expansion failed, using whatever children were parsed.
            @Override
            protected void handleCompleted() {
                // Collect leaves for memory read
                List<GDBFactory.MemorySlot> slots = collectLeafSlots(sel);
                // If there are no readable leaves, the tree is returned with its values unchanged.
                if (slots.isEmpty()) {
                    onResult.accept(sel);
                    return;
                }
                // Read memory and update
                readMemoryAndUpdate(slots, fCommandControl, pct -> {
                    if (onProgress != null) {
                        onProgress.accept(50 + pct / 2); // 50..100%
                    }
                }, () -> {
                    onResult.accept(sel);
                }, gf.getTypeIndex());
            }
        });
    }

    /**
     * Write expression hierarchy to CSV file.
     */
    public static void writeCSV(ExpressionNode root, String filePath, boolean includeAddress,
            boolean includeSize) throws IOException {
        StringBuilder sb = new StringBuilder();
        String addrHead = includeAddress ? ",Address" : "";
        String sizeHead = includeSize ? ",Size" : "";
        sb.append("Name,Level,Value").append(addrHead).append(sizeHead).append("\n");

        // The root is written at level 0. Each nested row adds one, except below range nodes.
        appendCSVRow(sb, root, 0, includeAddress, includeSize);
        try (BufferedWriter w = new BufferedWriter(new FileWriter(filePath))) {
            w.write(sb.toString());
        }
    }

    private static void appendCSVRow(StringBuilder sb, ExpressionNode node, int level,
            boolean includeAddr, boolean includeSize) {
        // A name like "[0...99]" marks a synthetic range group. Its own row is skipped and its
        // children are written at the range's level, so array elements appear directly under the
        // array.
        if (node.name.matches("\\[\\d+\\.\\.\\.\\d+\\]")) {
            for (ExpressionNode child : new ArrayList<>(node.children)) {
                appendCSVRow(sb, child, level, includeAddr, includeSize);
            }
            return;
        }
        // The name and value pass through escapeCSV. Address and size are appended unescaped.
        sb.append(escapeCSV(node.name))
          .append(",").append(level)
          .append(",").append(escapeCSV(node.value));
        if (includeAddr) {
            sb.append(",").append(node.address);
        }
        if (includeSize) {
            sb.append(",").append(node.size);
        }
        sb.append("\n");

        for (ExpressionNode child : new ArrayList<>(node.children)) {
            appendCSVRow(sb, child, level + 1, includeAddr, includeSize);
        }
    }

    private static String escapeCSV(String s) {
        if (s == null) return "";
        // This follows the usual CSV quoting: a,b becomes "a,b" and say "hi" becomes "say ""hi""".
        // Null becomes an empty field.
        if (s.contains(",") || s.contains("\"") || s.contains("\n")) {
            return "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }

    private static List<GDBFactory.MemorySlot> collectLeafSlots(ExpressionNode root) {
        List<GDBFactory.MemorySlot> slots = new ArrayList<>();
        collectSlotsDFS(root, slots);
        return slots;
    }

    private static void collectSlotsDFS(ExpressionNode node, List<GDBFactory.MemorySlot> slots) {
        // Basic, unknown and pointer nodes are treated as leaves and are not descended into. Every
        // other type recurses into a snapshot of its children.
        if (node.fBasicType == IExpressions.IExpressionDMData.BasicType.basic
                || node.fBasicType == IExpressions.IExpressionDMData.BasicType.unknown
                || node.fBasicType == IExpressions.IExpressionDMData.BasicType.pointer) {
            // A dwarfEncoding of 0 or a blank address or size excludes the node from the memory
            // read.
            if (node.dwarfEncoding != 0 && !node.address.isEmpty() && !node.size.isEmpty()) {
                try {
                    // The first two characters, a 0x prefix, are dropped before parsing as hex. A
                    // malformed address or size makes the catch below silently skip this node.
                    long addr = Long.parseLong(node.address.substring(2), 16);
                    int sz = Integer.parseInt(node.size);
                    if (GDBFactory.isMemorySizeSupported(node, sz)) {
                        slots.add(new GDBFactory.MemorySlot(addr, sz, node));
                    }
                } catch (NumberFormatException ignored) { }
            }
        } else {
            for (ExpressionNode child : new ArrayList<>(node.children)) {
                collectSlotsDFS(child, slots);
            }
        }
    }

    /**
     * Read memory bytes from slots, group contiguous slots, and update node values.
     */
    private static void readMemoryAndUpdate(List<GDBFactory.MemorySlot> slots,
            IMICommandControl fCommandControl, IntConsumer onProgress, Runnable onComplete,
            LiveTypeIndex index) {
        // The slots are sorted so that nodes sharing an address fall next to each other in
        // addrMap's insertion order.
        slots.sort(Comparator.comparingLong(s -> s.addr));

        // Deduplicate by address with max size
        Map<Long, List<ExpressionNode>> addrMap = new LinkedHashMap<>();
        for (GDBFactory.MemorySlot slot : slots) {
            addrMap.computeIfAbsent(slot.addr, k -> new ArrayList<>()).add(slot.node);
        }
        List<GDBFactory.MemorySlot> uniqueSlots = new ArrayList<>();
        for (Map.Entry<Long, List<ExpressionNode>> e : addrMap.entrySet()) {
            // The read size for an address is the largest size among its nodes, but never below 4.
            // So nodes of sizes 1 and 2 at one address still read 4 bytes.
            int s = 4;
            for (ExpressionNode n : e.getValue()) {
                String sz = n.size;
                if (sz != null && !sz.isEmpty()) {
                    try { s = Math.max(s, Integer.parseInt(sz)); } catch (NumberFormatException ex) {
                    System.out.println("ERROR: invalid size '" + sz + "' for " + n.name);}
                }
            }
            uniqueSlots.add(new GDBFactory.MemorySlot(e.getKey(), s, e.getValue().get(0)));
        }

        uniqueSlots.sort(Comparator.comparingLong(s -> s.addr));

        List<List<GDBFactory.MemorySlot>> blocks = new ArrayList<>();
        List<GDBFactory.MemorySlot> currentBlock = new ArrayList<>();
        // slots is non-empty here because exportHierarchy returns early when collectLeafSlots
        // finds nothing.
        currentBlock.add(uniqueSlots.get(0));

        for (int i = 1; i < uniqueSlots.size(); i++) {
            GDBFactory.MemorySlot prev = uniqueSlots.get(i - 1);
            GDBFactory.MemorySlot curr = uniqueSlots.get(i);
            // A slot joins the current block only if it starts exactly where the previous one
            // ends. Slots at 0x1000 size 4, 0x1004 size 4 and 0x100C size 4 give two blocks, read
            // as 8 bytes and 4 bytes.
            if (curr.addr == prev.addr + prev.size) {
                currentBlock.add(curr);
            } else {
                flushBlock(currentBlock, blocks);
                currentBlock = new ArrayList<>();
                currentBlock.add(curr);
            }
        }
        flushBlock(currentBlock, blocks);

        if (blocks.isEmpty()) {
            onComplete.run();
            return;
        }

        // A one-element array lets the anonymous monitors below increment a counter that the
        // enclosing method captures.
        int[] completed = { 0 };
        int total = blocks.size();
        // onComplete runs once the done count reaches the number of blocks. Each block's success
        // or failure handler calls crq.done() exactly once.
        CountingRequestMonitor crq = new CountingRequestMonitor(
                ImmediateExecutor.getInstance(),
                new ImmediateRequestMonitor() {
                    @Override
                    protected void handleCompleted() {
                        onComplete.run();
                    }
                });
        crq.setDoneCount(total);

        for (List<GDBFactory.MemorySlot> block : blocks) {
            long headAddr = block.get(0).addr;
            long tailAddr = block.get(block.size() - 1).addr + block.get(block.size() - 1).size;
            // The block length runs from the first slot's address to the end of the last slot, and
            // is cast to int for the MI command.
            int totalBytes = (int) (tailAddr - headAddr);

            // One read-memory-bytes command is queued per block, starting at the block's head
            // address with offset 0.
            fCommandControl.queueCommand(
                    new MIDataReadMemoryBytes(fCommandControl.getContext(),
                            "0x" + Long.toHexString(headAddr), 0, totalBytes),
                    new DataRequestMonitor<MIDataReadMemoryBytesInfo>(
                            ImmediateExecutor.getInstance(), crq) {
                        @Override
                        protected void handleSuccess() {
                            MIDataReadMemoryBytesInfo info = getData();
                            MemoryByte[] blockData = info.getMIMemoryBlock();
                            for (GDBFactory.MemorySlot slot : block) {
                                // off is this slot's byte position inside the block buffer. For
                                // the 0x1000 block, the slot at 0x1004 starts at offset 4.
                                int off = (int) (slot.addr - headAddr);
                                // Each node at this address is formatted from the shared bytes
                                // with its own size, which falls back to 4 when it is blank or
                                // invalid.
                                for (ExpressionNode n : addrMap.get(slot.addr)) {
                                    int sz = 4;
                                    String sizeStr = n.size;
                                    if (sizeStr != null && !sizeStr.isEmpty()) {
                                        try {
                                            sz = Integer.parseInt(sizeStr);
                                        } catch (NumberFormatException ex) {
                    System.out.println("ERROR: invalid size '" + n.size + "' for " + n.name);}
                                    }

                                    // Nodes flagged bitUnresolved, and nodes for which the
                                    // formatter returns null, keep their previous value.
                                    if (n.bitUnresolved) continue;

                                    String val = ValueFormatEngine.format(n, blockData, off, sz, index);
                                    if (val != null) {
                                        n.setValue(val);
                                    }
                                }
                            }
                            completed[0]++;
                            if (onProgress != null) {
                                // Progress is the share of finished blocks in integer percent. It
                                // is reported for both successful and failed blocks so it still
                                // reaches 100.
                                onProgress.accept(completed[0] * 100 / total);
                            }
                            crq.done();
                        }

                        @Override
                        protected void handleFailure() {
                            // A failed block leaves its nodes' values untouched but still counts
                            // as finished.
                            completed[0]++;
                            if (onProgress != null) {
                                onProgress.accept(completed[0] * 100 / total);
                            }
                            crq.done();
                        }
                    });
        }
    }

    /**
     * Empty blocks are never added, so every block has at least one slot for the head and tail
     * address calculation.
     */
    private static void flushBlock(List<GDBFactory.MemorySlot> currentBlock,
            List<List<GDBFactory.MemorySlot>> blocks) {
        if (!currentBlock.isEmpty()) {
            blocks.add(currentBlock);
        }
    }
}
