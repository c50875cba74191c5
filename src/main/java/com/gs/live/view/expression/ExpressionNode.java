/*
 * Holds the state of one watched expression in a tree: its identity (name, fullExpression,
 * format), parse and validity flags, debugger results such as gdbName, type, value and child
 * count, and links to its parent and children. setCreateInfo, setOtherInfo and setUpdateInfo take
 * debugger replies and track whether the value changed. init and setEnable(false) reset the node
 * through clearAll. Type strings go through one shared GDBTypeParser and become a BasicType, which
 * decides whether the node is editable and whether it is offered to charts. Most fields are
 * volatile, so single writes are visible across threads, but updates of several fields are not
 * atomic.
 */
package com.gs.live.view.expression;

import com.gs.live.view.command.out.MILiveChangeVar;
import com.gs.live.view.command.out.MILiveListVar;
import com.gs.live.view.command.out.MILiveVar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.cdt.dsf.gdb.GDBTypeParser;

public class ExpressionNode {

    /**
     * Static and shared by all nodes, used by both isArrayType and setType.
     */
    private static GDBTypeParser fGDBTypeParser = new GDBTypeParser();

    public volatile boolean isParsed = false;

    public volatile boolean isChildParsed = false;

    public volatile boolean isValid = false;

    public volatile String errorInfo = "";

    public volatile boolean isGlobal = true;

    public volatile boolean isValueChanged = false;

    public volatile boolean isEnable = true;

    public volatile boolean isOptimized = false;

    public volatile boolean isDwarfUnresolved = false;

    public volatile boolean isElfParsed = false;

    public String name = "";

    public volatile String type = "";

    public volatile String value = "";

    public volatile String address = "";

    public int bitOffset = 0;

    public int bitSize = 0;

    public volatile String size = "";

    public String fullExpression = "";

    public volatile String format = "";

    public volatile int dwarfEncoding = 0;

    public volatile String gdbName = "";

    public GDBTypeParser.GDBType fGdbType = null;

    public volatile IExpressions.IExpressionDMData.BasicType fBasicType = IExpressions.IExpressionDMData.BasicType.unknown;

    /**
     * 符号地址对应的值
     */
    public volatile String symbolicAddrValue = "";

    /**
     * 是否有那么确定这个符号变量的大小和内存中的位置(使用了结构的bit区域)
     */
    public volatile boolean bitUnresolved = false;

    public ExpressionNode parent = null;

    /**
     * Each single call is synchronized. addChild also sets the child's parent link.
     */
    public List<ExpressionNode> children = Collections.synchronizedList(new ArrayList<ExpressionNode>());

    public volatile int childNum = 0; // 用于判断是否有间接子表达式

    public int castingIndex = 0; // 用于构造与原始表达式相同的变量
    public int fNumChildrenHint = 0; // 用来替换原始表达式中的children提示值

    /**
     * clearAll runs first because it also empties fullExpression. The name and the expression both
     * become the given text.
     */
    public void init(String Expression, String format) {
        clearAll();
        name = Expression;
        fullExpression = Expression;
        this.format = format;
    }

    /**
     * Lets the displayed name differ from the evaluated expression.
     */
    public void init(String name, String Expression, String format) {
        clearAll();
        this.name = name;
        fullExpression = Expression;
        this.format = format;
    }

    /**
     * For name "x" and fullExpression "s.x" this returns "x&&s.x".
     */
    public String getBarcode() {
        return name + "&&" + fullExpression;
    }

    /**
     * 用于获取地址 &(exp)
     * 
     * @return
     */
    public String getAddressExpr() {
        // The parentheses keep precedence: "a+b" becomes "&(a+b)" rather than "&a+b".
        return "&(" + fullExpression + ")";
    }

    /**
     * 获取 变量的大小 sizeof(exp)
     * 
     * @return
     */
    public String getSizeExpr() {
        // Parenthesised for the same reason: "a+b" gives "sizeof(a+b)".
        return "sizeof(" + fullExpression + ")";
    }

