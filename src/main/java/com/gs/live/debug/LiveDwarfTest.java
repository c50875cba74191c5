/*
 * Loads DWARF type information from an ELF file into a LiveTypeIndex and prints it to the console
 * as indented trees, to compare with the ExpressionNode tree that LiveDwarfVariableProvider builds
 * for the same variable. main builds the index once and passes it to every printer;
 * printStructAsTree chooses a struct or an array layout, and the struct printer calls itself for
 * nested non-empty structs. Type names and sizes come from typeNameOf and fieldSizeOf, which walk
 * pointer and array chains down to a struct or a base type resolved through the index. Each
 * printed member carries an absolute address and a C-style access expression built from its
 * parent's expression.
 */
package com.gs.live.debug;

import com.gs.live.view.expression.ExpressionNode;

import java.util.ArrayList;

import org.eclipse.cdt.utils.debug.DebugArrayType;
import org.eclipse.cdt.utils.debug.DebugBaseType;
import org.eclipse.cdt.utils.debug.DebugEnumField;
import org.eclipse.cdt.utils.debug.DebugEnumType;
import org.eclipse.cdt.utils.debug.DebugField;
import org.eclipse.cdt.utils.debug.DebugPointerType;
import org.eclipse.cdt.utils.debug.DebugStructType;
import org.eclipse.cdt.utils.debug.DebugType;
import org.eclipse.embedcdt.debug.gdbjtag.core.live.LiveTypeIndex;

/**
 * Console test program — dump DWARF types in a tree layout alongside the
 * node tree that LiveDwarfVariableProvider.buildVariableNode() produces.
 *
 * Usage:
 *   java -cp ... com.gs.live.debug.LiveDwarfTest path/to/elf
 */
public class LiveDwarfTest {

    public static void main(String[] args) {
        // Default ELF location; the first command-line argument, when present, replaces it.
        String elfPath = "C:\\GS32_Studio\\Debug\\v1.2.4\\ws\\workspace\\gs32f0039_cpp\\Flash_ILM\\gs32f0039_cpp.elf";

        if (args.length > 0) {
            elfPath = args[0];
        }

        long t0 = System.currentTimeMillis();
        LiveTypeIndex index;
        // Any exception while indexing ends the run after printing the message and stack trace,
        // since every later step needs the index.
        try {
            index = LiveTypeIndex.fromElf(elfPath);
        } catch (Exception e) {
            System.err.println("FAILED: " + e.getMessage());
            e.printStackTrace();
            return;
        }
        // The elapsed time covers only the fromElf call, not the printing that follows.
        long t1 = System.currentTimeMillis();
        System.out.printf("Indexed %d structs, %d types in %d ms%n%n",
            index.getStructCount(), index.getTypeCount(), (t1 - t0));

        // ---- 0. Expression tree test (LiveDwarfVariableProvider) ----
        LiveDwarfVariableProvider provider = new LiveDwarfVariableProvider(index);
        System.out.println("=== matchVariables('EPwm') ===");
        for (String m : provider.matchVariables("EPw")) {
            System.out.println("  " + m);
        }
        System.out.println();
        System.out.println("isGlobalVariable('EPwm1Regs') = " + provider.isGlobalVariable("EPwm1Regs"));
        System.out.println("isGlobalVariable('NONEXIST')  = " + provider.isGlobalVariable("NONEXIST"));
        System.out.println();
        // A null root means the name did not resolve, so no tree is printed.
        ExpressionNode root = provider.buildVariableNode("EPwm1Regs");
        if (root != null) {
            // The limit of 10 applies at every depth, not only at the root.
            printNodeTree(root, 0, 10); // limit to 10 children per level
        }
        System.out.println();

        // ---- 1. Volatile struct regs ----
        printStructAsTree(index, "CpuTimer0Regs");

        // ---- 2. Arrays ----
        printStructAsTree(index, "g_sensor");
        printStructAsTree(index, "g_frame");

        // ---- 3. Inheritance ----
        printStructAsTree(index, "g_dev_cfg");
        printStructAsTree(index, "g_adv_cfg");

        // ---- 4. Ring buffer ----
        printStructAsTree(index, "g_ring_buf");

        // ---- 5. Big buffer ----
        printStructAsTree(index, "g_bigBuf");

        // ---- 6. Sample array ----
        printStructAsTree(index, "g_samples");

        // ---- 7. Expanded struct ----
        printStructAsTree(index, "EPwm1Regs");
    }

    // ===== Tree printing: recursive =====

