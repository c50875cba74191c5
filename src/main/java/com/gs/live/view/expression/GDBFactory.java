/*
 * Drives a tree of live expressions against a GDB MI session, combining DWARF type data with GDB
 * variable commands. Root expressions are parsed from the DWARF provider when it can build them as
 * globals, and through GDB variable creation otherwise. Children are built the same two ways, and
 * arrays above 100 elements are split into range groups. A value refresh reads leaf variables that
 * have a DWARF encoding, an address and a supported size as merged -data-read-memory-bytes blocks,
 * and updates the rest by GDB variable name. Command work is posted to the session executor and
 * chained through DSF request monitors, tree and dialog work runs on the UI thread through
 * asyncExec, and completion is reported through the monitor each method is given.
 */
package com.gs.live.view.expression;

import com.gs.live.HPECSWTUtil;
import com.gs.live.TestPlugin;
import com.gs.live.debug.LiveDwarfVariableProvider;
import com.gs.live.view.command.MILiveVarFormatList;
import com.gs.live.view.command.MILiveVarListChildren;
import com.gs.live.view.command.out.MILiveChangeVar;
import com.gs.live.view.command.out.MILiveListVar;
import com.gs.live.view.command.out.MILiveVar;
import com.gs.live.view.xychart.AddVariableDialog;
import com.gs.live.view.xychart.XYChartFactory;
import com.gs.live.view.xychart.XYChartNode;
import com.gs.live.view.xychart.XYChartView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateDataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IExpressions.IExpressionDMData.BasicType;
import org.eclipse.cdt.dsf.gdb.GDBTypeParser;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.cdt.dsf.mi.service.command.AbstractMIControl;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIDataReadMemoryBytes;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIVarAssign;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVar;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarAssignInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarListChildrenInfo;
import org.eclipse.cdt.utils.debug.DebugBaseType;
import org.eclipse.cdt.utils.debug.DebugEnumType;
import org.eclipse.cdt.utils.debug.DebugField;
import org.eclipse.cdt.utils.debug.DebugStructType;
import org.eclipse.cdt.utils.debug.DebugType;
import org.eclipse.embedcdt.debug.gdbjtag.core.live.LiveTypeIndex;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Holds references that are set from outside and read both from UI-thread blocks and from the
 * session executor. Nothing here synchronizes access, so these references should be in place
 * before the first parse or refresh call.
 */
public class GDBFactory {
	// gdb bulk command related.
	public static final int LiveViewLimitChildSize = 100;

	public static final int LiveCreateLimitSize = 100;

	public static final int LiveUpdateLimitSize = 100;

	/**
	 * Size of the first and third batches in fetchChildrenNested; the second batch uses
	 * LARGE_SCREEN.
	 */
	private static final int FIRST_PAGE = 100;

	/**
	 * Size of the second, smaller batch in fetchChildrenNested, which sits between the two
	 * FIRST_PAGE batches.
	 */
	private static final int LARGE_SCREEN = 20;

	/**
	 * Milliseconds slept per unit of the MI control's rx size before each child-listing command,
	 * so an rx size of 5 means a 50 ms sleep.
	 */
	public static final int RxSleepTime = 10;

	// common reference.
	public LiveFactory factory;

	/**
	 * Supplies the live service, and through it the DWARF type index. It also supplies the list of
	 * currently displayed nodes that updateItems refreshes.
	 */
	public LiveExpressionView fView = null;

	/**
	 * Tree updated after GDB reports value changes; a disposed tree makes updateItems finish
	 * without doing any work.
	 */
	public TreeViewer fTreeViewer = null;

	// DWARF variable provider, created lazily from the live type index.
	private LiveDwarfVariableProvider dwarfProvider;

	/**
	 * Returns null whenever the factory has ELF parsing switched off, even if a provider was built
	 * earlier, so that setting turns off every DWARF shortcut at once. Otherwise the provider is
	 * built once from the live service's type index and then cached. While the index is still null
	 * nothing is cached, and the next call tries again.
	 */
	private LiveDwarfVariableProvider getDwarfProvider() {
		if (factory != null && !factory.elfParseEnabled) {
			return null;
		}
		if (dwarfProvider != null) {
			return dwarfProvider;
		}
		if (fView == null || fView.getLiveService() == null) {
			return null;
		}
		LiveTypeIndex idx = fView.getLiveService().getLiveTypeIndex();
		if (idx != null) {
			dwarfProvider = new LiveDwarfVariableProvider(idx);
		}
		return dwarfProvider;
	}

	/**
	 * Null when no provider is available; callers such as fillEncodingFromIndex treat that as
	 * nothing to do.
	 */
	public LiveTypeIndex getTypeIndex() {
		LiveDwarfVariableProvider dp = getDwarfProvider();
		return dp != null ? dp.getTypeIndex() : null;
	}

	/**
	 * A missing factory yields a fresh empty list, so the parse entry points see no pending roots
	 * and complete at once.
	 */
	private List<ExpressionNode> getRootExpr() {
		if (factory == null) {
			return new ArrayList<>();
		}
		return factory.rootExprList;
	}

	/**
	 * Completes rm synchronously right after the factory call, which lets refreshAll chain its
	 * parse step from this monitor.
	 */
	public void closeUnAbleNode(final RequestMonitor rm) {
		factory.closeUnAbleNode();
		rm.done();
	}

	/**
	 * Keeps the root nodes that are enabled but not yet parsed, in their original order; the input
	 * list is not changed.
	 */
	private List<ExpressionNode> getEnableAndUnParsedNode(List<ExpressionNode> list) {
		ArrayList<ExpressionNode> newList = new ArrayList<>();
		for (ExpressionNode ndoe : list) {
			if (ndoe.isEnable && !ndoe.isParsed) {
				newList.add(ndoe);
			}
		}
		return newList;
	}

	/**
	 * Like the unparsed filter, but also takes parsed nodes that came out invalid, so a deep
	 * refresh retries expressions that failed before.
	 */
	private List<ExpressionNode> getEnableAndUnParsedAndParsedInvalidNode(List<ExpressionNode> list) {
		ArrayList<ExpressionNode> newList = new ArrayList<>();
		for (ExpressionNode ndoe : list) {
			if (ndoe.isEnable && (!ndoe.isParsed || !ndoe.isValid)) {
				newList.add(ndoe);
			}
		}
		return newList;
	}

	/**
	 * Selects nodes that carry an explicit display format; an empty format and "natural" both
	 * count as the default and are skipped.
	 */
	final List<ExpressionNode> getNeedFormatNode(List<ExpressionNode> list) {
		ArrayList<ExpressionNode> newList = new ArrayList<>();
		for (ExpressionNode ndoe : list) {
			if (!ndoe.format.isEmpty() && !(ndoe.format.equals("natural"))) {
				newList.add(ndoe);
			}
		}
		return newList;
	}

	/**
	 * A null control and an inactive session both count as unusable, which lets the parse entry
	 * points finish without queuing any command.
	 */
	private boolean checkSession(IMICommandControl fCommandControl) {
		if (fCommandControl != null && fCommandControl.getSession().isActive()) {
			return true;
		}
		return false;
	}

	/**
	 * Posts the address-and-size step to the session executor. rm is not completed here; it is
	 * handed to AddressNormalizeMonitor together with the same node list.
	 */
	final void setItemsAddressSize(List<ExpressionNode> list, boolean needCheckEach, IMICommandControl fCommandControl,
			RequestMonitor rm) {
		fCommandControl.getSession().getExecutor()
				.execute(() -> new AddressSize(list, needCheckEach, fCommandControl, new AddressNormalizeMonitor(this, list, rm)));
	}

	/**
	 * Creates GDB variables for the nodes on the session executor. The CreateOrDeleteExpression
	 * instance that collects the created variables is passed to CreateInfoMonitor along with rm
	 * and the nodes.
	 */
	final void setItemsCreateInfo(List<ExpressionNode> list, IMICommandControl fCommandControl, RequestMonitor rm) {
		fCommandControl.getSession().getExecutor().execute(() -> {
			CreateOrDeleteExpression cde = new CreateOrDeleteExpression();
			cde.createVarListForNodes(list, fCommandControl, new CreateInfoMonitor(this, cde, rm, list));
		});
	}

	/**
	 * A blank format ends the request at once. Otherwise each given node and its array or
	 * composite descendants get the format, and the flattened list goes to formatItem. For a
	 * struct s with members a and b, that list is a, b, s.
	 */
	public void formatItemWithChild(final String format, final List<ExpressionNode> nodeList,
			IMICommandControl fCommandControl, final RequestMonitor rm) {
		fCommandControl.getSession().getExecutor().execute(() -> {
			if (format.trim().isEmpty()) {
				rm.done();
				return;
			}

			List<ExpressionNode> newNodeList = new ArrayList<>();
			for (ExpressionNode node : nodeList) {
				newNodeList.addAll(getNeedFormatChildrenNodes(format, node));
			}

			formatItem(format, newNodeList, fCommandControl, rm);
		});
	}

	/**
	 * Sets the format on node and, recursively, on descendants reached through array or composite
	 * nodes that already have children. Nodes are returned depth-first, each after its own
	 * descendants. A node whose children were never built contributes only itself.
	 */
	public List<ExpressionNode> getNeedFormatChildrenNodes(final String format, final ExpressionNode node) {
		node.format = format;
		List<ExpressionNode> newNodeList = new ArrayList<>();
		if ((node.fBasicType == BasicType.array || node.fBasicType == BasicType.composite) && !node.children.isEmpty()) {
			for (ExpressionNode childNode : node.children) {
				childNode.format = format;
				newNodeList.addAll(getNeedFormatChildrenNodes(format, childNode));
			}
		}
		newNodeList.add(node);
		return newNodeList;
	}