    /**
     * Disabling wipes all debugger state but restores name, fullExpression and format, which
     * clearAll would otherwise empty. Re-enabling restores nothing, so the node must be parsed
     * again.
     */
    public void setEnable(boolean isEnable) {

        this.isEnable = isEnable;
        if (isEnable == false) {
            String tmpName = name;
            String tmpFullExpression = fullExpression;
            String tmpFormat = format;
            clearAll();
            name = tmpName;
            fullExpression = tmpFullExpression;
            format = tmpFormat;
        }

        this.isEnable = isEnable;
    }

    public void addChild(ExpressionNode childNode) {
        childNode.parent = this;
        children.add(childNode);
    }

    /**
     * 设置结构提示信息：castingIndex(#) 和已经屏蔽的子表达数 @ 值
     * 
     * @param castingIndex
     * @param numChildrenHint
     */
    public void setCastingIndexAndNumChildrenHint(int castingIndex, int numChildrenHint) {
        this.castingIndex = castingIndex;
        this.fNumChildrenHint = numChildrenHint;
    }

    /**
     * A null value leaves the stored value as it is. Starting from "1", setValue("2") flags a
     * change, and a second setValue("2") clears the flag.
     */
    public void setValue(String value) {
        if (value == null) {
            isValueChanged = false;
            return;
        } else if (this.value.equals(value)) {
            isValueChanged = false;
            return;
        } else {
            isValueChanged = true;
            this.value = value;
        }
    }

    /**
     * 判断表达式是否为数组
     * 
     * @param type
     * @return
     */
    public static boolean isArrayType(String type) {
        // Null or empty types are not arrays, and neither is any type the parser cannot handle.
        if (type == null || type.isEmpty()) {
            return false;
        }

        GDBTypeParser.GDBType gdbType = fGDBTypeParser.parse(type);
        if (gdbType != null) {
            // 3: array
            if (gdbType.getType() == GDBTypeParser.ARRAY) {
                return true;
            }
        }
        return false;
    }

    /**
     * childNum must be set before this runs, because non-array, non-pointer, non-function types
     * are classed as composite only when childNum > 0. If the parser returns null, fBasicType
     * keeps its earlier value.
     */
    private void setType(String type) {
        this.type = type;
        fGdbType = fGDBTypeParser.parse(type);
        if (fGdbType != null) {
            switch (fGdbType.getType()) {
            case GDBTypeParser.ARRAY: // array
                fBasicType = IExpressions.IExpressionDMData.BasicType.array;
                break;
            case GDBTypeParser.POINTER: // pointer
            case GDBTypeParser.REFERENCE: // reference
                fBasicType = IExpressions.IExpressionDMData.BasicType.pointer;
                break;
            case GDBTypeParser.FUNCTION: // function
                fBasicType = IExpressions.IExpressionDMData.BasicType.function;
                break;
            default:
                if (childNum > 0) {
                    fBasicType = IExpressions.IExpressionDMData.BasicType.composite;
                } else {
                    fBasicType = IExpressions.IExpressionDMData.BasicType.basic;
                }
                break;
            }
        }
    }

    /**
     * Only an enabled, parsed, valid, non-optimized node of basic type can be edited, so
     * composites, arrays, pointers and functions are excluded.
     */
    public boolean isEditable() {
        if (isEnable && isParsed && isValid && isOptimized == false
                && fBasicType == IExpressions.IExpressionDMData.BasicType.basic) {
            return true;
        }
        return false;
    }

    /**
     * A true success marks the node valid. Otherwise the error text is kept, and gdbName, children
     * and bit/encoding details are dropped.
     */
    public void parsedStatus(boolean success, String info) {
        // isParsed becomes true either way, so a failed parse still counts as parsed.
        isParsed = true;
        isValid = success;
        if (success) {
            errorInfo = "";
        } else {
            isParsed = true;
            errorInfo = info;
            dwarfEncoding = 0;
            bitOffset = 0;
            bitSize = 0;
            gdbName = "";
            children.clear();
        }
    }