    /** Dump an ExpressionNode tree, showing at most maxShow children per level. */
    private static void printNodeTree(ExpressionNode node, int depth, int maxShow) {
        String indent = "\t".repeat(depth);
        System.out.printf("%s%-25s %-20s %-6s addr=%-10s childNum=%d basicType=%s%n",
            indent, node.name, node.type, node.size, node.address, node.childNum, node.fBasicType);

        // Children beyond maxShow are not visited; a single "... N more" line stands in for them,
        // e.g. 25 children with maxShow 10 prints 10 subtrees and "... 15 more".
        int show = Math.min(node.children.size(), maxShow);
        for (int i = 0; i < show; i++) {
            printNodeTree(node.children.get(i), depth + 1, maxShow);
        }
        if (node.children.size() > show) {
            System.out.printf("%s... %d more%n", indent + "\t", node.children.size() - show);
        }
    }

    /** Main entry: look up by variable name, detect type, dispatch. */
    private static void printStructAsTree(LiveTypeIndex index, String varName) {
        // Both lookups run, but a struct result wins, so the array layout is used only when no
        // struct is found.
        DebugStructType st = index.getVariableStruct(varName);
        DebugArrayType at = index.getVariableArray(varName);
        if (st != null) {
            long addr = index.getVariableAddress(varName);
            printStructAsTreeDepth(index, st, addr, varName, varName, st.getName(), 0);
        } else if (at != null) {
            long addr = index.getVariableAddress(varName);
            printArrayTree(index, varName, at, addr, 20);
        } else {
            System.out.println("  NOT FOUND: " + varName);
        }
    }

    /** Recursive struct printer. depth=0 → top level, the root line is printed too.
     *  Nested non-empty structs are expanded directly.
     *  Member `expr` uses the syntax:
     *    normal field:  (parentExpr).fieldName
     *    inherited base: (*( BaseType *)&parentExpr) */
    private static void printStructAsTreeDepth(LiveTypeIndex index, DebugStructType st,
                                                 long baseAddr, String varName,
                                                 String expr, String displayType, int depth) {
        // Returning early for an empty struct also suppresses the depth-0 root line, so an empty
        // top-level struct prints nothing at all.
        if (st.getDebugFields().length == 0) return; // empty struct, skip printing

        int sz = st.getSize();
        String indent = "\t".repeat(depth);

        // Print root node itself (only at depth 0)
        if (depth == 0) {
            String kind = index.getTypeKind(displayType);
            System.out.printf("%-16s volatile %s %-30s {...}  %08X %d %s%n",
                varName, kind, displayType, baseAddr, sz, varName);
        }

        for (DebugField f : st.getDebugFields()) {
            // The offset is relative to the enclosing struct; baseAddr already includes all parent
            // offsets, so addr is absolute, e.g. parent at 0x40000010 plus offset 4 gives
            // 0x40000014.
            int off = LiveTypeIndex.fieldOffset(f);
            long addr = baseAddr + off;
            DebugType ft = LiveTypeIndex.fieldType(f);
            String ftName = typeNameOf(index, ft);
            int fieldSize = fieldSizeOf(index, ft);
            // Base classes are marked with an @inherit: prefix
            String rawName = f.getName();
            boolean inherited = rawName.startsWith("@inherit:");
            // For "@inherit:Base" under expression g_adv_cfg the expression becomes "(*( Base
            // *)&g_adv_cfg)", while a plain field "mode" becomes "(g_adv_cfg).mode".
            String displayName = inherited ? rawName.substring("@inherit:".length()) : rawName;
            String memberExpr;
            if (inherited) {
                // Base class: cast parent expr to base type, no `.name` suffix
                memberExpr = "(*( " + displayName + " *)&" + expr + ")";
            } else {
                memberExpr = "(" + expr + ")." + displayName;
            }

            if (ft instanceof DebugStructType && ((DebugStructType) ft).getDebugFields().length > 0) {
                // Non-empty nested struct (includes inherited base classes) → expand
                String kind = index.getTypeKind(ftName);
                System.out.printf("%s%-20s %s %-20s {...}  %08X %d %s%n",
                    indent + "\t", displayName, kind, ftName, addr, fieldSize, memberExpr);
                // The nested call gets an empty varName because only the depth-0 root line prints
                // it; memberExpr becomes the new parent expression, so access paths chain through
                // every level.
                printStructAsTreeDepth(index, (DebugStructType) ft, addr, "", memberExpr, ftName, depth + 1);
            } else if (ft instanceof DebugArrayType) {
                DebugArrayType at = (DebugArrayType) ft;
                DebugType elemType = at.getComponentType();
                int elemCount = at.getSize();
                int elemSize = fieldSizeOf(index, elemType);
                String elemName = typeNameOf(index, elemType);
                System.out.printf("%s%-20s %-20s {...}  %08X %d %s%n",
                    indent + "\t", displayName, ftName, addr, fieldSize, memberExpr);
                // Array fields inside structs always show at most 20 elements, independent of the
                // limit used elsewhere.
                int show = Math.min(elemCount, 20);
                for (int k = 0; k < show; k++) {
                    long elemAddr = addr + (long) k * elemSize;
                    // The @ column is the element's offset within the enclosing struct, off +
                    // k*elemSize; e.g. a field at offset 8 with 4-byte elements shows element 2 at
                    // @16.
                    System.out.printf("%s  [%-5d] %-20s 0     @%-4d %08X %d (%s)[%d]%n",
                        indent + "\t", k, elemName, off + k * elemSize, elemAddr, elemSize, memberExpr, k);
                }
                if (elemCount > show) {
                    System.out.printf("%s  ... %d more elements%n", indent + "\t", elemCount - show);
                }
            } else {
                // Primitive / pointer / enum (or empty struct shown as leaf)
                String cls = classifyType(ft);
                // Enum fields and empty structs land here too; classifyType gives "?" for an enum
                // and an empty string for a struct, so they print as "(?)" and "()".
                System.out.printf("%s%-20s %-20s (%s) 0     @%-4d %08X %d %s%n",
                    indent + "\t", displayName, ftName, cls, off, addr, fieldSize, memberExpr);
            }
        }
    }