	/**
	 * Sends the format to GDB with at most 20 names per command, all counted by one
	 * CountingRequestMonitor, so rm completes after the last batch. For example, 45 nodes give
	 * batches of 20, 20 and 5 and a done count of 3. Nodes without a GDB name are left out, and a
	 * batch with no names left completes without sending a command.
	 */
	public void formatItem(final String format, final List<ExpressionNode> nodeList, IMICommandControl fCommandControl,
			final RequestMonitor rm) {
		fCommandControl.getSession().getExecutor().execute(() -> {
			if (format.trim().isEmpty()) {
				rm.done();
				return;
			}
			final int BATCH_SIZE = 20;
			int size = nodeList.size();
			List<List<ExpressionNode>> batchListList = new ArrayList<>();
			for (int i = 0; i < size; i += BATCH_SIZE) {
				int endIndex = Math.min(i + BATCH_SIZE, size);

				// subList returns a view backed by nodeList rather than a copy, so each batch
				// reflects later changes to the caller's list.
				List<ExpressionNode> batchList = nodeList.subList(i, endIndex);

				batchListList.add(batchList);

			}
			// An empty node list gives a done count of zero, which completes rm immediately.
			CountingRequestMonitor crq = new CountingRequestMonitor(ImmediateExecutor.getInstance(), rm);
			crq.setDoneCount(batchListList.size());
			for (List<ExpressionNode> batchList : batchListList) {
				List<String> exprList = new ArrayList<>();
				for (ExpressionNode node : batchList) {
					if (node.gdbName != null && !node.gdbName.isEmpty()) {
						exprList.add(node.gdbName);
					}
				}
				if (exprList.isEmpty()) {
					crq.done();
					continue;
				}
				fCommandControl.queueCommand(
						new MILiveVarFormatList(fCommandControl.getContext(), format,
								exprList.toArray(len -> new String[len])),
						new ListVarMonitor(this, crq, batchList));
			}

		});
	}

	// -------------------------------------------------------------------------
	// DWARF encoding and bit-field helpers
	// -------------------------------------------------------------------------

	final void fillEncodingFromIndex(ExpressionNode node) {
		// Leaves any existing encoding alone. Base types whose name contains float or double get
		// 3, unsigned base types 2, and other base types 1. For enums, underlying encodings 5 and
		// 6 map to 1 and 7 and 8 map to 2. Any other type keeps 0, and updateItems then never
		// reads it as raw memory.
		if (node == null || node.dwarfEncoding != 0) {
			return;
		}
		LiveTypeIndex index = getTypeIndex();
		String typeName = normalizeTypeName(node.type);
		if (index == null || typeName.isEmpty()) {
			return;
		}

		DebugType dt = index.getType(typeName);
		if (dt instanceof DebugBaseType bt) {
			String base = bt.getTypeName() == null ? "" : bt.getTypeName().toLowerCase(); //$NON-NLS-1$
			if (base.contains("float") || base.contains("double")) { //$NON-NLS-1$ //$NON-NLS-2$
				node.dwarfEncoding = 3;
			} else {
				node.dwarfEncoding = bt.isUnSigned() ? 2 : 1;
			}
		} else if (dt instanceof DebugEnumType) {
			int enc = ((DebugEnumType) dt).getEncoding();
			if (enc == 5 || enc == 6) {
				node.dwarfEncoding = 1;
			} else if (enc == 7 || enc == 8) {
				node.dwarfEncoding = 2;
			}
		}
	}

	/**
	 * Strips any number of leading qualifiers and tag keywords, then trailing pointer, reference
	 * and array suffixes, so the type index can find the name. "const struct foo *" becomes "foo"
	 * and "unsigned int[4]" becomes "unsigned int". A null type gives an empty name, which callers
	 * skip.
	 */
	private static String normalizeTypeName(String type) {
		if (type == null) {
			return ""; //$NON-NLS-1$
		}
		String t = type.trim();
		t = t.replaceAll("^(struct |union |enum |class |const |volatile |restrict |_Atomic )+", ""); //$NON-NLS-1$ //$NON-NLS-2$
		t = t.replaceAll("(\\s*\\*+|\\s*&+|\\s*\\[[^\\]]*\\])+$", ""); //$NON-NLS-1$ //$NON-NLS-2$
		return t.trim();
	}

	/**
	 * Decides whether a value can be read as raw bytes. Any size from 1 to 16 bytes qualifies, and
	 * 32 bytes qualifies only with encoding 3, the value fillEncodingFromIndex gives float and
	 * double base types. Zero, negative and other sizes, such as 24, go through GDB instead.
	 */
	public static boolean isMemorySizeSupported(ExpressionNode node, int size) {
		if (size <= 0) {
			return false;
		}
		if (size <= 16) {
			return true;
		}
		if (size == 32 && node != null
				&& node.dwarfEncoding == 3) {
			return true;
		}
		return false;
	}

	/**
	 * Builds the DWARF node tree for the root's full expression and copies encodings and bit-field
	 * data into the live tree wherever live nodes lack them. Nothing happens without a provider,
	 * or when the provider cannot build the node.
	 */
	private void fillDwarfEncoding(ExpressionNode root) {
		LiveDwarfVariableProvider provider = getDwarfProvider();
		if (provider == null) {
			return;
		}
		ExpressionNode dwarf = provider.buildVariableNode(root.fullExpression);
		if (dwarf == null) {
			return;
		}
		copyEncoding(root, dwarf);
	}

	/**
	 * Walks the live and DWARF trees in step. Basic and pointer nodes are treated as leaves and
	 * take the DWARF encoding and bit range only when their own are unset. Other nodes pair their
	 * children by position, up to the shorter list. The exception is an array whose first child
	 * name contains "...", whose children are range groups.
	 */
	private void copyEncoding(ExpressionNode live, ExpressionNode dwarf) {
		if (live.fBasicType == BasicType.basic || live.fBasicType == BasicType.pointer) {
			if (live.dwarfEncoding == 0 && dwarf.dwarfEncoding != 0) {
				live.dwarfEncoding = dwarf.dwarfEncoding;
			}
			if (live.bitSize == 0 && dwarf.bitSize > 0) {
				live.bitOffset = dwarf.bitOffset;
				live.bitSize = dwarf.bitSize;
			}
			return;
		}
		if (live.fBasicType == BasicType.array) {
			boolean hasGroups = !live.children.isEmpty() && live.children.get(0).name.contains("..."); //$NON-NLS-1$
			if (hasGroups) {
				for (ExpressionNode g : live.children) {
					// A group named "[100...199]" loses its brackets and splits into "100" and
					// "199", so element j of the group pairs with DWARF element 100 + j. The loop
					// is bounded by the built children, by childNum and by the DWARF child count.
					String[] parts = g.name.replaceAll("[\\[\\]]", "").split("\\.\\.\\."); //$NON-NLS-1$ //$NON-NLS-2$
					int first = Integer.parseInt(parts[0]);
					int count = Math.min(g.children.size(), g.childNum);
					for (int j = 0; j < count && first + j < dwarf.children.size(); j++) {
						copyEncoding(g.children.get(j), dwarf.children.get(first + j));
					}
				}
				return;
			}
		}
		int n = Math.min(live.children.size(), dwarf.children.size());
		for (int i = 0; i < n; i++) {
			copyEncoding(live.children.get(i), dwarf.children.get(i));
		}
	}

	/** Fill bit offset/size from DWARF DebugField, recursing into nested members. */
	final void fillBitInfoFromType(ExpressionNode parent) {
		// The starting struct type comes from the parent's type name or, failing that, from its
		// variable name. A null result still lets nested children find their own context during
		// the recursion.
		LiveDwarfVariableProvider provider = getDwarfProvider();
		if (provider == null) {
			return;
		}
		LiveTypeIndex index = provider.getTypeIndex();
		DebugStructType ctx = resolveStructContext(parent, index);
		fillBitInfoRecursive(parent, ctx, index);
	}

	/**
	 * Each basic or composite child that has no bit data and is not marked unresolved is looked up
	 * by name anywhere inside ctx. A positive bit width that fits the child's size sets its
	 * offset, width and signedness. A width that does not fit marks the child unresolved, so later
	 * passes and memory reads skip it. The member's struct type, if any, becomes the context for
	 * the child's own members.
	 */
	private void fillBitInfoRecursive(ExpressionNode parent, DebugStructType ctx, LiveTypeIndex index) {
		for (ExpressionNode child : parent.children) {
			DebugStructType childCtx = null;
			if (ctx != null && (child.fBasicType == BasicType.basic
					|| child.fBasicType == BasicType.composite) && child.bitSize == 0 && !child.bitUnresolved) {
				DebugField f = index.findMemberDeep(ctx, child.name);
				if (f != null) {
					if (f.getBits() > 0) {
						if (isBitfieldExtractable(f.getBits(), f.getBitOffset(), child.size)) {
							child.bitOffset = f.getBitOffset();
							child.bitSize = f.getBits();
							applyFieldEncoding(child, f);
						} else {
							child.bitUnresolved = true;
						}
					}
					DebugType ft = LiveTypeIndex.fieldType(f);
					if (ft instanceof DebugStructType) {
						childCtx = (DebugStructType) ft;
					}
				}
			}
			// Children not found as struct members in ctx fall back to a context resolved from
			// their own type or name.
			if (childCtx == null) {
				childCtx = resolveStructContext(child, index);
			}
			if (!child.children.isEmpty()) {
				fillBitInfoRecursive(child, childCtx, index);
			}
		}
	}

	/** Resolve the DWARF struct type for a node, using type name or variable name. */
	private DebugStructType resolveStructContext(ExpressionNode node, LiveTypeIndex index) {
		// Normalizes the type name its own way: leading struct, union, const, volatile and spaces
		// are dropped, trailing spaces and stars are removed, and only the part after the last
		// "::" is kept. For example, "const ns::Point *" looks up "Point". When the type lookup
		// misses, the struct of a variable with the node's name is tried.
		if (node == null || index == null) {
			return null;
		}

		String typeName = node.type;
		if (typeName != null) {
			typeName = typeName.replaceAll("^(struct |union |const |volatile | )+", "");
			typeName = typeName.replaceAll("[ *]+$", "");
			int ns = typeName.lastIndexOf("::");
			if (ns >= 0) {
				typeName = typeName.substring(ns + 2);
			}
			DebugStructType st = index.getStructType(typeName);
			if (st != null) {
				return st;
			}
		}

		if (node.name != null) {
			return index.getVariableStruct(node.name);
		}

		return null;
	}