    /**
     * A null reply is ignored entirely. The value is stored before the error check, so error
     * replies also set value.
     */
    public void setCreateInfo(MILiveVar info) {
        if (info == null) {
            return;
        }

        setValue(info.getValue());

        if (info.isERROR()) {
            isValid = false;

        } else {
            isValid = true;
            // childNum is set here, before setType needs it.
            gdbName = info.getVarName();
            childNum = info.getNumChild();

            // A thread id of "all" marks the node global. Any other id marks it thread-bound,
            // which keeps it out of getChartNodeStr. getThreadId() must be non-null.
            if (info.getThreadId().equals("all")) {
                isGlobal = true;
            } else {
                isGlobal = false;
            }

            setType(info.getType());
            // The change seen by the first setValue above is kept.
            boolean changed = isValueChanged;
            // This second call compares against the value the first call just stored, so on its
            // own it would clear isValueChanged.
            setValue(info.getValue());
            isValueChanged |= changed;
        }

    }

    /**
     * A null reply only clears the change flag. On an error reply the value string is also kept as
     * errorInfo.
     */
    public void setOtherInfo(MILiveListVar info) {
        if (info == null) {
            isValueChanged = false;
        } else {

            if (!value.equals(info.getValue())) {
                setValue(info.getValue());
            } else {
                isValueChanged = false;
            }

            if (info.isERROR()) {
                isValid = false;
                errorInfo = info.getValue();
            } else {
                isValid = true;
            }

        }
    }

    /**
     * Like setOtherInfo, but errorInfo is left unchanged on error.
     */
    public void setUpdateInfo(MILiveChangeVar info) {

        if (info == null) {
            isValueChanged = false;
        } else {
            setValue(info.getValue());

            if (info.isERROR()) {
                isValid = false;
            } else {
                isValid = true;
            }
        }
    }

    // 以下是树形控件中节点的移动操作按钮

    public void upAction() {

        // Relies on this node being in parent.children. The first child does not move.
        if (parent == null)
            return;

        int currentIndex = parent.children.indexOf(this);
        if (currentIndex > 0) {
            Collections.swap(parent.children, currentIndex, currentIndex - 1);
        }
    }

    /**
     * The last child does not move.
     */
    public void downAction() {

        if (parent == null)
            return;

        int currentIndex = parent.children.indexOf(this);
        if (currentIndex < parent.children.size() - 1) {
            Collections.swap(parent.children, currentIndex, currentIndex + 1);
        }
    }

    /**
     * Resets everything except name, format, isEnable, castingIndex and parent.
     */
    private void clearAll() {
        isParsed = false;
        isChildParsed = false;
        isValid = false;
        errorInfo = "";
        isGlobal = true;

        isValueChanged = false;
        isOptimized = false;
        isDwarfUnresolved = false;
        isElfParsed = false;
        type = "";
        value = "";
        address = "";
        size = "";
        gdbName = "";
        fullExpression = "";
        children.clear();
        childNum = 0;
        fNumChildrenHint = 0; // 构成动态number_of_children的值

        fBasicType = IExpressions.IExpressionDMData.BasicType.unknown;
        fGdbType = null;
        symbolicAddrValue = "";
        bitUnresolved = false;
        bitOffset = 0;
        bitSize = 0;
        dwarfEncoding = 0;
    }

    /**
     * 获取图表使用 名称
     * 
     * @return
     */
    public String getChartNodeStr() {

        // Returns fullExpression only for enabled, valid, global, non-optimized nodes of basic or
        // array type, and null for all others.
        if (!isEnable || !isValid || !isGlobal || isOptimized) {
            return null;
        }
        if (fBasicType == IExpressions.IExpressionDMData.BasicType.basic
                || fBasicType == IExpressions.IExpressionDMData.BasicType.array) {
            return fullExpression;
        }
        return null;
    }

}
