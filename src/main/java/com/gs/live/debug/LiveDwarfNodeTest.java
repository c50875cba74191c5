/*
 * Loads the debug type index of an ELF file, wraps it in a LiveDwarfVariableProvider, and prints
 * the expression node trees and global-variable answers the provider gives for a fixed set of
 * names and expressions. main runs the steps in order: it builds the index and returns early if
 * that fails, prints the section ranges and clamp results, then runs tree dumps, isGlobalVariable
 * probes and checks. The checks compare node addresses, sizes, child counts and bit-field
 * positions against hard-coded expected values. The check helpers share two conventions: addresses
 * are "0x"-prefixed hex strings read by parseAddr, and sizes are decimal strings read by
 * parseIntSafe. A failed check only prints FAIL text and does not stop the run.
 */
package com.gs.live.debug;

import com.gs.live.view.expression.ExpressionNode;

import java.util.List;

import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.embedcdt.debug.gdbjtag.core.live.LiveSectionMemoryRange;
import org.eclipse.embedcdt.debug.gdbjtag.core.live.LiveTypeIndex;

/**
 * LiveDwarfVariableProvider 节点树构建测试。
 *
 * <p>打印并校验 ExpressionNode 节点树的各字段:</p>
 * <ul>
 *   <li>name: 显示名 ("bit" / "TIMERCONTROL" / "ONE_SHOT_COUNT")</li>
 *   <li>type: 类型名</li>
 *   <li>address: 绝对字节地址</li>
 *   <li>size / bitOffset / bitSize: 大小与位域偏移信息</li>
 *   <li>childNum: 子节点数</li>
 *   <li>fBasicType: 基本类型</li>
 *   <li>fullExpression: 完整表达式</li>
 * </ul>
 */
public class LiveDwarfNodeTest {