	/**
	 * Resolve bit-field offset/size for a node through the DWARF provider.
	 */
	final void applyBitInfo(ExpressionNode node) {
		// Works only on valid nodes that have a full expression and no bit data yet. Nodes already
		// marked unresolved are not looked up again.
		if (node == null || node.bitSize > 0 || node.bitUnresolved || node.fullExpression == null) {
			return;
		}
		if (!node.isValid) {
			return;
		}
		LiveDwarfVariableProvider provider = getDwarfProvider();
		if (provider == null) {
			return;
		}
		LiveDwarfVariableProvider.BitFieldLookup lookup = provider.lookupBitField(node.fullExpression);
		// A lookup that is not a candidate means the expression is no bit-field, and the node
		// stays untouched. A candidate that cannot be resolved, or whose range does not fit the
		// node's byte size, is flagged, so updateItems reads it through GDB rather than from
		// memory.
		if (!lookup.candidate) {
			return;
		}
		if (!lookup.resolved) {
			node.bitUnresolved = true;
			return;
		}
		DebugField f = lookup.field;
		if (f == null || f.getBits() <= 0) {
			return;
		}
		if (!isBitfieldExtractable(f.getBits(), f.getBitOffset(), node.size)) {
			node.bitUnresolved = true;
			return;
		}
		node.bitOffset = f.getBitOffset();
		node.bitSize = f.getBits();
		applyFieldEncoding(node, f);
	}

	/**
	 * Accepts widths from 1 to 63 bits at a non-negative offset that end inside the node's bytes.
	 * For example, 3 bits at offset 30 in a 4-byte field need 33 bits and are rejected. A missing
	 * or non-numeric size skips the range check and accepts the field.
	 */
	private static boolean isBitfieldExtractable(int bits, int bitOffset, String sizeStr) {
		if (bits <= 0 || bits >= 64 || bitOffset < 0) {
			return false;
		}
		if (sizeStr == null || sizeStr.isEmpty()) {
			return true;
		}
		try {
			int size = Integer.parseInt(sizeStr);
			return bitOffset + bits <= size * 8;
		} catch (NumberFormatException e) {
			return true;
		}
	}

	/**
	 * Sets only signedness for bit-fields: base types become 1 or 2, with no float case. Enums use
	 * the same 5/6 and 7/8 split as fillEncodingFromIndex, and other enum encodings leave the node
	 * unchanged.
	 */
	private static void applyFieldEncoding(ExpressionNode node, DebugField f) {
		DebugType type = LiveTypeIndex.fieldType(f);
		if (type instanceof DebugBaseType) {
			node.dwarfEncoding = ((DebugBaseType) type).isUnSigned()
					? 2 : 1;
		} else if (type instanceof DebugEnumType) {
			int enc = ((DebugEnumType) type).getEncoding();
			if (enc == 5 || enc == 6) {
				node.dwarfEncoding = 1;
			} else if (enc == 7 || enc == 8) {
				node.dwarfEncoding = 2;
			}
		}
	}

	/** Parse a single expression node. */
	public void parseNode(final ExpressionNode node, final IMICommandControl fCommandControl, final RequestMonitor rm) {
		// Refreshes the tree for this one node whether or not parsing succeeded, because
		// handleCompleted also runs on failure.
		ImmediateRequestMonitor parseRM = new ImmediateRequestMonitor() {
			@Override
			protected void handleCompleted() {
				factory.refreshTree(node, true);
				rm.done();
			}
		};
		List<ExpressionNode> nodes = new ArrayList<>();
		nodes.add(node);
		parseNodes(nodes, fCommandControl, parseRM);
	}

	/** Parse all enabled, unparsed root expressions. */
	public void parseEnableAndUnParsedNode(final IMICommandControl fCommandControl, final RequestMonitor rm) {
		// Does nothing when no root is pending or the session is unusable. Otherwise the parsed
		// roots are refreshed in the tree once parseNodes completes, successfully or not.
		final List<ExpressionNode> nodes = getEnableAndUnParsedNode(getRootExpr());
		if (nodes.isEmpty() || !checkSession(fCommandControl)) {
			rm.done();
			return;
		}
		ImmediateRequestMonitor parseRM = new ImmediateRequestMonitor() {
			@Override
			protected void handleCompleted() {
				factory.refreshTree(nodes, false, false);
				rm.done();
			}
		};
		parseNodes(nodes, fCommandControl, parseRM);
	}

	public void parseEnableAndUnParsedAndParsedInvalidNode(final IMICommandControl fCommandControl,
			final RequestMonitor rm) {
		// Same flow as parseEnableAndUnParsedNode, but it also re-parses roots that an earlier
		// attempt left invalid.
		final List<ExpressionNode> nodes = getEnableAndUnParsedAndParsedInvalidNode(getRootExpr());
		if (nodes.isEmpty() || !checkSession(fCommandControl)) {
			rm.done();
			return;
		}
		ImmediateRequestMonitor parseRM = new ImmediateRequestMonitor() {
			@Override
			protected void handleCompleted() {
				factory.refreshTree(nodes, false, false);
				rm.done();
			}
		};
		parseNodes(nodes, fCommandControl, parseRM);
	}

	/** Parse nodes with ELF/DWARF shortcut: resolve globals locally, rest via GDB. */
	private void parseNodes(final List<ExpressionNode> nodes, final IMICommandControl fCommandControl,
			final RequestMonitor rm) {
		// Runs on the session executor. A root that the provider reports as a global and can build
		// is filled from the built tree and marked parsed and valid. Any other root, and any
		// DWARF-built root flagged unresolved, is parsed through GDB. When no root was built from
		// DWARF, the whole list goes to GDB unchanged.
		fCommandControl.getSession().getExecutor().execute(() -> {
			LiveDwarfVariableProvider provider = getDwarfProvider();

			boolean dwarfHit = false;
			if (provider != null) {
				for (ExpressionNode node : nodes) {
					if (!provider.isGlobalVariable(node.fullExpression)) {
						continue;
					}
					ExpressionNode dwarfRoot = provider.buildVariableNode(node.fullExpression);
					if (dwarfRoot != null) {
						dwarfHit = true;
						// Every field that tree display and value refresh read is taken from the
						// DWARF node, and the root adopts the DWARF child objects themselves.
						node.value = dwarfRoot.value;
						node.type = dwarfRoot.type;
						node.address = dwarfRoot.address;
						node.size = dwarfRoot.size;
						node.childNum = dwarfRoot.childNum;
						node.fBasicType = dwarfRoot.fBasicType;
						node.dwarfEncoding = dwarfRoot.dwarfEncoding;
						node.bitOffset = dwarfRoot.bitOffset;
						node.bitSize = dwarfRoot.bitSize;
						node.isOptimized = dwarfRoot.isOptimized;
						node.isDwarfUnresolved = dwarfRoot.isDwarfUnresolved;
						node.isElfParsed = dwarfRoot.isElfParsed;
						node.isParsed = true;
						node.isValid = true;
						node.isGlobal = dwarfRoot.isGlobal;
						node.children.clear();
						node.children.addAll(dwarfRoot.children);
					}
				}
			}

			if (dwarfHit) {
				final List<ExpressionNode> dwarfNodes = new ArrayList<>();
				final List<ExpressionNode> nonDwarfNodes = new ArrayList<>();
				for (ExpressionNode n : nodes) {
					// Nodes DWARF resolved stay as they are, the rest go through GDB
					if (n.isValid && !n.isDwarfUnresolved) {
						dwarfNodes.add(n);
					} else {
						nonDwarfNodes.add(n);
					}
				}
				// CountingRequestMonitor gates rm.done() until ALL sub-tasks complete.
				final CountingRequestMonitor mergeRM = new CountingRequestMonitor(
						ImmediateExecutor.getInstance(), rm);
				// sub counts the branches that will report to mergeRM. done calls made before
				// setDoneCount are still counted, so the DWARF branch can report before the count
				// is set.
				int sub = 0;
				if (!dwarfNodes.isEmpty()) {
					sub++;
					List<ExpressionNode> tmpNodes = new ArrayList<>();
					for (ExpressionNode n : dwarfNodes) {
						// A saved format keyed by the node's barcode overrides the node's format;
						// a blank saved entry is removed from the map instead of applied.
						String code = n.getBarcode();
						if (factory.expFormatMap.containsKey(code)) {
							String format = factory.expFormatMap.get(code);
							if (!format.trim().isEmpty()) {
								n.format = format.trim();
							} else {
								factory.expFormatMap.remove(code);
							}
						}
						tmpNodes.add(n);
					}
					// Keep DWARF-derived presentation, but do not run a live refresh.
					mergeRM.done();
				}
				// Non-DWARF nodes: parse through GDB
				if (!nonDwarfNodes.isEmpty()) {
					sub++;
					// MergeDoneMonitor carries the completion of the GDB branch into mergeRM.
					parseNodesOriginal(nonDwarfNodes, fCommandControl, new MergeDoneMonitor(this, mergeRM));
				}
				// Block completion until ALL sub-tasks report done.
				mergeRM.setDoneCount(sub);
				if (sub == 0) {
					rm.done();
				}
				return;
			} else {
				// No DWARF hit: parse everything through GDB
				parseNodesOriginal(nodes, fCommandControl, rm);
			}
		});
	}

	/** Parse nodes through GDB MI (original logic). */
	private void parseNodesOriginal(final List<ExpressionNode> nodes, final IMICommandControl fCommandControl,
			final RequestMonitor rm) {
		// Queues a new task on the executor even when called from it, so the address-and-size step
		// runs after the current task. That step checks each node, and ItemCreateMonitor receives
		// the nodes and rm for the stage that follows.
		fCommandControl.getSession().getExecutor()
				.execute(() -> setItemsAddressSize(nodes, true, fCommandControl,
						new ItemCreateMonitor(this, nodes, fCommandControl, rm)));
	}