    /**
     * Produces a C-style name: struct types by their own name, pointers as the pointee name plus "
     * *", arrays as element name plus dimensions, and everything else through the index's
     * preferred-name mapping.
     */
    private static String typeNameOf(LiveTypeIndex index, DebugType t) {
        if (t instanceof DebugStructType) {
            return ((DebugStructType) t).getName();
        } else if (t instanceof DebugPointerType) {
            DebugType inner = ((DebugPointerType) t).getComponentType();
            return typeNameOf(index, inner) + " *";
        } else if (t instanceof DebugArrayType) {
            // Build type name by walking the array chain, one [n] per dimension
            var dims = new ArrayList<Integer>();
            DebugType cur = t;
            // Dimensions are collected outermost first, so an array of 3 arrays of 4 int yields
            // "int[3][4]", matching C declaration order.
            while (cur instanceof DebugArrayType) {
                dims.add(((DebugArrayType) cur).getSize());
                cur = ((DebugArrayType) cur).getComponentType();
            }
            StringBuilder sb = new StringBuilder(typeNameOf(index, cur));
            for (int d : dims) {
                sb.append('[').append(d).append(']');
            }
            return sb.toString();
        }
        // Basic type (int, char, etc.) — apply preferred name mapping
        String full = t != null ? t.toString() : "?";
        return index.getPreferredName(full);
    }

    /**
     * Gives the label shown in parentheses on leaf lines; only base, pointer, array and struct
     * types are recognised.
     */
    private static String classifyType(DebugType t) {
        if (t instanceof DebugBaseType) return "basic";
        if (t instanceof DebugPointerType) return "pointer";
        if (t instanceof DebugArrayType) return "array";
        if (t instanceof DebugStructType) return "";
        return "?";
    }

    /**
     * Lays out a top-level array variable: a header with the total size, then up to maxShow
     * elements, each with its offset from the array start, absolute address and "(var)[i]"
     * expression.
     */
    private static void printArrayTree(LiveTypeIndex index, String varName,
                                          DebugArrayType at, long baseAddr, int maxShow) {
        DebugType elemType = at.getComponentType();
        int count = at.getSize();
        int elemSize = fieldSizeOf(index, elemType);
        String elemName = typeNameOf(index, elemType);
        System.out.printf("%-16s volatile %-30s {...}  %08X %d %s%n",
            varName, elemName + "[" + count + "]", baseAddr, elemSize * count, varName);
        int show = Math.min(count, maxShow);
        for (int i = 0; i < show; i++) {
            long addr = baseAddr + (long) i * elemSize;
            System.out.printf("\t[%-5d] %-20s 0     @%-4d %08X %d (%s)[%d]%n",
                i, elemName, i * elemSize, addr, elemSize, varName, i);
        }
        if (count > show) {
            System.out.printf("\t... %d more elements%n", count - show);
        }
    }

    /**
     * Returns a byte size by type category; arrays multiply recursively and base types are looked
     * up in the index by their display name.
     */
    private static int fieldSizeOf(LiveTypeIndex index, DebugType t) {
        if (t instanceof DebugStructType) {
            return ((DebugStructType) t).getSize();
        } else if (t instanceof DebugPointerType) {
            // Pointers are counted as 4 bytes regardless of the pointee type.
            return 4;
        } else if (t instanceof DebugArrayType) {
            DebugArrayType at = (DebugArrayType) t;
            int elem = fieldSizeOf(index, at.getComponentType());
            // For multi-dimensional arrays the inner sizes multiply out, e.g. 2 rows of 3 two-byte
            // elements: inner 2*3 = 6, outer 6*2 = 12.
            return elem * at.getSize();
        } else {
            return index.getTypeSize(typeNameOf(index, t));
        }
    }