    /**
     * The index is built once and shared by the provider and every probe below, so the output of
     * all later steps depends on this single ELF.
     */
    public static void main(String[] args) {
        // 默认 ELF 路径, 可通过第一个参数覆盖
        String elfPath = "C:\\GS32_Studio\\Debug\\v1.2.4\\ws\\workspace\\gs32f0039_cpp\\Flash_ILM\\gs32f0039_cpp.elf";
        if (args.length > 0) {
            elfPath = args[0];
        }

        // The two timestamps bracket only LiveTypeIndex.fromElf, so the printed milliseconds cover
        // indexing and not provider construction or the tests.
        long t0 = System.currentTimeMillis();
        LiveTypeIndex index;
        try {
            index = LiveTypeIndex.fromElf(elfPath);
        } catch (Exception e) {
            System.err.println("FAILED: " + e.getMessage());
            e.printStackTrace();
            return;
        }
        long t1 = System.currentTimeMillis();
        System.out.printf("Indexed %d structs, %d types in %d ms%n",
                index.getStructCount(), index.getTypeCount(), t1 - t0);

        // 打印 alloc section 范围
        testSectionRanges(elfPath);

        // This one provider instance serves every test below, so any state it keeps between calls
        // is shared across them.
        LiveDwarfVariableProvider provider = new LiveDwarfVariableProvider(index);

        // 节点树构建测试
        testBuildNode(provider, "((CpuTimer0Regs).TIMERCONTROL).bit", 8);
        testBuildNode(provider, "(CpuTimer0Regs).TIMERCONTROL", 10);
        testBuildNode(provider, "CpuTimer0Regs", 10);

        // 全局变量识别测试
        System.out.println("=== isGlobalVariable(位域叶子) ===");
        // Both the container path and one bit-field member path are probed, so the output shows
        // whether member paths through a bit container are recognised; these results are printed,
        // not compared.
        System.out.printf("  ((CpuTimer0Regs).TIMERCONTROL).bit -> %s%n",
                provider.isGlobalVariable("((CpuTimer0Regs).TIMERCONTROL).bit"));
        System.out.printf("  ((CpuTimer0Regs).TIMERCONTROL).bit.ONE_SHOT_COUNT -> %s%n",
                provider.isGlobalVariable("((CpuTimer0Regs).TIMERCONTROL).bit.ONE_SHOT_COUNT"));
        System.out.println();

        // 位域叶子节点直接构建测试
        testBuildNode(provider, "((CpuTimer0Regs).TIMERCONTROL).bit.ONE_SHOT_COUNT", 2);
        testBuildNode(provider, "((CpuTimer0Regs).TIMERCONTROL).bit.TIMERPRE", 2);

        // 标量全局变量
        System.out.println("=== 标量全局变量 ===");
        // Each scalar is probed with both calls; a null node prints "null" in place of type and
        // address, so a name absent from this ELF does not stop the loop.
        final String[] scalars = {"g_scalarInt", "g_scalarFloat", "g_scalarU32", "dspTicks"};
        for (String s : scalars) {
            boolean g = provider.isGlobalVariable(s);
            ExpressionNode sn = provider.buildVariableNode(s);
            System.out.printf("  %-14s isGlobal=%s build=%s%n",
                    s, g, sn != null ? ("type=" + sn.type + " addr=" + sn.address) : "null");
        }
        System.out.println();

        // 结构/数组测试
        // 3 行 × 4 列
        testValidateMultiDim(provider, "g_arr2d_int", 3, 48, 4);
        // 2 层 × 3 行 × 4 列
        testValidateMultiDim(provider, "g_arr3d_u32", 2, 96, 3);

        // crossWordBits: 叶子节点需满足 (bitOffset + bitSize) <= 32
        // 期望值: {字节偏移, bitOffset, bitSize}
        testValidateBitfield(provider, "g_crossWordBits", new int[][]{
                {0, 0,  16},
                {0, 16, 16},
                {4, 0,  8},
                {4, 8,  8},
                {4, 16, 16},
        });
        // threeWordBits
        testValidateBitfield(provider, "g_threeWordBits", new int[][]{
                {0, 0,  5},
                {0, 5,  7},
                {0, 12, 20},
                {4, 0,  32},
                {8, 0,  8},
                {8, 8,  8},
        });
        // A pass needs 2 child nodes and a root size equal to 2 times the size of the first child.
        testValidateArray(provider, "g_gpioMap", 2);

        // ===== 柔性数组 (flexible array) 单元素访问验证 =====
        // 越界下标应不被识别为全局变量
        System.out.println("=== isGlobalVariable(flexible array 下标) ===");
        System.out.printf("  g_gpioMap[0] -> %s (期望 true)%n",
                provider.isGlobalVariable("g_gpioMap[0]"));
        System.out.printf("  g_gpioMap[2] -> %s (期望 false, 越界) %n",
                provider.isGlobalVariable("g_gpioMap[2]"));
        // g_gpioMap[0] 的节点地址应与 g_gpioMap 根地址相同
        ExpressionNode flexRoot = provider.buildVariableNode("g_gpioMap");
        // The addresses are compared as strings, so both nodes must format the same address
        // identically to pass; a null node for either one counts as FAIL.
        ExpressionNode flexElem = provider.buildVariableNode("g_gpioMap[0]");
        boolean addrOk = flexRoot != null && flexElem != null
                && flexRoot.address.equals(flexElem.address);
        System.out.printf("  buildVariableNode(g_gpioMap[0]) -> type=%s addr=%s rootAddr=%s %s%n",
                flexElem != null ? flexElem.type : "null",
                flexElem != null ? flexElem.address : "null",
                flexRoot != null ? flexRoot.address : "null",
                addrOk ? "PASS" : "FAIL");
        System.out.println();

        // ===== 三维数组逐维地址偏移验证 =====
        // g_arr3d_u32[2][3][4], 每元素 4 字节
        // (g_arr3d_u32)[1][2] 地址 = root + (1*12 + 2*4)*4 = root + 80
        System.out.println("=== 复合表达式地址偏移验证 ===");
        ExpressionNode arrRoot = provider.buildVariableNode("g_arr3d_u32");
        ExpressionNode arrElem = provider.buildVariableNode("(g_arr3d_u32)[1][2]");
        // If either node is missing, this check prints nothing, not a FAIL line.
        if (arrRoot != null && arrElem != null) {
            // substring(2) assumes the "0x" prefix that parseAddr tests for; here a non-hex
            // address throws NumberFormatException instead of giving -1.
            long rAddr = Long.parseLong(arrRoot.address.substring(2), 16);
            long eAddr = Long.parseLong(arrElem.address.substring(2), 16);
            long expect = rAddr + 80L;
            System.out.printf("  (g_arr3d_u32)[1][2]: addr=0x%X root=0x%X 期望=0x%X %s%n",
                    eAddr, rAddr, expect, (eAddr == expect) ? "PASS" : "FAIL");
        }
        System.out.println();

        // ===== 带数组下标的复合表达式 — 全局变量识别测试 =====
        System.out.println("=== isGlobalVariable(数组下标表达式) ===");
        // Valid paths are mixed with out-of-range subscripts (3 against a first dimension of 2, 99
        // against 3), an unknown root, and a subscript on a scalar; answers are printed for
        // inspection, not compared.
        final String[] probeExprs = {
                "g_arr3d_u32",                                 // 根数组
                "(g_arr3d_u32)[0]",                            // 逐维带括号
                "(g_arr3d_u32)[0][1]",                         //逐维带括号
                "g_arr3d_u32[0][1]",                           //逐维不带括号
                "(g_arr3d_u32)[3]",                            // 一维越界
                "(g_arr3d_u32)[0][99]",                        // 二维越界
                "(NONEXIST)[0]",                               // 无效根
                "(dspTicks)[0]",                               // 对标量取下标
        };
        for (String e : probeExprs) {
            System.out.printf("  %-30s -> %s%n", e, provider.isGlobalVariable(e));
        }
        System.out.println();

        System.out.println("=== isGlobalVariable(-> 箭头表达式) ===");
        // Covers the plain pointer, arrow access with and without parentheses, and a dereference;
        // testCppFeatures prints the same four expressions again.
        final String[] arrowExprs = {
                "g_cppPtPtr",
                "g_cppPtPtr->fieldA",
                "(g_cppPtPtr)->fieldA",
                "*g_cppPtPtr",
        };
        for (String e : arrowExprs) {
            System.out.printf("  %-22s -> %s%n", e, provider.isGlobalVariable(e));
        }
        System.out.println();

        // C++ 特性
        testCppFeatures(provider);

        System.out.println("=== Done ===");
    }