	private void doLargeArrayExpression(final ExpressionNode node, final IMICommandControl fCommandControl,
			final DataRequestMonitor<List<ExpressionNode>> parentRequestMonitor) {
		node.children.clear();
		List<List<Integer>> subAryList = splitChildrenItems(node.childNum, LiveViewLimitChildSize);

		String castExpression = node.fullExpression;
		final List<ExpressionNode> childrenNodeList = new ArrayList<>();

		for (int i = 0; i < subAryList.size(); i++) {
			int first = 0;
			int second = 0;

			// first is the sum of the earlier group sizes, and second adds this group's size, so
			// the group covers indices first through second - 1.
			for (int j = 0; j < i; j++) {
				first += subAryList.get(j).size();
			}
			for (int j = 0; j <= i; j++) {
				second += subAryList.get(j).size();
			}

			String name = "[" + first + "..." + (second - 1) + "]";
			String newcastExpression;
			StringBuilder buffer = new StringBuilder();
			buffer.append("*("); //$NON-NLS-1$
			buffer.append('(').append(castExpression).append(')');
			buffer.append('+').append(first).append(')');
			buffer.append('@').append(second - first);
			newcastExpression = buffer.toString();

			ExpressionNode childNode = new ExpressionNode();
			childNode.init(name, newcastExpression, node.format);

			childNode.setCastingIndexAndNumChildrenHint(first, second);

			node.addChild(childNode);
			childrenNodeList.add(childNode);
		}

		parentRequestMonitor.setData(childrenNodeList);
		parentRequestMonitor.done();

	}