    // ===== Helpers =====

    private static int countVariables(LiveTypeIndex index) {
        int n = 0;
        String[] names = { "dspTicks", "g_sensor", "g_bigBuf",
            "g_dev_cfg", "g_ring_buf", "CpuTimer0Regs" };
        for (String name : names) {
            if (index.getVariableAddress(name) != 0L) n++;
        }
        return n;
    }

    /**
     * Prints one summary line; the size is looked up with the variable name itself, and the type
     * column shows that name only when a struct type of the same name exists, otherwise "?".
     */
    private static void printVariable(LiveTypeIndex index, String name) {
        long addr = index.getVariableAddress(name);
        int sz = index.getTypeSize(name);
        DebugStructType st = index.getStructType(name);
        String typeName = st != null ? name : "?";
        System.out.printf("%-16s %s %s %08X %d%n", name, typeName, "...", addr, sz);
    }

    /**
     * Prints a struct or union by type name with up to maxMembers fields; with a non-empty varName
     * the fields also get absolute addresses and "(var).field" expressions.
     */
    private static void printStruct(LiveTypeIndex index, String name, int maxMembers, String varName) {
        DebugStructType st = index.getStructType(name);
        // An empty varName means base address 0, which also blanks the address column and header
        // suffix below, as does a variable whose lookup returns 0.
        long baseAddr = varName.isEmpty() ? 0L : index.getVariableAddress(varName);
        if (st == null) {
            System.out.println("  NOT FOUND: " + name);
            return;
        }
        // Prints "union" or "struct" by isUnion; unlike printStructAsTreeDepth, inherited-base
        // names are shown raw with their "@inherit:" prefix.
        String kind = st.isUnion() ? "union" : "struct";
        String addrStr = baseAddr != 0L ? String.format(" @%08X", baseAddr) : "";
        System.out.printf("[%s] %-30s size=%d%s%n", kind, name, st.getSize(), addrStr);
        DebugField[] fields = st.getDebugFields();
        int show = Math.min(fields.length, maxMembers);
        for (int i = 0; i < show; i++) {
            DebugField f = fields[i];
            int off = LiveTypeIndex.fieldOffset(f);
            long memAddr = baseAddr + off;
            String addr = baseAddr != 0L ? String.format("%08X", memAddr) : "";
            System.out.printf("  %-20s %-15s @%-4d %s  %s%n",
                f.getName(), fmt(f), off, addr,
                varName.isEmpty() ? "" : "(" + varName + ")." + f.getName());
        }
        if (fields.length > show) {
            System.out.printf("  ... %d more members%n", fields.length - show);
        }
        System.out.println();
    }

    /**
     * Prints each enumerator's name and numeric value in the order getDebugEnumFields returns
     * them.
     */
    private static void printEnum(LiveTypeIndex index, String name) {
        DebugEnumType et = index.getEnumType(name);
        if (et == null) {
            System.out.println("  NOT FOUND: " + name);
            return;
        }
        System.out.printf("[enum] %s%n", name);
        for (DebugEnumField ef : et.getDebugEnumFields()) {
            System.out.printf("  %-20s = %d%n", ef.getName(), ef.getValue());
        }
        System.out.println();
    }

    private static String fmt(DebugField f) {
        return fmt(LiveTypeIndex.fieldType(f));
    }

    /**
     * Builds the same pointer and array notation as typeNameOf but without the index: structs and
     * base types use toString directly, with no preferred-name mapping.
     */
    private static String fmt(DebugType t) {
        if (t == null) return "?";
        if (t instanceof DebugPointerType) {
            DebugType inner = ((DebugPointerType) t).getComponentType();
            return fmt(inner) + " *";
        }
        if (t instanceof DebugArrayType) {
            // Collect all array dimensions (handles multi-dimensional arrays)
            var dims = new ArrayList<Integer>();
            DebugType cur = t;
            while (cur instanceof DebugArrayType) {
                dims.add(((DebugArrayType) cur).getSize());
                cur = ((DebugArrayType) cur).getComponentType();
            }
            StringBuilder sb = new StringBuilder(fmt(cur));
            for (int d : dims) {
                sb.append('[').append(d).append(']');
            }
            return sb.toString();
        }
        return t.toString();
    }
}