    /**
     * Only the g_cppPt bit-field layout is checked against expected values; the other sections
     * just print node data and allow a null node.
     */
    private static void testCppFeatures(LiveDwarfVariableProvider provider) {
        System.out.println("=== testCppFeatures ===");

        // g_cppPt 成员的字节偏移与位域信息
        testValidateBitfield(provider, "g_cppPt", new int[][]{
            {0, 0, 0},
            {4, 0, 0},
            {8, 0, 4},
            {8, 4, 4},
        });

        System.out.println("--- 继承 g_derivedDev ---");
        ExpressionNode der = provider.buildVariableNode("g_derivedDev");
        if (der != null) {
            System.out.printf("  childNum=%d  type=%s%n", der.childNum, der.type);
            // Here the off= column prints each child's address string as it is, not an offset from
            // the root as testValidateBitfield computes.
            for (ExpressionNode c : der.children) {
                System.out.printf("    %-14s off=%s bits=%d/%d%n",
                        c.name, c.address, c.bitOffset, c.bitSize);
            }
        } else System.out.println("  NOT FOUND");

        System.out.println("--- 函数指针 g_intCallback ---");
        ExpressionNode fptr = provider.buildVariableNode("g_intCallback");
        // Each field is guarded separately, so a missing variable prints "null" and dashes instead
        // of throwing.
        System.out.printf("  type=%s size=%s addr=%s%n",
                fptr != null ? fptr.type : "null",
                fptr != null ? fptr.size : "-",
                fptr != null ? fptr.address : "-");

        System.out.println("--- 128 位 g_bigInt ---");
        ExpressionNode big = provider.buildVariableNode("g_bigInt");
        System.out.printf("  type=%s size=%s%n",
                big != null ? big.type : "null",
                big != null ? big.size : "-");

        System.out.println("--- 匿名 union g_anonMix ---");
        ExpressionNode anon = provider.buildVariableNode("g_anonMix");
        if (anon != null) {
            System.out.printf("  childNum=%d type=%s%n", anon.childNum, anon.type);
            for (ExpressionNode c : anon.children) {
                System.out.printf("    %-12s off=%s bits=%d/%d%n",
                        c.name, c.address, c.bitOffset, c.bitSize);
            }
        } else System.out.println("  NOT FOUND");

        System.out.println("--- 指针成员 g_ptrChain ---");
        ExpressionNode chain = provider.buildVariableNode("g_ptrChain");
        if (chain != null) {
            // Only the direct children are listed, each with its type and address; deeper levels
            // of pointer members are not printed.
            for (ExpressionNode c : chain.children) {
                System.out.printf("    %-12s type=%-20s addr=%s%n",
                        c.name, c.type, c.address);
            }
        } else System.out.println("  NOT FOUND");

        System.out.println("--- 指针 -> 表达式 ---");
        final String[] arrow = {
            "g_cppPtPtr",
            "g_cppPtPtr->fieldA",
            "(g_cppPtPtr)->fieldA",
            "*g_cppPtPtr",
        };
        for (String e : arrow) {
            System.out.printf("  %-22s isGlobal=%s%n", e, provider.isGlobalVariable(e));
        }
        System.out.println();
    }