	/**
	 * Fetch child GDB names in nested batches: first up to FIRST_PAGE children, then up to
	 * LARGE_SCREEN more, then up to FIRST_PAGE more, then all the rest. Stops early when a
	 * batch returns fewer names than requested.
	 */
	private void fetchChildrenNested(final String gdbName, final int childNum, final IMICommandControl fCommandControl,
			final DataRequestMonitor<List<String>> rm) {
		// With 250 children the ranges are [0,100), [100,120), [120,220) and [220,250); with 50
		// children only [0,50) is fetched. Names accumulate in request order in one list shared by
		// the nested callbacks, and rm receives that list, which may be partial.
		final List<String> allNames = new ArrayList<>();
		// Level 1: children [0, end1)
		int end1 = Math.min(GDBFactory.FIRST_PAGE, childNum);
		fetchChildrenBatch(gdbName, 0, end1, fCommandControl, new ImmediateDataRequestMonitor<List<String>>() {
			@Override
			protected void handleCompleted() {
				List<String> r1 = getData();
				if (r1 != null) {
					allNames.addAll(r1);
				}
				// Level 2: children [end1, end2)
				if (end1 >= childNum || r1 == null || r1.size() < end1 - 0) {
					// A short batch is taken as the end of the child list, so the later ranges are
					// never requested.
					rm.setData(allNames);
					rm.done();
					return;
				}
				final int end2 = Math.min(end1 + GDBFactory.LARGE_SCREEN, childNum);
				fetchChildrenBatch(gdbName, end1, end2, fCommandControl, new ImmediateDataRequestMonitor<List<String>>() {
					@Override
					protected void handleCompleted() {
						List<String> r2 = getData();
						if (r2 != null) {
							allNames.addAll(r2);
						}
						// Level 3: children [end2, end3)
						if (end2 >= childNum || r2 == null || r2.size() < end2 - end1) {
							rm.setData(allNames);
							rm.done();
							return;
						}
						final int end3 = Math.min(end2 + GDBFactory.FIRST_PAGE, childNum);
						fetchChildrenBatch(gdbName, end2, end3, fCommandControl, new ImmediateDataRequestMonitor<List<String>>() {
							@Override
							protected void handleCompleted() {
								List<String> r3 = getData();
								if (r3 != null) {
									allNames.addAll(r3);
								}
								// Remaining: children [end3, childNum)
								if (end3 >= childNum || r3 == null || r3.size() < end3 - end2) {
									rm.setData(allNames);
									rm.done();
									return;
								}
								fetchChildrenBatch(gdbName, end3, childNum, fCommandControl,
										new ImmediateDataRequestMonitor<List<String>>() {
											@Override
											protected void handleCompleted() {
												List<String> r4 = getData();
												if (r4 != null) {
													allNames.addAll(r4);
												}
												// All nested levels exhausted.
												rm.setData(allNames);
												rm.done();
											}
								});
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Issue a single -var-list-children command for children [from, to).
	 */
	private void fetchChildrenBatch(final String gdbName, final int from, final int to,
			final IMICommandControl fCommandControl, final DataRequestMonitor<List<String>> rm) {
		// When the control is an AbstractMIControl with a positive rx size, the calling thread
		// sleeps rx size times RxSleepTime milliseconds before queuing. An interrupt ends the
		// sleep early, and the command is still sent.
		if (fCommandControl != null && fCommandControl instanceof AbstractMIControl) {
			int rxsize = ((AbstractMIControl) fCommandControl).getRxsize();
			if (rxsize > 0) {
				try {
					Thread.sleep(rxsize * RxSleepTime);
				} catch (InterruptedException e) {
				}
			}
		}
		fCommandControl.queueCommand(new MILiveVarListChildren(fCommandControl.getContext(), gdbName, from, to),
				new ImmediateDataRequestMonitor<MIVarListChildrenInfo>() {
					@Override
					protected void handleCompleted() {
						// Failures and empty replies both yield an empty list with an OK rm.
						// fetchChildrenNested treats that as a short batch and stops.
						MIVarListChildrenInfo curdata = getData();
						List<String> result = new ArrayList<>();
						if (curdata != null && curdata.getMIVars() != null) {
							for (MIVar miVar : curdata.getMIVars()) {
								result.add(miVar.getVarName());
							}
						}
						rm.setData(result);
						rm.done();
					}
				});
	}

	/**
	 * Recognizes the C++ access labels public, private and protected among child expressions; the
	 * argument must not be null.
	 */
	private boolean isAccessQualifier(String qualifier) {
		if (!qualifier.equals("private") && !qualifier.equals("public") && !qualifier.equals("protected")) {
			return false;
		}
		return true;
	}

	/**
	 * Lists the child GDB variable names, then resolves each name to its expression text. When no
	 * child is an access label, the listed child variables are deleted again. When one is, they
	 * are kept, and doOtherExpression lists the label's members through the variable named
	 * gdbName.label. An empty listing or an empty resolution completes rm without data.
	 */
	private void getSubExpressions(final String gdbName, final int childNum, final IMICommandControl fCommandControl,
			final DataRequestMonitor<List<ChildExprInfo>> rm) {
		// Get child GDB names in nested batches.
		fetchChildrenNested(gdbName, childNum, fCommandControl, new ImmediateDataRequestMonitor<List<String>>() {
			@Override
			protected void handleCompleted() {
				List<String> curGDBNamesdata = getData();
				if (curGDBNamesdata == null || curGDBNamesdata.isEmpty()) {
					rm.done();
					return;
				}
				// For each child GDB name, get its expression info
				ExpressionFormGDBNames efg = new ExpressionFormGDBNames();
				efg.run(curGDBNamesdata, fCommandControl, new ImmediateDataRequestMonitor<List<ChildExprInfo>>() {
					@Override
					protected void handleCompleted() {
						List<ChildExprInfo> curExprdata = getData();
						if (curExprdata == null || curExprdata.isEmpty()) {
							rm.done();
							return;
						}
						// Check whether any child is an access qualifier
						boolean hasAccess = false;
						for (ChildExprInfo childExpr : curExprdata) {
							if (childExpr.getExp() != null && isAccessQualifier(childExpr.getExp())) {
								hasAccess = true;
								break;
							}
						}
						if (!hasAccess) {
							// No access qualifiers — clean up intermediate vars, return data
							CreateOrDeleteExpression cde = new CreateOrDeleteExpression();
							cde.deleteVarList(curGDBNamesdata, fCommandControl, new ImmediateRequestMonitor() {
								@Override
								protected void handleCompleted() {
									rm.setData(curExprdata);
									rm.done();
								}
							});
						} else {
							rm.setData(curExprdata);
							rm.done();
						}
					}
				});
			}
		});
	}

	/**
	 * DWARF counterpart of doLargeArrayExpression, run on the session executor. Group boundaries
	 * come from the DWARF element count, and each group is filled at once with the DWARF element
	 * nodes rather than expanded through GDB later.
	 */
	private void buildArrayGroups(ExpressionNode dwarfNode, ExpressionNode node, boolean hasParentFormat,
			String parentFormat, IMICommandControl fCommandControl, RequestMonitor rm) {
		fCommandControl.getSession().getExecutor().execute(() -> {
			node.children.clear();
			// Use DWARF DIE children count as the source of truth for groups.
			int dwarfSize = dwarfNode.children.size();
			List<List<Integer>> subAryList = splitChildrenItems(dwarfSize, LiveViewLimitChildSize);

			String castExpression = node.fullExpression;
			final List<ExpressionNode> groupNodeList = new ArrayList<>();

			for (int i = 0; i < subAryList.size(); i++) {
				int first = 0;
				int second = 0;
				for (int j = 0; j < i; j++) {
					first += subAryList.get(j).size();
				}
				for (int j = 0; j <= i; j++) {
					second += subAryList.get(j).size();
				}
				// Clamp to actual child count
				if (first >= dwarfSize) {
					// This group is entirely beyond DWARF range; skip
					System.out.println("WARN: group range [" + first + "," + second + ") exceeds DWARF children "
							+ dwarfSize + " for " + node.fullExpression);
					continue;
				}
				{
					// Cap the group end at the DWARF child count
					int end = Math.min(second, dwarfSize);
					String name = "[" + first + "..." + (end - 1) + "]"; //$NON-NLS-1$ //$NON-NLS-2$
					String newExpression = "*((" + castExpression + ")+" + first + ")@" + (end - first); //$NON-NLS-1$ //$NON-NLS-2$
					ExpressionNode childNode = new ExpressionNode();
					childNode.init(name, newExpression, node.format);
					childNode.setCastingIndexAndNumChildrenHint(first, end);
					// Group address belongs to this slice, not to the parent base.
					String firstSize = dwarfNode.children.get(first).size;
					// Each group's address is the array base plus first times the element size of
					// the first DWARF child in the slice. An empty size gives 0, which keeps the
					// base address.
					int elemSize = (firstSize != null && !firstSize.isEmpty()) ? Integer.parseInt(firstSize) : 0;
					childNode.address = toGroupAddress(dwarfNode.address, first, elemSize);
					String groupAddrHex = childNode.address;
					LiveDwarfVariableProvider groupDp = getDwarfProvider();
					if (groupDp != null && groupAddrHex != null && groupAddrHex.startsWith("0x")) { //$NON-NLS-1$
						try {
							long groupAddr = Long.parseLong(groupAddrHex.substring(2), 16);
							// When the provider has a symbolic form of the slice address, it
							// becomes the group's displayed value.
							String groupVal = groupDp.symbolicAddress(node.fullExpression, groupAddr);
							if (groupVal != null) {
								childNode.value = groupVal;
							}
						} catch (NumberFormatException e) { /* ignore */ }
					}
					// The type gets the slice length, so "int [250]" becomes "int [100]" for a
					// full group. A type with no bracket after its first character is copied
					// unchanged.
					String typeWithSize = dwarfNode.type;
					int bracket = typeWithSize.lastIndexOf('[');
					childNode.type = bracket > 0
							? typeWithSize.substring(0, bracket) + "[" + (end - first) + "]" //$NON-NLS-1$
							: dwarfNode.type;
					// With 4-byte elements, a 100-element group has size "400"; an element size of
					// 0 gives "0".
					childNode.size = String.valueOf(elemSize * (end - first));
					childNode.childNum = end - first;
					childNode.fBasicType = BasicType.array;
					childNode.isValid = true;
					childNode.isParsed = true;
					childNode.isGlobal = true;
					// Move actual element nodes (with their DWARF encoding) into group
					for (int idx = first; idx < end; idx++) {
						// The DWARF element objects themselves are attached to the group, so their
						// encodings and addresses carry over. Only valid elements get the parent
						// or saved format.
						ExpressionNode elem = dwarfNode.children.get(idx);
						if (elem.isValid) {
							if (hasParentFormat) {
								elem.format = parentFormat;
							}
							String code = elem.getBarcode();
							if (factory.expFormatMap.containsKey(code)) {
								String format = factory.expFormatMap.get(code);
								if (!format.trim().isEmpty()) {
									elem.format = format.trim();
								} else {
									factory.expFormatMap.remove(code);
								}
							}
						}
						childNode.addChild(elem);
					}
					childNode.isChildParsed = true;
					node.addChild(childNode);
					groupNodeList.add(childNode);
				}
			}
			// The tree is refreshed before the group formats below are applied, and rm completes
			// only after both.
			node.isChildParsed = true;
			factory.refreshTree(node, false);

			for (ExpressionNode groupNode : groupNodeList) {
				if (hasParentFormat) {
					groupNode.format = parentFormat;
				}
				String code = groupNode.getBarcode();
				if (factory.expFormatMap.containsKey(code)) {
					String format = factory.expFormatMap.get(code);
					if (!format.trim().isEmpty()) {
						groupNode.format = format.trim();
					} else {
						factory.expFormatMap.remove(code);
					}
				}
			}
			rm.done();
		});
	}

	/**
	 * Computes base + first * elemSize in 64-bit arithmetic and prints it as upper-case hex with
	 * at least eight digits. For example, base 0x20000000, first 100 and size 4 give 0x20000190. A
	 * null, non-0x or unparsable base, or a size of 0 or less, returns the base unchanged.
	 */
	private static String toGroupAddress(String baseHex, int first, int elemSize) {
		if (baseHex == null || !baseHex.startsWith("0x") || elemSize <= 0) {
			return baseHex;
		}
		try {
			long base = Long.parseLong(baseHex.substring(2), 16);
			return String.format("0x%08X", base + (long) first * elemSize);
		} catch (NumberFormatException e) {
			return baseHex;
		}
	}

	/**
	 * Fills a range group with element expressions indexed directly on the parent's full
	 * expression; the group's own @ expression is not used. If castingIndex is 100 and
	 * fNumChildrenHint is 200 under buf, the children are buf[100] through buf[199]. A root node
	 * uses its own expression, and no GDB command is sent.
	 */
	private void doArrayRangeExpression(final ExpressionNode node, final IMICommandControl fCommandControl,
			final DataRequestMonitor<List<ExpressionNode>> parentRequestMonitor) {
		node.children.clear();
		String exprName = "";
		if (node.parent == null) {
			exprName = node.fullExpression;
		} else {
			exprName = node.parent.fullExpression;
		}
		int thisCastingIndex = node.castingIndex;
		final List<ExpressionNode> childrenNodeList = new ArrayList<>();

		for (int k = thisCastingIndex; k < node.fNumChildrenHint; k++) {
			String fullExpr = exprName + "[" + k + "]";
			ExpressionNode childNode = new ExpressionNode();
			childNode.init(fullExpr, fullExpr, node.format);
			node.addChild(childNode);
			childrenNodeList.add(childNode);
		}

		parentRequestMonitor.setData(childrenNodeList);
		parentRequestMonitor.done();

	}

	/**
	 * Builds children from GDB's child listing, one node per expression, shaped by the parent's
	 * kind. The counting monitor's count equals the listing size, and every entry calls done
	 * exactly once, including error entries and access labels resolved later. So
	 * parentRequestMonitor fires only after the last access label's members arrive.
	 */
	private void doOtherExpression(final ExpressionNode node, final IMICommandControl fCommandControl,
			final DataRequestMonitor<List<ExpressionNode>> parentRequestMonitor) {
		getSubExpressions(node.gdbName, node.childNum, fCommandControl,
				new ImmediateDataRequestMonitor<List<ChildExprInfo>>() {
					@Override
					protected void handleCompleted() {
						node.children.clear();
						List<ChildExprInfo> curExprdata = getData();
						if (curExprdata == null || curExprdata.isEmpty()) {
							parentRequestMonitor.done();
							return;
						}
						final List<ExpressionNode> childrenNodeList = new ArrayList<>();
						String parentExpr = node.fullExpression;
						CountingRequestMonitor crq = new CountingRequestMonitor(ImmediateExecutor.getInstance(),
								new ImmediateRequestMonitor() {
									@Override
									protected void handleCompleted() {
										parentRequestMonitor.setData(childrenNodeList);
										parentRequestMonitor.done();
									}
								});
						crq.setDoneCount(curExprdata.size());
						for (ChildExprInfo childExpr : curExprdata) {
							String exp = childExpr.getExp();
							if (childExpr.isERROR()) {
								crq.done();
								continue;
							}
							String curShowName = exp;
							String curFullExpr = exp;
							String curFormat = "";
							// curVarExpr names GDB's child variable for an access label, which
							// getSubExpressions then lists with no upper bound on the count.
							String curVarExpr = node.gdbName + "." + exp;
							if (isAccessQualifier(exp) == true) {
								getSubExpressions(curVarExpr, Integer.MAX_VALUE, fCommandControl,
										new ImmediateDataRequestMonitor<List<ChildExprInfo>>() {
											@Override
											protected void handleCompleted() {
												List<ChildExprInfo> curAccessExprdata = getData();
												if (curAccessExprdata != null && !curAccessExprdata.isEmpty()) {
													for (ChildExprInfo accessExpr : curAccessExprdata) {
														if (accessExpr.isERROR()) {
															continue;
														}
														String accessExp = accessExpr.getExp();
														String curAccessShowName = accessExp;
														String accessparentExpr = node.fullExpression;
														String curAccessFormat = "";
														// Members under an access label hang directly from
														// node. Struct members become (s).x and pointer
														// members (p)->x. Array entries become (a)[i], shown
														// as the parent expression followed by [i] and given
														// the parent's format.
														String curAccessFullExpr = "(" + accessparentExpr + ")." + accessExp;
														if (node.fBasicType == BasicType.array) {
															curAccessShowName = accessparentExpr + "[" + accessExp + "]";
															curAccessFullExpr = "(" + accessparentExpr + ")[" + accessExp + "]";
															curAccessFormat = node.format;
														} else if (node.fBasicType == BasicType.pointer) {
															curAccessFullExpr = "(" + accessparentExpr + ")->" + accessExp;
														}
														ExpressionNode childNode = new ExpressionNode();
														childNode.init(curAccessShowName, curAccessFullExpr, curAccessFormat);
														node.addChild(childNode);
														childrenNodeList.add(childNode);
													}
													crq.done();
													return;
												}
												crq.done();
											}
										});

							} else {
								if (exp.equals(childExpr.getType())) {
									// The child expression equals its type name: access it through a cast of the parent
									String baseName = exp.contains("::") ? "'" + exp + "'" : exp;
									// Whether the parent is a pointer comes from its parsed GDB
									// type when present, otherwise from its basic type. A scoped
									// name is quoted, so ns::Base becomes 'ns::Base'. Pointer
									// parents are cast directly, as in *(struct Base*)(p); other
									// parents are cast through their address, as in *(struct
									// Base*) &s.
									boolean ptrBase = node.fGdbType != null
											? node.fGdbType.getType() == GDBTypeParser.POINTER
											: node.fBasicType == BasicType.pointer;
									String rebuiltExpr = ptrBase
											? "*(struct " + baseName + "*)(" + parentExpr + ")"
											: "*(struct " + baseName + "*) &" + parentExpr;
									ExpressionNode childNode = new ExpressionNode();
									childNode.init(exp, rebuiltExpr, node.format);
									node.addChild(childNode);
									childrenNodeList.add(childNode);
									crq.done();
								} else {
									// For a pointer parent, an expression containing '*' is the
									// dereferenced target and becomes *(p); any other child is a
									// member reached with ->. Array children become (a)[i], shown
									// as name[i] with the parent's format. All other children are
									// struct members, (s).x.
									if (node.fBasicType == BasicType.pointer) {
										if (exp != null && exp.contains("*")) {
											curFullExpr = "*(" + parentExpr + ")";
										} else {
											curFullExpr = "(" + parentExpr + ")->" + exp;
										}
									} else if (node.fBasicType == BasicType.array) {
										curShowName = node.name + "[" + exp + "]";
										curFullExpr = "(" + parentExpr + ")[" + exp + "]";
										curFormat = node.format;
									} else {
										curFullExpr = "(" + parentExpr + ")." + exp;
									}
									ExpressionNode childNode = new ExpressionNode();
									childNode.init(curShowName, curFullExpr, curFormat);
									node.addChild(childNode);
									childrenNodeList.add(childNode);
									crq.done();
								}
							}
						}
					}
				});
	}

	/**
	 * Rebuilds node's children by one of three routes. A valid global that the provider resolves
	 * takes its children from DWARF, grouped when it is an array over LiveViewLimitChildSize. A
	 * node without a GDB variable gets one first, and the method then runs again. Otherwise the
	 * children come from GDB. Invalid nodes end with no children.
	 */
	public void parseChildrenNodes(IMICommandControl fCommandControl, ExpressionNode node, RequestMonitor rm) {
		// An explicit format other than natural on the parent is pushed down to the new children.
		String parentFormat = node.format.trim();
		boolean hasParentFormat = !parentFormat.isEmpty() && !parentFormat.equals("natural");
		node.children.clear();
		if (!node.isValid) {
			rm.done();
			return;
		}

		// ── DWARF shortcut: build children from DWARF type information ──
		LiveDwarfVariableProvider provider = getDwarfProvider();
		boolean dwarfHit = false;
		if (provider != null && provider.isGlobalVariable(node.fullExpression)) {
			ExpressionNode dwarfNode = provider.buildVariableNode(node.fullExpression);
			if (dwarfNode != null && !dwarfNode.isDwarfUnresolved) {
				// The large-array case is decided by the live node's kind and count; the DWARF
				// node only supplies the elements.
				if (node.fBasicType == BasicType.array && node.childNum > GDBFactory.LiveViewLimitChildSize) {
					// Large array: build groups from the DWARF children.
					dwarfHit = true;
					buildArrayGroups(dwarfNode, node, hasParentFormat, parentFormat, fCommandControl, rm);
				} else if (!dwarfNode.children.isEmpty()) {
					// A DWARF node without children leaves dwarfHit false, so the node falls
					// through to the GDB route below.
					dwarfHit = true;
					fCommandControl.getSession().getExecutor().execute(() -> {
						// Clear existing (possibly GDB-created) children first
						node.children.clear();
						node.children.addAll(dwarfNode.children);
						node.isChildParsed = true;
						factory.refreshTree(node, false);
						// rm completes before the value refresh and before the formats are
						// applied, so callers see the children immediately. refreshValues gets a
						// fresh monitor whose outcome is not reported anywhere.
						rm.done();
						refreshValues(false, fCommandControl, new ImmediateRequestMonitor());
						// Apply parent and saved formats to the DWARF children
						for (ExpressionNode expressionNode : dwarfNode.children) {
							if (expressionNode.isValid) {
								if (hasParentFormat) {
									expressionNode.format = parentFormat;
								}
								String code = expressionNode.getBarcode();
								if (factory.expFormatMap.containsKey(code)) {
									String format = factory.expFormatMap.get(code);
									if (!format.trim().isEmpty()) {
										expressionNode.format = format.trim();
									} else {
										factory.expFormatMap.remove(code);
									}
								}
							}
						}
					});
				}
			}
		}
		if (dwarfHit) {
			return;
		}

		if (node.gdbName == null || node.gdbName.isEmpty()) {
			CreateOrDeleteExpression cde = new CreateOrDeleteExpression();
			cde.createVarListForNodes(Collections.singletonList(node), fCommandControl,
					new ImmediateDataRequestMonitor<List<MILiveVar>>() {

						@Override
						protected void handleCompleted() {
							for (MILiveVar var : cde.getList()) {
								if (var == null) {
									continue;
								}
								if (var.isERROR()) {
									continue;
								}
								// Only the reply whose expression equals the node's full
								// expression is applied; null and error entries are skipped.
								if (node.fullExpression.equals(var.getExp())) {
									// For array types, a non-empty value shown before creation is
									// restored after setCreateInfo and is not marked as changed.
									String keepValue = node.value;
									node.setCreateInfo(var);
									if (ExpressionNode.isArrayType(var.getType())
											&& keepValue != null && !keepValue.isEmpty()) {
										node.setValue(keepValue);
										node.isValueChanged = false;
									}
									break;
								}
							}

							// Runs again once the node has a gdbName, so the GDB child listing
							// below can proceed; a variable GDB could not create ends here.
							if (node.gdbName == null || node.gdbName.isEmpty())
								rm.done();
							else
								parseChildrenNodes(fCommandControl, node, rm);
						}
					});
			return;
		}
		fCommandControl.getSession().getExecutor().execute(() -> {
			// Need to acquire children information from GDB@Server
			ImmediateDataRequestMonitor<List<ExpressionNode>> immdrq = new ChildParseMonitor(this, node, rm,
					fCommandControl, hasParentFormat, parentFormat);
			// ChildParseMonitor receives the built children along with rm and the parent format.
			// Each builder below fills node.children itself before handing the same list on.
			if (node.fBasicType == BasicType.array && node.childNum > GDBFactory.LiveViewLimitChildSize) {
				doLargeArrayExpression(node, fCommandControl, immdrq);
			} else if (node.fBasicType == BasicType.array && node.childNum <= GDBFactory.LiveViewLimitChildSize
					&& node.fNumChildrenHint > 0) {
				// An array at or under the limit with a positive fNumChildrenHint is expanded by
				// index from castingIndex instead of through GDB.
				doArrayRangeExpression(node, fCommandControl, immdrq);
			} else {
				doOtherExpression(node, fCommandControl, immdrq);
			}
		});
	}

	// ── Level-by-level expansion with progress callback ─────────────────

	/**
	 * Expand all nodes under {@code root} level-by-level up to {@code maxLevel}. Each level uses a CountingRequestMonitor to batch all parseChildrenNodes calls at that depth, then proceeds to the next level.
	 *
	 * @param root the root node to expand
	 * @param maxLevel maximum depth (0 = root only, 1 = one level of children, etc.)
	 * @param fCommandControl the command control
	 * @param onProgress receives completion percentage [0,100] after each level
	 * @param rm completion monitor
	 */
	public void expandNodeDeep(final ExpressionNode root, final int maxLevel,
			final IMICommandControl fCommandControl, final IntConsumer onProgress,
			final RequestMonitor rm) {
		// A null or invalid root completes rm without reporting any progress.
		if (root == null || !root.isValid) {
			rm.done();
			return;
		}
		fCommandControl.getSession().getExecutor().execute(() -> {
			// Start from level 0 (root itself)
			List<ExpressionNode> level = new ArrayList<>();
			level.add(root);
			expandLevel(root, level, 0, maxLevel, fCommandControl, onProgress, rm);
		});
	}

	/**
	 * A negative maxLevel never stops on depth, so the walk runs until no expandable children
	 * remain. maxLevel 0 reports 100 and stops before touching the root.
	 */
	private void expandLevel(final ExpressionNode root, final List<ExpressionNode> level,
			final int depth, final int maxLevel, final IMICommandControl fCommandControl,
			final IntConsumer onProgress, final RequestMonitor rm) {
		if (maxLevel >= 0 && depth >= maxLevel) {
			onProgress.accept(100);
			rm.done();
			return;
		}
		final List<ExpressionNode> needsExpand = new ArrayList<>();
		// Only valid nodes whose children are not yet parsed are expanded: arrays, composites, and
		// nodes that report children but hold none. The rest of the level is still passed on, so
		// their existing children are visited.
		for (ExpressionNode n : level) {
			if (n.isValid && !n.isChildParsed && (n.fBasicType == BasicType.array
					|| n.fBasicType == BasicType.composite
					|| (n.childNum > 0 && n.children.isEmpty()))) {
				needsExpand.add(n);
			}
		}
		if (needsExpand.isEmpty()) {
			continueToNextLevel(root, level, depth, maxLevel, fCommandControl, onProgress, rm);
			return;
		}
		// All parseChildrenNodes calls at this depth run concurrently. Each completion, successful
		// or not, counts toward moving to the next level.
		final CountingRequestMonitor batchRM = new CountingRequestMonitor(
				ImmediateExecutor.getInstance(),
				new ImmediateRequestMonitor() {
					@Override
					protected void handleCompleted() {
						continueToNextLevel(root, level, depth, maxLevel,
								fCommandControl, onProgress, rm);
					}
				});
		batchRM.setDoneCount(needsExpand.size());
		for (ExpressionNode n : needsExpand) {
			parseChildrenNodes(fCommandControl, n, new ImmediateRequestMonitor() {
				@Override
				protected void handleCompleted() {
					batchRM.done();
				}
			});
		}
	}

	private void continueToNextLevel(final ExpressionNode root, final List<ExpressionNode> level,
			final int depth, final int maxLevel, final IMICommandControl fCommandControl,
			final IntConsumer onProgress, final RequestMonitor rm) {
		// The next level takes every child that is an array or composite or reports children,
		// whether or not it is already expanded. expandLevel filters out the parsed ones, so their
		// children are still reached.
		List<ExpressionNode> nextLevel = new ArrayList<>();
		for (ExpressionNode n : level) {
			for (ExpressionNode child : n.children) {
				if (child.fBasicType == BasicType.array
						|| child.fBasicType == BasicType.composite
						|| child.childNum > 0) {
					nextLevel.add(child);
				}
			}
		}
		if (nextLevel.isEmpty()) {
			// Progress is (depth + 1) * 100 / maxLevel in integer steps, so with maxLevel 4 the
			// levels report 25, 50, 75 and 100; an unlimited walk reports 100 at each level. DWARF
			// encodings are copied into the tree only when the walk ends here, not when the depth
			// limit ends it.
			int pct = maxLevel > 0 ? (depth + 1) * 100 / maxLevel : 100;
			onProgress.accept(pct);
			fillDwarfEncoding(root);
			rm.done();
		} else {
			int pct = maxLevel > 0 ? (depth + 1) * 100 / maxLevel : 100;
			onProgress.accept(pct);
			expandLevel(root, nextLevel, depth + 1, maxLevel, fCommandControl, onProgress, rm);
		}
	}

	/**
	 * Reads the displayed nodes on the UI thread, then moves command work to the session executor.
	 * Only valid, non-optimized basic or unknown nodes in the requested global or local scope are
	 * considered. Those with ELF parsing on, no bit-unresolved flag, a DWARF encoding, an address
	 * and a supported size are read as raw memory; the rest are updated by GDB variable name.
	 */
	final void updateItems(final boolean isSingleOnce, final boolean isUpdateGlobal, final boolean justUpdateNeed,
			final IMICommandControl fCommandControl, final RequestMonitor parentRequestMonitor) {
		factory.asyncExec(() -> {
			if (fTreeViewer.getTree().isDisposed()) {
				parentRequestMonitor.done();
				return;
			}
			List<ExpressionNode> showNodeList = fView.getDisplayedNode();
			// An empty display or an unusable session skips all work. The monitor is completed on
			// this thread only when there is no control or session; otherwise it is completed
			// later through the session executor.
			if (showNodeList.isEmpty() || (fCommandControl == null || fCommandControl.getSession() == null || !fCommandControl.getSession().isActive())) {
				if (fCommandControl == null || fCommandControl.getSession() == null) {
					parentRequestMonitor.done();
					return;
				}
			} else {
				// Use DWARF encoding to optimize leaf variables via
				// -data-read-memory-bytes, falling back to
				// GDB variable updates for the rest.
				final Map<String, ExpressionNode> itemWithGDBNames = new HashMap<>();
				final List<MemorySlot> allSlots = new ArrayList<>();

				for (ExpressionNode node : showNodeList) {
					if (!node.isValid) continue;
					if (node.isOptimized) continue;
					if ((!isUpdateGlobal && node.isGlobal) || (isUpdateGlobal && !node.isGlobal)) {
						continue;
					}
					if (node.fBasicType == BasicType.basic
							|| node.fBasicType == BasicType.unknown) {
						String gdbName = node.gdbName;
						// Skip memory read for unresolved bit-fields and for nodes
						// without DWARF encoding, address or size.
						if ((factory == null || factory.elfParseEnabled)
								&& !node.bitUnresolved
								&& node.dwarfEncoding != 0
								&& !node.address.isEmpty() && !node.size.isEmpty()) {
							try {
								// The address is parsed as hex after its first two characters. A
								// failed parse, or a non-numeric size, sends the node to the GDB
								// path.
								long addr = Long.parseLong(node.address.substring(2), 16);
								int sz = Integer.parseInt(node.size);
								if (isMemorySizeSupported(node, sz)) {
									allSlots.add(new MemorySlot(addr, sz, node));
									continue;
								}
							} catch (NumberFormatException e) {
							}
						}
						// Nodes read from memory never enter this map, so each displayed leaf is
						// updated by exactly one route.
						if (!gdbName.isEmpty()) {
							itemWithGDBNames.put(gdbName, node);
						}
					}
				}

				boolean hasMemoryWork = !allSlots.isEmpty();
				if (!hasMemoryWork && itemWithGDBNames.isEmpty()) {
					fCommandControl.getSession().getExecutor().execute(() -> parentRequestMonitor.done());
					return;
				}

				fCommandControl.getSession().getExecutor().execute(() -> {
					final CountingRequestMonitor crq = new CountingRequestMonitor(
							ImmediateExecutor.getInstance(),
							new SlotUpdateMonitor(this, allSlots, itemWithGDBNames, isSingleOnce, justUpdateNeed,
									fCommandControl, parentRequestMonitor));

					int memoryBlockCount = 0;
					if (hasMemoryWork) {
						// ── Deduplicate and merge consecutive addresses ──
						allSlots.sort(Comparator.comparingLong(s -> s.addr));
						// Deduplicate by address, take max size
						Map<Long, List<ExpressionNode>> addrMap = new LinkedHashMap<>();
						// Slots that share an address collapse into one read whose size is the
						// largest node size there, but never less than 4 bytes. Nodes of size 2
						// and 4 at 0x1000 read 4 bytes, and a lone 1-byte node still reads 4.
						for (MemorySlot slot : allSlots) {
							addrMap.computeIfAbsent(slot.addr, k -> new ArrayList<>()).add(slot.node);
						}

						List<MemorySlot> uniqueSlots = new ArrayList<>();
						for (Map.Entry<Long, List<ExpressionNode>> e : addrMap.entrySet()) {
							int s = 4; // default
							for (ExpressionNode n : e.getValue()) {
								String sz = n.size;
								if (sz != null && !sz.isEmpty()) {
									try {
										s = Math.max(s, Integer.parseInt(sz));
									} catch (NumberFormatException ex) {
										System.out.println("ERROR: invalid size '" + sz + "' for " + n.name);
									}
								}
							}
							// Only the first node is kept in the merged slot. The other nodes at
							// that address stay reachable through addrMap, which goes to
							// MemoryReadMonitor with the block.
							uniqueSlots.add(new MemorySlot(e.getKey(), s, e.getValue().get(0)));
						}
						uniqueSlots.sort(Comparator.comparingLong(s -> s.addr));

						// Merge consecutive blocks
						List<List<MemorySlot>> blocks = new ArrayList<>();
						List<MemorySlot> currentBlock = new ArrayList<>();
						currentBlock.add(uniqueSlots.get(0));
						// uniqueSlots is not empty here because hasMemoryWork was true. A slot
						// joins the current block only when it starts exactly where the previous
						// one ends: 0x1000 size 4 and 0x1004 size 4 form one 8-byte read, while
						// 0x1010 size 2 starts a new 2-byte read. Gaps and overlaps both start a
						// new block.
						for (int i = 1; i < uniqueSlots.size(); i++) {
							MemorySlot prev = uniqueSlots.get(i - 1);
							MemorySlot curr = uniqueSlots.get(i);
							if (curr.addr == prev.addr + prev.size) {
								currentBlock.add(curr);
							} else {
								blocks.add(currentBlock);
								currentBlock = new ArrayList<>();
								currentBlock.add(curr);
							}
						}
						blocks.add(currentBlock);

						memoryBlockCount = blocks.size();

						// ── Read merged memory blocks ──
						for (List<MemorySlot> block : blocks) {
							long headAddr = block.get(0).addr;
							long tailAddr = block.get(block.size() - 1).addr + block.get(block.size() - 1).size;
							// Each block becomes one read from its head address over its whole
							// byte span. MemoryReadMonitor is given the block, crq and addrMap, so
							// every node at each read address can be reached.
							int totalBytes = (int) (tailAddr - headAddr);
							fCommandControl.queueCommand(
									new MIDataReadMemoryBytes(fCommandControl.getContext(),
											"0x" + Long.toHexString(headAddr), 0L, totalBytes),
									new MemoryReadMonitor(this,
											ImmediateExecutor.getInstance(), crq, crq,
											headAddr, totalBytes, block, addrMap));
						}
					}

					// A done count of zero lets crq complete as soon as the count is set, so the
					// SlotUpdateMonitor chain still runs when there is no memory work.
					if (memoryBlockCount == 0) {
						crq.setDoneCount(0);
					} else {
						crq.setDoneCount(memoryBlockCount);
					}
				});
				return;
			}
			// Nothing to update, or the session is inactive
			if (fCommandControl != null && fCommandControl.getSession() != null) {
				fCommandControl.getSession().getExecutor().execute(() -> parentRequestMonitor.done());
			} else {
				parentRequestMonitor.done();
			}
		});
	}

	/**
	 * Runs the GDB update for the named nodes and applies the results on the UI thread. In need
	 * mode, only variables that GDB reports as changed get new data, and every other named node
	 * gets null update info. Otherwise the full list applies other info to each named node.
	 * parentRequestMonitor completes as soon as the UI work is scheduled, not after it runs.
	 */
	final void processGdbUpdate(final boolean isSingleOnce, final boolean justUpdateNeed,
			final Map<String, ExpressionNode> itemWithGDBNames,
			final IMICommandControl fCommandControl, final RequestMonitor parentRequestMonitor) {
		UpdateFunc upFunc = new UpdateFunc();
		upFunc.run(isSingleOnce, justUpdateNeed, itemWithGDBNames.keySet(), fCommandControl,
				new ImmediateRequestMonitor() {
					@Override
					protected void handleCompleted() {
						factory.asyncExec(() -> {
							List<ExpressionNode> updateNodes = new ArrayList<>();
							if (justUpdateNeed) {
								List<String> updatedGDBName = new ArrayList<>();
								List<MILiveChangeVar> curData = upFunc.getNeedList();
								for (MILiveChangeVar curVar : curData) {
									String curGDBName = curVar.getVarName();
									updatedGDBName.add(curGDBName);
									ExpressionNode node = itemWithGDBNames.get(curGDBName);
									if (node != null) {
										node.setUpdateInfo(curVar);
										updateNodes.add(node);
									}
								}
								fTreeViewer.update(updateNodes.toArray(), null);

								for (String curGDBName : itemWithGDBNames.keySet()) {
									if (updatedGDBName.contains(curGDBName))
										continue;
									ExpressionNode node = itemWithGDBNames.get(curGDBName);
									node.setUpdateInfo(null);
									fTreeViewer.update(node, null);
								}
								return;
							} else {
								if (!justUpdateNeed) {
									List<MILiveListVar> curData = upFunc.getAllList();
									for (MILiveListVar curVar : curData) {
										ExpressionNode node = itemWithGDBNames.get(curVar.getVarName());
										if (node != null && curVar != null) {
											node.setOtherInfo(curVar);
											fTreeViewer.update(node, null);
										}
									}
									return;
								}
							}
						});
						parentRequestMonitor.done();
					}
				});
	}

	/**
	 * Refreshes only global displayed nodes, and never as a single update. needMode selects the
	 * changed-only update, and UpdateItemsMonitor carries rm onward.
	 */
	public void refreshValues(final boolean needMode, final IMICommandControl fCommandControl,
			final RequestMonitor rm) {
		fCommandControl.getSession().getExecutor()
			.execute(() -> updateItems(false, true, needMode, fCommandControl, new UpdateItemsMonitor(this, needMode, fCommandControl, rm))); // Update the value of
		// nodes
	}

	/**
	 * Refresh all: parse pending root nodes, refresh enabled charts, then refresh values.
	 */
	public void refreshAll(final boolean deepParse, final boolean needMode, final boolean liveGuard,
			final IMICommandControl fCommandControl, final RequestMonitor rm) {
		// Runs in order: close unusable nodes, parse pending roots (a deep parse also retries
		// invalid ones), refresh each chart that has refresh enabled, then refresh values. With
		// liveGuard set and live refresh off, the value step is skipped. With no enabled charts, a
		// count of zero moves straight to it.
		closeUnAbleNode(new ImmediateRequestMonitor() {
			@Override
			protected void handleCompleted() {
				// Parse pending nodes, then refresh charts and values.
				ImmediateRequestMonitor afterParse = new ImmediateRequestMonitor() {
					@Override
					protected void handleCompleted() {
						List<XYChartView> validChartList = new ArrayList<>();
						for (XYChartView chart : factory.xyChartList) {
							if (chart.enableChartRefresh) {
								validChartList.add(chart);
							}
						}
						CountingRequestMonitor crq = new CountingRequestMonitor(ImmediateExecutor.getInstance(),
								new ImmediateRequestMonitor() {
									@Override
									protected void handleCompleted() {
										if (liveGuard && !factory.enableLiveRefresh) {
											rm.done();
										} else {
											refreshValues(needMode, fCommandControl, rm);
										}
									}
								});
						crq.setDoneCount(validChartList.size());
						for (XYChartView chart : validChartList) {
							// A chart whose refresh throws is counted as done, so the remaining
							// steps still run.
							try {
								chart.factory.refreshOnce(crq);
							} catch (RuntimeException e) {
								// Skip charts that cannot be refreshed
								crq.done();
							}
						}
					}
				};
				if (deepParse) {
					parseEnableAndUnParsedAndParsedInvalidNode(fCommandControl, afterParse);
				} else {
					parseEnableAndUnParsedNode(fCommandControl, afterParse);
				}
			}
		});
	}

	/**
	 * Assignment needs a GDB variable. A node without one has it created first, and
	 * AssignCreateMonitor, which holds the value, continues from there.
	 */
	public void editValue(final IMICommandControl fCommandControl, final ExpressionNode node, final String value,
			final RequestMonitor rm) {
		fCommandControl.getSession().getExecutor().execute(() -> {
			if (node.gdbName == null || node.gdbName.isEmpty()) {
				CreateOrDeleteExpression cde = new CreateOrDeleteExpression();
				cde.createVarListForNodes(Collections.singletonList(node), fCommandControl,
					new AssignCreateMonitor(this, cde, rm, node, fCommandControl, value));
			} else {
				doAssign(fCommandControl, node, value, rm);
			}
		});
	}

	/**
	 * The assign monitor's parent is rm, so rm completes with the assignment's status; the reply
	 * data is not used here.
	 */
	final void doAssign(IMICommandControl fCommandControl, ExpressionNode node, String value, RequestMonitor rm) {
		DataRequestMonitor<MIVarAssignInfo> drm = new DataRequestMonitor<MIVarAssignInfo>(ImmediateExecutor.getInstance(),
				rm);
		fCommandControl.queueCommand(new MIVarAssign(fCommandControl.getContext(), node.gdbName, value), drm);
	}

	// ── Memory-read optimization helpers ──────────────────────────────

	static class MemorySlot {
		/**
		 * One raw read request: start address, byte count and the node it belongs to. After
		 * merging in updateItems, the size can exceed the node's own size.
		 */
		final long addr;
		final int size;
		final ExpressionNode node;

		MemorySlot(long addr, int size, ExpressionNode node) {
			this.addr = addr;
			this.size = size;
			this.node = node;
		}
	}

	/**
	 * Runs on the UI thread. It drops charts flagged unused, asks the user for a variable and a
	 * target, then either opens a new chart view instance or adds the variable to the chosen
	 * existing chart. parentRequestMonitor completes on cancel, on a missing result, and after
	 * either outcome, including an open failure, which is shown in an error dialog.
	 */
	public void createXYChart(final String cNodeStr, final IMICommandControl fCommandControl,
			final RequestMonitor parentRequestMonitor) {
		HPECSWTUtil.asyncExec(() -> {
			// Remove chart views marked as unused
			java.util.List<XYChartView> deadCharts = new java.util.ArrayList<>();
			for (XYChartView chart : factory.xyChartList) {
				if (chart.factory.unused) {
					deadCharts.add(chart);
				}
			}
			factory.xyChartList.removeAll(deadCharts);
			AddVariableDialog dialog = new AddVariableDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), cNodeStr, factory, factory.xyChartList, fCommandControl);
			if (dialog.open() != org.eclipse.jface.window.Window.OK) {
				parentRequestMonitor.done();
				return;
			}
			XYChartNode resultNode = dialog.getResultNode();
			if (resultNode == null) {
				parentRequestMonitor.done();
				return;
			}
			String liveViewId = factory.fView.getViewSite().getId();

			if (dialog.isCreateNewChart()) {
				// The debug-time string is the secondary view ID, which lets several chart views
				// of this kind be open at once. The new view is wired to this factory and control
				// and registered before the variable is added.
				String secondID = TestPlugin.getDebugTime();
				try {
					XYChartView chartView = (XYChartView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("com.gs.live.view.xychart", secondID, IWorkbenchPage.VIEW_ACTIVATE);
					chartView.lFactory = factory;
					chartView.liveViewId = liveViewId;
					chartView.factory = new XYChartFactory(chartView);
					chartView.factory.setCommandControl(fCommandControl);
					chartView.initFactoryConfig();
					// Sync Live View auto-refresh state to new chart
					chartView.setAutoRefresh(factory.fView.autoRefreshAction.isChecked());
					factory.xyChartList.add(chartView);
					chartView.factory.addVariable(resultNode, null);
				} catch (PartInitException e) {
					MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Graph", e.getMessage());
				}
			} else {
				XYChartView targetChart = dialog.getTargetChartView();
				if (targetChart != null && targetChart.factory != null) {
					targetChart.factory.addVariable(resultNode, null);
				}
			}
			parentRequestMonitor.done();
		});
	}

	/**
	 * Estimates how many commands a value refresh needs: one per run of contiguous memory slots,
	 * plus one per GDB-named node that cannot be read from memory, and at least 1. Slots at 0x100
	 * (4 bytes), 0x104 (4) and 0x200 (2) with two GDB-only nodes give 2 runs + 2 = 4. Unlike
	 * updateItems, it does not merge equal addresses or check scope or ELF settings.
	 */
	public static int countMemoryQueries(List<ExpressionNode> nodes) {
		List<MemorySlot> slots = new ArrayList<>();
		int nonMemoryCount = 0;
		for (ExpressionNode node : nodes) {
			if (node.fBasicType != BasicType.basic && node.fBasicType != BasicType.unknown) {
				continue;
			}
			if (!node.isValid) {
				continue;
			}
			if (node.dwarfEncoding == 0 || node.address.isEmpty() || node.size.isEmpty()) {
				if (!node.gdbName.isEmpty()) {
					nonMemoryCount++;
				}
				continue;
			}
			try {
				long addr = Long.parseLong(node.address.substring(2), 16);
				int sz = Integer.parseInt(node.size);
				if (!isMemorySizeSupported(node, sz)) {
					if (!node.gdbName.isEmpty()) {
						nonMemoryCount++;
					}
					continue;
				}
				slots.add(new MemorySlot(addr, sz, node));
			} catch (NumberFormatException e) {
				if (!node.gdbName.isEmpty()) {
					nonMemoryCount++;
				}
			}
		}
		// With no memory slot, the result is the GDB-only count, but never 0.
		if (slots.isEmpty()) {
			return Math.max(nonMemoryCount, 1);
		}
		slots.sort(Comparator.comparingLong(s -> s.addr));
		int queryCount = 1 + nonMemoryCount;
		for (int i = 1; i < slots.size(); i++) {
			MemorySlot prev = slots.get(i - 1);
			MemorySlot curr = slots.get(i);
			if (curr.addr != prev.addr + prev.size) {
				queryCount++;
			}
		}
		return Math.max(queryCount, 1);
	}

	/**
	 * Splits indices 0 to num - 1 into consecutive lists of at most subSize. num 250 with subSize
	 * 100 gives [0..99], [100..199] and [200..249], and num 0 gives an empty list. subSize must be
	 * positive, or the modulo throws ArithmeticException.
	 */
	public static List<List<Integer>> splitChildrenItems(int num, int subSize) {
		int count = (num % subSize) == 0 ? num / subSize : num / subSize + 1;
		List<List<Integer>> subAryList = new ArrayList<>();

		for (int i = 0; i < count; i++) {
			int index = i * subSize;
			List<Integer> list = new ArrayList<>();
			int j = 0;
			while (j < subSize && index < num) {
				list.add(index++);
				j++;
			}

			subAryList.add(list);
		}

		return subAryList;
	}

}