    /**
     * 验证 struct 叶子节点的 bitOffset/bitSize 是否按期望值生成。
     */
    private static void testValidateBitfield(LiveDwarfVariableProvider provider,
                                              String varName, int[][] expected) {
        System.out.println("=== validateBitfield('" + varName + "') ===");
        ExpressionNode root = provider.buildVariableNode(varName);
        if (root == null) {
            System.out.println("  FAIL: NOT FOUND");
            System.out.println();
            return;
        }
        long base = parseAddr(root.address);
        boolean pass = true;
        for (int i = 0; i < root.children.size() && i < expected.length; i++) {
            ExpressionNode c = root.children.get(i);
            long off = parseAddr(c.address) - base;
            int[] exp = expected[i];
            boolean ok = (off == exp[0]) && (c.bitOffset == exp[1]) && (c.bitSize == exp[2]);
            if (!ok) pass = false;
            System.out.printf("  %-10s off=%-3d bitoff=%-3d bits=%-3d addr=%-12s %s%n",
                    c.name, off, c.bitOffset, c.bitSize, c.address,
                    ok ? "PASS" : "FAIL expect off=" + exp[0] + " bitoff=" + exp[1]
                            + " bits=" + exp[2]);
        }
        // pass turns false on the first mismatch and stays false, so one bad row makes the summary
        // FAIL even though the other rows print PASS.
        System.out.println(pass ? "  ALL PASS" : "  FAIL");
        System.out.println();
    }

    /**
     * 验证多维数组的两层结构: array[N] → element(array[M]) → leaf(元素)。
     */
    private static void testValidateMultiDim(LiveDwarfVariableProvider provider,
                                              String varName, int expectedChildNum,
                                              int expectedSize, int expectedSubCount) {
        System.out.println("=== validateMultiDim('" + varName + "') ===");
        ExpressionNode root = provider.buildVariableNode(varName);
        if (root == null) {
            System.out.println("  FAIL: NOT FOUND in this ELF");
            System.out.println();
            return;
        }
        boolean pass = true;

        // 根: childNum
        if (root.childNum != expectedChildNum) {
            System.out.printf("  FAIL: childNum=%d expected=%d%n",
                    root.childNum, expectedChildNum);
            pass = false;
        }
        // 根: 类型
        if (root.fBasicType != IExpressions.IExpressionDMData.BasicType.array) {
            System.out.printf("  FAIL: fBasicType=%s expected=array%n", root.fBasicType);
            pass = false;
        }
        // 根: 总大小
        int parsedSize;
        try {
            parsedSize = Integer.parseInt(root.size);
        } catch (NumberFormatException e) {
            System.out.printf("  FAIL: invalid size='%s'%n", root.size);
            // An unparsable size is treated as 0, so the size comparison below also fails and two
            // FAIL lines are printed.
            parsedSize = 0;
            pass = false;
        }
        if (parsedSize != expectedSize) {
            System.out.printf("  FAIL: size=%d expected=%d%n",
                    parsedSize, expectedSize);
            pass = false;
        }

        // 根信息
        System.out.printf("  root: type=%-20s childNum=%d size=%d address=%s%n",
                root.type, root.childNum, parsedSize, root.address);

        // 子节点信息
        int subShow = Math.min(root.children.size(), 4); // 最多显示 4 个子节点
        for (int i = 0; i < subShow; i++) {
            ExpressionNode sub = root.children.get(i);
            System.out.printf("  [%d] type=%-20s childNum=%d size=%-4s address=%s%n",
                    i, sub.type, sub.childNum, sub.size, sub.address);
            // 子节点的 childNum 应等于 expectedSubCount
            if (sub.childNum != expectedSubCount) {
                System.out.printf("    FAIL: sub[%d].childNum=%d expected=%d%n",
                        i, sub.childNum, expectedSubCount);
                pass = false;
            }
        }
        if (root.children.size() > subShow) {
            System.out.printf("  ... %d more sub-arrays%n", root.children.size() - subShow);
        }

        // 验证步幅: 每个子数组之间的地址差 = 子数组大小
        if (root.children.size() >= 2) {
            long addr0 = parseAddr(root.children.get(0).address);
            long addr1 = parseAddr(root.children.get(1).address);
            int subSize0 = parseIntSafe(root.children.get(0).size);
            // The stride check is skipped without any message when either address gives -1 from
            // parseAddr or the first size parses to 0.
            if (addr0 >= 0 && addr1 >= 0 && subSize0 > 0) {
                long diff = addr1 - addr0;
                if (diff != subSize0) {
                    System.out.printf("  FAIL: sub[1].addr - sub[0].addr = 0x%X, expected 0x%X (%d)%n",
                            diff, subSize0, subSize0);
                    pass = false;
                }
            }
        }
        System.out.println(pass ? "  PASS" : "  FAIL");
        System.out.println();
    }

    /**
     * Only a lowercase "0x" prefix is accepted; null, any other prefix or non-hex digits give -1,
     * which the callers treat as no valid address.
     */
    private static long parseAddr(String hex) {
        if (hex != null && hex.startsWith("0x")) {
            try { return Long.parseLong(hex.substring(2), 16); }
            catch (NumberFormatException e) { return -1; }
        }
        return -1;
    }

    /**
     * Returns 0 for null, empty or non-numeric input, so a bad size reads as 0 instead of
     * throwing.
     */
    private static int parseIntSafe(String s) {
        if (s == null || s.isEmpty()) return 0;
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return 0; }
    }

    /**
     * 验证数组根节点的下标子节点数, 以及 size 是否 = N*elemSize。
     */
    private static void testValidateArray(LiveDwarfVariableProvider provider,
                                          String varName, int expectedCount) {
        ExpressionNode root = provider.buildVariableNode(varName);
        System.out.println("=== validateArray('" + varName + "') ===");
        if (root == null) {
            System.out.println("  FAIL: NOT FOUND in this ELF");
            return;
        }
        // 元素大小从子节点推断
        int elemSize = root.children.isEmpty() ? 4 : parseIntSafe(root.children.get(0).size);
        System.out.printf("  root: type=%s childNum=%d size=%d elemSize=%d%n",
                root.type, root.childNum, parseIntSafe(root.size), elemSize);
        boolean pass = true;
        if (root.childNum != expectedCount) {
            System.out.printf("  FAIL: childNum=%d expected=%d%n", root.childNum, expectedCount);
            pass = false;
        }
        int expectedSize = expectedCount * elemSize;
        if (parseIntSafe(root.size) != expectedSize) {
            System.out.printf("  FAIL: size=%s expected=%d%n", root.size, expectedSize);
            pass = false;
        }
        if (pass) System.out.println("  PASS");
        System.out.println();
    }

    @SuppressWarnings("unused")
    private static void testMatch(LiveDwarfVariableProvider provider, String partial) {
        System.out.println("--- matchVariables('" + partial + "') ---");
        List<String> list = provider.matchVariables(partial);
        if (!list.isEmpty()) {
            for (String s : list) System.out.println("  " + s);
        } else {
            System.out.println("  (none)");
        }
        System.out.println();
    }

    private static void testBuildNode(LiveDwarfVariableProvider provider, String varName, int maxShow) {
        System.out.println("=== buildVariableNode('" + varName + "') ===");
        ExpressionNode root = provider.buildVariableNode(varName);
        if (root == null) {
            System.out.println("  NOT FOUND");
        } else {
            printTree(root, 0, maxShow);
        }
        System.out.println();
    }

    @SuppressWarnings("unused")
    private static void testDwarfEncoding(LiveDwarfVariableProvider provider, String varName, int maxShow) {
        System.out.println("=== dwarfEncoding('" + varName + "') ===");
        ExpressionNode root = provider.buildVariableNode(varName);
        if (root == null) { System.out.println("  NOT FOUND"); return; }
        System.out.printf("  root: dwarfEncoding=%d type=%s childNum=%d%n",
                root.dwarfEncoding, root.type, root.childNum);
        int show = Math.min(root.children.size(), maxShow);
        for (int i = 0; i < show; i++) {
            ExpressionNode e = root.children.get(i);
            System.out.printf("  [%d] name=%-12s dwarfEncoding=%d type=%-20s size=%s addr=%s%n",
                    i, e.name, e.dwarfEncoding, e.type, e.size, e.address);
        }
        if (root.children.size() > maxShow)
            System.out.printf("  ... %d more elements%n", root.children.size() - maxShow);
        System.out.println();
    }

    /** 打印 alloc section 范围和 clamp 效果。 */
    private static void testSectionRanges(String elfPath) {
        System.out.println("=== ELF Alloc Section Ranges ===");
        List<long[]> ranges = LiveSectionMemoryRange.load(elfPath);
        if (!ranges.isEmpty()) {
            System.out.printf("  %d alloc section ranges:%n", ranges.size());
            for (int i = 0; i < ranges.size(); i++) {
                long[] r = ranges.get(i);
                System.out.printf("  [%d] 0x%08X - 0x%08X (size=%d)%n",
                        i, r[0], r[1], r[1] - r[0]);
            }
        } else {
            System.out.println("  (no alloc sections found)");
        }
        System.out.println();

        // Clamp 测试: {起始地址, 大小}
        System.out.println("=== Clamp Tests ===");
        final long[][] testCases = {
                {0x107FFEC0, 1344},
                {0x08000000, 256},
                {0x20000000, 1024},
                {0x40000000, 512},
        };
        for (long[] tc : testCases) {
            long addr = tc[0];
            int size = (int) tc[1];
            boolean inSection = LiveSectionMemoryRange.hasSectionAt(addr, ranges);
            long clamped = LiveSectionMemoryRange.clampStart(addr, size, ranges);
            // clampSize is skipped only when the address is in no section and clampStart left it
            // unchanged; in that case the original size is printed with the skip tag, so a
            // 512-byte case outside every range stays 512.
            boolean skipClamp = !inSection && clamped == addr;
            int clampedSize = skipClamp ? size : LiveSectionMemoryRange.clampSize(clamped, size, ranges);
            // The arrow and new start are shown only when clampStart moved the address.
            String moved = (clamped != addr) ? " -> 0x" + Long.toHexString(clamped).toUpperCase() : "";
            String skip = skipClamp ? " [skip: no segment]" : "";
            System.out.printf("  clamp(0x%08X, %d)%s -> size=%d%s%n", addr, size, moved, clampedSize, skip);
        }
        System.out.println();
    }

    /**
     * Depth-first print with one tab per level; each node shows at most maxShow children, then a
     * count of the hidden ones, and the recursion depth equals the tree depth.
     */
    private static void printTree(ExpressionNode node, int depth, int maxShow) {
        String indent = "\t".repeat(depth);
        String bitInfo = node.bitSize > 0
                ? String.format(" bit[%d:+%d]", node.bitOffset, node.bitSize) : "";
        System.out.printf("%s%-30s type=%-20s size=%-4s addr=%-12s childNum=%d basic=%s%s fullExpression=%s%n",
                indent, node.name, node.type, node.size, node.address,
                node.childNum, node.fBasicType, bitInfo, node.fullExpression);
        int show = Math.min(node.children.size(), maxShow);
        for (int i = 0; i < show; i++) {
            printTree(node.children.get(i), depth + 1, maxShow);
        }
        if (node.children.size() > show)
            System.out.printf("%s... %d more children%n", indent + "\t", node.children.size() - show);
    }
}
