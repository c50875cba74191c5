/*
 * Holds the state behind a live expression tree view and turns the view's actions into tree
 * updates and calls on fView.gFactory. That state is the root expression list, a format map keyed
 * by barcode, the refresh settings and the registered XY charts. Each GDB request uses the
 * IMICommandControl taken from the view's live service, and its monitor queues tree work back to
 * the display. initExpr and saveState read and write the same memento keys. UI work goes through
 * asyncExec, which drops tasks once fView is null. A FreshLoop drives periodic refresh on its own
 * thread and Timer, and tryAutoRefresh closes the current loop before starting a new one.
 */
package com.gs.live.view.expression;

import com.gs.live.view.xychart.XYChartView;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.embedcdt.debug.gdbjtag.core.live.ILiveService;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class LiveFactory {

	/**
	 * Read by the refresh loop on every cycle and passed as the needMode argument of
	 * gFactory.refreshAll, so a change from any thread takes effect on the next cycle.
	 */
	public AtomicBoolean isNeedMode = new AtomicBoolean(false);

	public String version = "2026-11-09";

	public volatile LiveExpressionView fView;
	public TreeViewer fTreeViewer = null;
	/**
	 * Requested period in milliseconds between loop cycles. initExpr only accepts values from 10
	 * to 100000, and runAction may stretch it when many queries or charts are active.
	 */
	public volatile int refreshRate = 500;
	/**
	 * Set true by refreshForAllActions when the view's auto-refresh action is checked; while true,
	 * each loop cycle adds 3 ms per memory query of the displayed nodes to its period.
	 */
	public volatile boolean enableLiveRefresh = false;
	/**
	 * True while at least one consumer wants refresh (the view's auto-refresh or a counted chart);
	 * runAction stops the loop when it reads false.
	 */
	public volatile boolean enableAllRefresh = false;
	/**
	 * Persisted under "ElfParse"; copyAction uses it to choose between the M and V letters of the
	 * last column.
	 */
	public volatile boolean elfParseEnabled = true;

	/**
	 * Top-level expressions in display order. The synchronized wrapper locks single calls, so
	 * multi-step index work such as the swaps in upAction and downAction holds the list's own
	 * lock.
	 */
	public List<ExpressionNode> rootExprList = Collections.synchronizedList(new ArrayList<ExpressionNode>());
	/**
	 * Formats keyed by node barcode. formatAction adds entries only for child nodes, and saveState
	 * writes them as "Format" children.
	 */
	public Map<String, String> expFormatMap = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * Charts tied to this factory; refreshForAllActions removes those that are no longer views of
	 * the active page.
	 */
	public List<XYChartView> xyChartList = Collections.synchronizedList(new ArrayList<XYChartView>());
	/**
	 * Current refresh loop; tryAutoRefresh replaces it with a new instance instead of restarting
	 * it.
	 */
	private LiveFactory.FreshLoop loop = new FreshLoop();

	public LiveFactory(LiveExpressionView view) {
		fView = view;
	}

	public Display getDisplay() {
		return PlatformUI.getWorkbench().getDisplay();
	}

	// local method
	@SuppressWarnings("unused")
	private void countTime() {
		Instant start = Instant.now();

		Instant end = Instant.now();

		Duration timeElapsed = Duration.between(start, end);
		System.out.println("collectVisibleItems execution time: " + timeElapsed.toMillis() + " milliseconds");
	}

	public void initExpr(IMemento memento) {
		// Roots are cleared even for a null memento, so the view starts empty and the refresh
		// settings keep their current values.
		rootExprList.clear();
		if (memento == null) {
			return;
		}
		// flush time
		Integer in = memento.getInteger("fluashTime");
		// Out-of-range or missing values fall back to 500: a stored 5 or 200000 gives 500, while
		// 250 is kept.
		if (in != null && in >= 10 && in <= 100000) {
			refreshRate = in;
		} else {
			refreshRate = 500;
		}
		// elf parse
		Boolean elfParse = memento.getBoolean("ElfParse");
		if (elfParse != null) {
			elfParseEnabled = elfParse.booleanValue();
		}

		// read expressionList
		IMemento listMemento = memento.getChild("LiveResourceExpr");
		if (listMemento != null) {
			IMemento[] strs = listMemento.getChildren("Expr");
			if (strs != null) {
				for (IMemento iMemento : strs) {
					String exprStr = iMemento.getString("Expr");
					String formatStr = iMemento.getString("Format");
					Boolean isenable = iMemento.getBoolean("Enable");
					if (exprStr != null) {
						// A missing format becomes the empty string and a missing Enable flag
						// means enabled.
						if (formatStr == null) {
							formatStr = "";
						}
						if (isenable == null) {
							isenable = Boolean.TRUE;
						}
						// A name that is already a root is skipped, so the first of any duplicate
						// entries wins.
						boolean has = false;
						for (ExpressionNode expressionNode : rootExprList) {
							if (expressionNode.name.equals(exprStr)) {
								has = true;
								break;
							}
						}
						if (!has) {
							ExpressionNode node = new ExpressionNode();
							node.init(exprStr, formatStr);
							node.isEnable = isenable;
							rootExprList.add(node);
						}
					}
				}
			}
		}

		// read format
		expFormatMap.clear();
		// Format entries are stored under the same "LiveResourceExpr" child as the expressions and
		// are told apart by child type.
		if (listMemento != null) {
			IMemento[] strs = listMemento.getChildren("Format");
			if (strs != null) {
				for (IMemento iMemento : strs) {
					String str = iMemento.getString("Barcode");
					String formatStr = iMemento.getString("Format");
					expFormatMap.put(str, formatStr);
				}
			}
		}

		// refresh viewUI
		if (fTreeViewer != null) {
			// fTreeViewer is null until the view assigns it, so a call made before then only loads
			// the data.
			fTreeViewer.refresh();
		}
	}

	public IMemento saveState(IMemento memento) {
		// saver flush time
		memento.putInteger("fluashTime", refreshRate);

		memento.putBoolean("ElfParse", elfParseEnabled);

		// save expressionList
		IMemento listMemento = memento.createChild("LiveResourceExpr");
		for (ExpressionNode node : rootExprList) {
			// Rows with a blank name are not persisted.
			if (node.name.trim().isEmpty()) {
				continue;
			}
			IMemento imm = listMemento.createChild("Expr");
			imm.putString("Expr", node.name);
			if (node.format != null) {
				imm.putString("Format", node.format);
			}
			imm.putBoolean("Enable", node.isEnable);
		}

		// save expressionFormat
		if (!expFormatMap.isEmpty()) {
			for (String str : expFormatMap.keySet()) {
				String formatStr = expFormatMap.get(str);
				// Entries with a blank barcode or an empty format are left out.
				if (!str.trim().isEmpty() && !formatStr.isEmpty()) {
					IMemento imm = listMemento.createChild("Format");
					imm.putString("Barcode", str);
					imm.putString("Format", formatStr);
				}
			}
			return memento;
		}
		return memento;
	}

	// copy function
	/**
	 * @param copyLevl 0 -> name only; otherwise all columns
	 */
	public void copyAction(int copyLevl) {
		// Runs on the display thread because it reads the tree selection. Each selected node
		// becomes one tab-separated line, with either the name alone or ten columns. String.join
		// writes a null field as "null".
		getDisplay().asyncExec(() -> {
			List<ExpressionNode> nodes = getSelectNodes();
			if (!nodes.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (ExpressionNode node : nodes) {
					String[] rowData;
					if (copyLevl == 0) {
						rowData = new String[1];
						rowData[0] = node.name;
					} else {
						rowData = new String[10];
						rowData[0] = node.name;
						// The type column gets ":bitSize" only for bit fields; for example type
						// "uint32_t" with bitSize 3 gives "uint32_t:3".
						rowData[1] = (node.bitSize > 0 && node.type != null) ? (node.type + ":" + node.bitSize) : node.type;
						rowData[2] = node.value;
						rowData[3] = node.address;
						rowData[4] = node.size;
						rowData[5] = node.fullExpression;
						rowData[6] = node.format;
						rowData[7] = (node.bitOffset > 0) ? String.valueOf(node.bitOffset) : "";
						rowData[8] = (node.bitSize > 0) ? String.valueOf(node.bitSize) : "";
						// Last column: E when the node was ELF-parsed and DWARF-resolved,
						// otherwise G; then M when ELF parsing is on and the node has an address,
						// otherwise V. An ELF-resolved node with an address and parsing on gives
						// "EM".
						boolean elfSrc = node.isElfParsed && !node.isDwarfUnresolved;
						boolean memVal = elfParseEnabled && node.address != null && !node.address.isEmpty();
						rowData[9] = (elfSrc ? "E" : "G") + (memVal ? "M" : "V");
					}
					String rowStr = String.join("\t", rowData);
					sb.append(rowStr).append("\n");
				}
				// A clipboard is created per copy and disposed right after its contents are set.
				Clipboard clipboard = new Clipboard(getDisplay());
				TextTransfer textTransfer = TextTransfer.getInstance();
				clipboard.setContents(new String[] { sb.toString() }, new Transfer[] { textTransfer });
				clipboard.dispose();
			}

		});
	}

	// add function
	public void addAction(String fullExp) {
		ArrayList<String> exprList = new ArrayList<>();
		// A non-empty fullExp is passed in as the dialog's prefilled expression.
		if (!fullExp.isEmpty()) {
			exprList.add(fullExp);
		}
		ArrayList<String> formatList = new ArrayList<>();
		// On return, exprList holds one entry per non-blank line the user entered, or nothing on
		// cancel.
		OpenExpressionDialog(exprList, formatList, fView.getViewSite().getShell(), fView.getLiveService());

		if (!exprList.isEmpty()) {
			for (String exp : exprList) {
				// Every added expression gets the first format from the dialog.
				addExpression(exp, formatList.get(0));
			}
			// Deep refresh so the new roots are parsed against GDB.
			refreshAll(true);
		}
	}

	public void removeAction() {
		// Deletion is all or nothing: any selected child cancels the whole removal before a root
		// is touched.
		getDisplay().asyncExec(() -> {
			List<ExpressionNode> nodes = getSelectNodes();
			ExpressionNode needSelectedNode = null;
			boolean canRemove = true;

			if (rootExprList.isEmpty()) {
				fTreeViewer.refresh();
			}

			// A child node in the selection brings a warning and nothing is deleted.
			for (ExpressionNode node : nodes) {
				if (!rootExprList.contains(node)) {
					// A node that is neither a root nor has a parent is ignored rather than
					// blocking the removal.
					if (node.parent == null) {
						continue;
					}
					MessageBox mb = new MessageBox(fView.getViewSite().getShell(), SWT.SHEET | SWT.ICON_WARNING | SWT.OK);
					mb.setMessage("Please select the root expression to delete!");
					mb.open();
					canRemove = false;
					break;
				}
			}

			if (canRemove) {
				for (ExpressionNode node : nodes) {
					if (rootExprList.contains(node)) {
						// The neighbour is found before removal, while the node's index is still
						// valid, and the selection moves to it.
						needSelectedNode = getNeighboringNode(node);
						rootExprList.remove(node);
						fTreeViewer.refresh();

						if (needSelectedNode != null) {
							refreshTree(needSelectedNode, true);
						}
					}
				}
			}

		});
	}

	public void removeAllAction() {
		// Confirmation is only asked when there is something to remove; otherwise the tree is just
		// refreshed on the calling thread.
		if (!rootExprList.isEmpty()) {
			getDisplay().asyncExec(() -> {
				MessageBox msgbox = new MessageBox(fView.getViewSite().getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
				msgbox.setMessage("Remove all expressions?");
				int rc = msgbox.open();
				if (rc == SWT.YES) {
					rootExprList.clear();
					fTreeViewer.refresh();
				}
			});
		} else {
			fTreeViewer.refresh();
		}
	}

	public void upAction() {
		getDisplay().asyncExec(() -> {
			// Selected roots arrive sorted by list index, so the loop moves them top-down.
			List<ExpressionNode> roots = getSelectedRoots();
			if (roots.isEmpty()) {
				return;
			}
			boolean moved = false;
			synchronized (rootExprList) {
				for (ExpressionNode node : roots) {
					int currentIndex = rootExprList.indexOf(node);
					// A root whose predecessor is also selected stays put, which keeps selected
					// blocks together. With [A,B,C,D] and B,C selected, B swaps with A, giving
					// [B,A,C,D], then C swaps with A, giving [B,C,A,D]. With A,B selected nothing
					// moves.
					if (currentIndex > 0 && !roots.contains(rootExprList.get(currentIndex - 1))) {
						Collections.swap(rootExprList, currentIndex, currentIndex - 1);
						moved = true;
					}
				}
			}
			if (moved) {
				fTreeViewer.refresh();
				selectNodes(roots);
			}
		});
	}

	public void downAction() {
		getDisplay().asyncExec(() -> {
			List<ExpressionNode> roots = getSelectedRoots();
			if (roots.isEmpty()) {
				return;
			}
			boolean moved = false;
			synchronized (rootExprList) {
				// Mirror of upAction, walking from the lowest selected root upward so each root
				// can move into the slot freed below it.
				for (int i = roots.size() - 1; i >= 0; i--) {
					ExpressionNode node = roots.get(i);
					int currentIndex = rootExprList.indexOf(node);
					// currentIndex > -1 skips a root that was removed after the selection was
					// read.
					if (currentIndex > -1 && currentIndex < rootExprList.size() - 1 && !roots.contains(rootExprList.get(currentIndex + 1))) {
						Collections.swap(rootExprList, currentIndex, currentIndex + 1);
						moved = true;
					}
				}
			}
			if (moved) {
				fTreeViewer.refresh();
				selectNodes(roots);
			}
		});
	}

	public void testActive() {
		getDisplay().asyncExec(() -> {
			ExpressionNode node = getSelectNode();
			fView.getDisplayedNode();
			System.out.println(node);
		});
	}

	// enable and disable function
	public void enableAction() {
		getDisplay().asyncExec(() -> {
			List<ExpressionNode> changed = new ArrayList<>();
			// Only roots are enabled; selected children are ignored.
			for (ExpressionNode node : getSelectNodes()) {
				if (node != null && rootExprList.contains(node)) {
					node.isEnable = true;
					changed.add(node);
				}
			}
			if (!changed.isEmpty()) {
				// Deep refresh re-parses the enabled roots; then their rows are redrawn with the
				// last changed node selected.
				refreshAll(true);
				refreshTree(changed, false, false);
			}
		});
	}

	public void disableAction() {
		getDisplay().asyncExec(() -> {
			List<ExpressionNode> changed = new ArrayList<>();
			// Same as enableAction, but clears the flag on the selected roots.
			for (ExpressionNode node : getSelectNodes()) {
				if (node != null && rootExprList.contains(node)) {
					node.isEnable = false;
					changed.add(node);
				}
			}
			if (!changed.isEmpty()) {
				refreshAll(true);
				refreshTree(changed, false, false);
			}
		});
	}

	// reCall function
	public void reCallAction() {
		getDisplay().asyncExec(() -> {
			// Re-parses only the first selected node and leaves it collapsed.
			ExpressionNode node = getSelectNode();
			if (node != null) {
				singleNodeReCall(node, false);
			}
		});
	}

	public void graphAction() {
		getDisplay().asyncExec(() -> {
			ExpressionNode node = getSelectNode();
			if (node == null) {
				return;
			}
			String cNodeStr = node.getChartNodeStr();
			// A null chart string means the node cannot be charted.
			if (cNodeStr == null) {
				MessageBox mb = new MessageBox(fView.getViewSite().getShell(), SWT.SHEET | SWT.ICON_WARNING | SWT.OK);
				mb.setMessage("Please select a general or array expression");
				mb.open();
				return;
			}
			IMICommandControl fCommandControl = fView.getLiveService().getService(IMICommandControl.class);
			// The chart gets no LiveFactory here; refreshAll attaches this factory on its next
			// completion.
			fView.gFactory.createXYChart(cNodeStr, fCommandControl, new ImmediateRequestMonitor());
		});
	}

	public void formatAction(String format) {
		getDisplay().asyncExec(() -> {
			List<ExpressionNode> nodes = getSelectNodes();
			// Every selected node takes the format, but only child nodes are also recorded by
			// barcode in expFormatMap; roots keep theirs in node.format, which saveState writes.
			for (ExpressionNode node : nodes) {
				node.format = format;
				if (node.parent != null) {
					String code = node.getBarcode();
					expFormatMap.put(code, format);
				}
			}
			// When the view is unbound, the formats change only locally and no GDB request is
			// made.
			IMICommandControl fCommandControl = fView.isBound() ? fView.getLiveService().getService(IMICommandControl.class) : null;
			if (fCommandControl != null && !nodes.isEmpty()) {
				fView.gFactory.formatItemWithChild(format, nodes, fCommandControl, new ImmediateRequestMonitor() {
					@Override
					protected void handleCompleted() {
						// Once GDB has applied the formats, only the affected children reported by
						// gFactory are relabelled, then the values are re-read.
						List<ExpressionNode> newNodes = new ArrayList<>();
						for (ExpressionNode node : nodes) {
							newNodes.addAll(fView.gFactory.getNeedFormatChildrenNodes(format, node));
						}
						updateTree(newNodes);
						refreshValues();
					}
				});
			}
		});
	}

	// refresh system functions
	public void refreshForAllActions() {
		// counter
		int count = 0;

		// ableReFresh
		if (fView.autoRefreshAction.isChecked()) {
			// count tallies the consumers that need the loop; the view's own auto-refresh is one.
			enableLiveRefresh = true;
			count++;
		}

		// ableChartRefresh
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// With no active window, charts are neither pruned nor counted.
		if (window != null) {
			IWorkbenchPage page = window.getActivePage();
			IViewPart[] views = page.getViews();

			List<XYChartView> needDisAbleCharts = new ArrayList<>();

			// A chart is kept only if it equals one of the active page's views; the rest are
			// collected and removed afterwards, so the list is not changed while it is iterated.
			for (XYChartView chart : xyChartList) {
				boolean isContained = false;
				for (IViewPart part : views) {
					if (part.equals(chart)) {
						isContained = true;
						break;
					}
				}
				if (!isContained) {
					needDisAbleCharts.add(chart);
				}
			}
			// remove these not any more exist.
			xyChartList.removeAll(needDisAbleCharts);
			for (XYChartView chart : xyChartList) {
				// A chart counts when its factory is in use and its refresh action is enabled.
				if (!chart.factory.unused) {
					if (chart.isRefreshEnabledForAction()) {
						count++;
					}
				}
			}
		}

		// For example, auto-refresh off and one counted chart gives count 1, so the loop keeps
		// running.
		enableAllRefresh = count > 0 ? true : false;
	}

	public void disableAllChart() {
		for (XYChartView chart : xyChartList) {
			chart.disableView();
		}
	}

	public void disposeAllChart() {
		// Iterates a copy, so the list can change while the charts are disposed without disturbing
		// the loop.
		for (XYChartView chart : new ArrayList<>(xyChartList)) {
			chart.dispose();
		}
	}

	/**
	 * Updates the refresh status and optionally restarts the refresh loop.
	 * 
	 * @param needRunning if false , only update action status
	 */
	public void tryAutoRefresh(boolean needRunning) {
		// Nothing happens once the view, its site or its shell is gone.
		if (fView == null || fView.getViewSite() == null || fView.getViewSite().getShell().isDisposed()) {
			return;
		}
		asyncExec(() -> {
			refreshForAllActions();
			if (needRunning) {
				// The old loop is only flagged: its next runAction sees close, cancels its Timer
				// and returns. The new loop is then started from the display thread.
				loop.close = true;
				loop = new FreshLoop();
				getDisplay().asyncExec(() -> loop.run());
			}
		});
	}

	public void refreshValues() {
		// Re-reads values only (first argument false, no re-parse), and is a no-op when the view
		// is unbound or has no command control.
		if (fView == null || !fView.isBound()) {
			return;
		}

		IMICommandControl fCommandControl = fView.getLiveService().getService(IMICommandControl.class);
		if (fCommandControl == null) {
			return;
		}

		fView.gFactory.refreshValues(false, fCommandControl, new ImmediateRequestMonitor());
	}

	public void refreshAll(boolean deepParse) {
		// needMode defaults to false.
		refreshAll(deepParse, false);
	}

	public void refreshAll(boolean deepParse, boolean needMode) {
		if (fView == null || !fView.isBound()) {
			// When unbound, disabled roots are reset through closeUnAbleNode instead of querying
			// GDB.
			if (fView != null && !fView.isBound()) {
				closeUnAbleNode();
			}
			return;
		}

		IMICommandControl fCommandControl = fView.getLiveService().getService(IMICommandControl.class);
		if (fCommandControl == null) {
			return;
		}

		// The third argument is false here; the loop passes true.
		fView.gFactory.refreshAll(deepParse, needMode, false, fCommandControl, new ImmediateRequestMonitor() {
			@Override
			protected void handleCompleted() {
				// On completion the displayed rows are relabelled, then any chart still without a
				// LiveFactory is attached to this one and restarted.
				asyncExec(() -> {
					List<ExpressionNode> showNodeList = fView.getDisplayedNode();
					fTreeViewer.update(showNodeList.toArray(), null);

					for (XYChartView chart : xyChartList) {
						// if this chart is new created but did not rigister,
						// here will do some in register.
						if (!chart.factory.unused && chart.lFactory == null) {
							chart.lFactory = LiveFactory.this;
							chart.reStart();
						}
					}
				});
			}
		});
	}

	// collapse the tree and reset every root expression
	public void restoreExpressions(IMemento memento) {
		// Collapses the tree, then resets every root to its unparsed state, dropping its children.
		asyncExec(() -> {
			fTreeViewer.collapseAll();
			for (ExpressionNode node : rootExprList) {
				restoreSingleExpression(node);
			}
			fTreeViewer.refresh();
		});
	}

	public void restoreSingleExpression(ExpressionNode node) {
		// Children are cleared before init so old child nodes do not remain under the
		// re-initialised root.
		node.children.clear();
		node.init(node.name, node.fullExpression, node.format);
	}

	/**
	 * 1. full update node 2. refresh node 3. if needExpand, expand node
	 * 
	 * @param node
	 */
	public void singleNodeReCall(ExpressionNode node, boolean needExpand) {
		// Disabled nodes are left as they are.
		if (node == null || !node.isEnable) {
			return;
		}

		// The reset happens even when the view is unbound, in which case the node stays unparsed
		// until a later parse.
		restoreSingleExpression(node);

		if (fView != null && fView.isBound()) {
			IMICommandControl fCommandControl = fView.getLiveService().getService(IMICommandControl.class);
			if (fCommandControl != null) {
				// The steps run in order: parse the node, then its children, then refresh and
				// select it, then on the display thread collapse it and refresh it and its
				// children with the node selected, and expand it only if requested. The children
				// must be parsed before their rows are refreshed.
				fView.gFactory.parseNode(node, fCommandControl, new ImmediateRequestMonitor() {
					@Override
					public synchronized void done() {
						fView.gFactory.parseChildrenNodes(fCommandControl, node, new ImmediateRequestMonitor() {
							@Override
							public synchronized void done() {
								refreshTree(node, true);
								asyncExec(() -> {
									fTreeViewer.setExpandedState(node, false);
									if (!node.children.isEmpty()) {
										List<ExpressionNode> nList = new ArrayList<>();
										nList.add(node);
										nList.addAll(node.children);
										refreshTree(nList, true, true);
									}
									if (needExpand) {
										fTreeViewer.setExpandedState(node, true);
										fTreeViewer.refresh(node);
									}
								});
							}
						});
					}
				});
			}
		}
	}

	/**
	 * collapse the node, then parse its children if needed and expand it
	 * 
	 * @param node
	 */
	public void asyncExpandNode(ExpressionNode node) {
		asyncExec(() -> {
			// The node is collapsed first; it is expanded and refreshed only after its unparsed
			// children finish parsing.
			fTreeViewer.setExpandedState(node, false);
			if (!node.isChildParsed) {
				IMICommandControl fCommandControl = fView.getLiveService().getService(IMICommandControl.class);
				if (fCommandControl != null) {
					fView.gFactory.parseChildrenNodes(fCommandControl, node, new ImmediateRequestMonitor() {
						@Override
						public synchronized void done() {
							asyncExec(() -> {
								fTreeViewer.setExpandedState(node, true);
								fTreeViewer.refresh(node);
							});
						}
					});
				}
			}
		});
	}

	public void expandNode(ExpressionNode node) {
		// Like asyncExpandNode without the collapse; a node whose children are already parsed is
		// left as is.
		asyncExec(() -> {
			if (!node.isChildParsed) {
				IMICommandControl fCommandControl = fView.getLiveService().getService(IMICommandControl.class);
				if (fCommandControl != null) {
					fView.gFactory.parseChildrenNodes(fCommandControl, node, new ImmediateRequestMonitor() {
						@Override
						public synchronized void done() {
							asyncExec(() -> {
								fTreeViewer.setExpandedState(node, true);
								fTreeViewer.refresh(node);
							});
						}
					});
				}
			}
		});
	}

	/**
	 * set value to gdb with a specific node
	 * 
	 * @param node
	 * @param value
	 */
	public void editValue(ExpressionNode node, String value) {
		// Invalid nodes cannot be written.
		if (!node.isValid) {
			return;
		}
		IMICommandControl fCommandControl = fView.getLiveService().getService(IMICommandControl.class);
		if (fCommandControl != null) {
			fView.gFactory.editValue(fCommandControl, node, value, new ImmediateRequestMonitor() {
				@Override
				public synchronized void done() {
					// After GDB accepts the new value, all values are re-read so the tree shows
					// what the target holds.
					refreshValues();
				}
			});
		}
	}


	// ======================Extend Method======================
	private static void OpenExpressionDialog(ArrayList<String> expList, ArrayList<String> format, Shell shell, ILiveService liveService) {
		String expression = "";
		// expList serves as both the dialog's prefill and its result.
		format.clear();
		if (new ExpressionDialog(shell, expList, format, liveService).open() == Window.OK) {
			expression = expList.isEmpty() ? "" : expList.get(0);
			expList.clear();
			// On OK, the first entry is split into lines, each stripped and kept if non-empty;
			// "a\n  b \n\n" gives [a, b]. On cancel both lists are cleared, so the caller adds
			// nothing.
			String[] exps = expression.split("\n");
			for (String expStr : exps) {
				String newExpStr = expStr.strip();
				if (!newExpStr.isEmpty()) {
					expList.add(newExpStr);
				}
			}
		} else {
			expList.clear();
			format.clear();
		}
	}

	private void addExpression(String str, String format) {
		// A name that is already a root is ignored; otherwise the node is appended, and the tree
		// is refreshed and the node selected on the display thread.
		boolean has = false;
		for (ExpressionNode expressionNode : rootExprList) {
			if (expressionNode.name.equals(str)) {
				has = true;
				break;
			}
		}
		if (!has) {
			ExpressionNode node = new ExpressionNode();
			node.init(str, format);
			rootExprList.add(node);
			asyncExec(() -> {
				fTreeViewer.refresh();

				refreshTree(node, true);
			});
		}
	}

	public void asyncExec(Runnable runnable) {
		// If the view is already gone at call time, the task is not queued at all.
		if (fView != null) {
			// A task queued before the view closed is dropped when it runs after.
			getDisplay().asyncExec(() -> {
				if (fView != null)
					runnable.run();
			});
		}
	}

	public void setRealTime(long time) {
		// Shows a cycle time in milliseconds as "sss,mmm": seconds modulo 1000 and milliseconds,
		// each zero-padded to three digits. 1234 gives "001,234" and 65000 gives "065,000"; 0
		// shows "000,000" and a negative time shows "___,___".
		asyncExec(() -> {
			if (time == 0) {
				fView.realRatetext.setText("000,000");
			} else if (time < 0) {
				fView.realRatetext.setText("___,___");
			} else {
				StringBuilder traceBuilder = new StringBuilder();
				long seconds = (time / 1000) % 1000;
				if (seconds < 100) {
					traceBuilder.append('0');
				}
				if (seconds < 10) {
					traceBuilder.append('0');
				}
				traceBuilder.append(seconds);

				traceBuilder.append(',');

				long millis = time % 1000;
				if (millis < 100) {
					traceBuilder.append('0');
				}
				if (millis < 10) {
					traceBuilder.append('0');
				}
				traceBuilder.append(millis);

				fView.realRatetext.setText(traceBuilder.toString());
			}
		});
	}

	/**
	 * Each loop owns its own Timer and close flag. Restarting flags the old instance and creates a
	 * fresh one rather than reusing it, so a cycle still pending in the old loop stops itself on
	 * its next run. A loop that ends cancels its Timer.
	 */
	private class FreshLoop {

		/**
		 * Period for the current cycle, set on the display thread and read by the monitor that
		 * schedules the next cycle.
		 */
		private volatile int currentEffectiveRate = 0;
		private Timer timeService = new Timer();
		/**
		 * Measured GDB refresh times per cycle; getStableValue looks only at the latest 20.
		 */
		private List<Long> timesList = new ArrayList<>();
		private long startTime = 0;
		/**
		 * Starts true and is cleared by the constructor; tryAutoRefresh sets it to stop this loop.
		 */
		public volatile boolean close = true;

		public FreshLoop() {
			close = false;
		}

		private static long getStableValue(List<Long> values) {
			// median of the latest 20 items
			int windowSize = Math.min(20, values.size());
			List<Long> sortedValues = new ArrayList<>(values.subList(values.size() - windowSize, values.size()));

			Collections.sort(sortedValues);
			int middle = sortedValues.size() / 2;

			return sortedValues.get(middle);
		}

		public void run() {
			// runAction runs on a new thread so the caller's display thread is not held while
			// runAction waits in syncExec and issues GDB commands; later cycles continue on the
			// Timer thread.
			new Thread(() -> runAction()).start();

		}

		private void runAction() {
			// A closed loop clears its history, shows zero time and cancels its Timer.
			if (close) {
				timesList.clear();
				setRealTime(0);
				timeService.cancel();
				return;
			}

			// The period is computed on the display thread because it reads the view and the tree.
			getDisplay().syncExec(() -> {
				if (fView == null)
					return;
				// sync status for all refresh
				refreshForAllActions();

				int slowedRate = 0;

				// backend: 3ms per memory query
				List<ExpressionNode> showNodeList = null;
				// For example, with refreshRate 500, 50 memory queries add 150 and two refreshing
				// charts add 40, giving 190, so the period stays 500; 200 queries give 600, which
				// replaces 500.
				if (enableLiveRefresh) {
					showNodeList = fView.getDisplayedNode();
					int q = GDBFactory.countMemoryQueries(showNodeList);
					slowedRate += 3 * q;
				}

				// front: 20ms
				for (XYChartView chart : xyChartList) {
					if (chart.enableChartRefresh) {
						slowedRate += 20;
					}
				}

				if (refreshRate < slowedRate) {
					currentEffectiveRate = slowedRate;
				} else {
					currentEffectiveRate = refreshRate;
				}

			});

			// The view may have closed during syncExec.
			if (fView == null) {
				timesList.clear();
				enableAllRefresh = false;
				timeService.cancel();
				return;
			}

			// startTime marks the start of the GDB refresh; the completion handler and the timer
			// task both measure from it.
			startTime = System.currentTimeMillis();

			// With no consumer left, the loop ends here instead of scheduling another cycle.
			if (!enableAllRefresh) {
				timesList.clear();
				setRealTime(0);
				timeService.cancel();
				return;
			}

			ImmediateRequestMonitor rm = new ImmediateRequestMonitor() {
				@Override
				protected void handleCompleted() {
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							// This measures the full cycle including the wait and shows it, then
							// starts the next cycle on the Timer thread, where close is checked
							// again.
							long endTime1 = System.currentTimeMillis(); // Record end time when the task runs
							long actualExecutionTime1 = endTime1 - startTime;
							setRealTime(actualExecutionTime1);

							if (fView == null || !fView.isBound()) {
								timeService.cancel();
								return;
							}
							runAction();
						}
					};

					// record the required time for internal command execution of
					// GDB/MI.
					long endTime = System.currentTimeMillis();
					long actualExecutionTime = endTime - startTime;
					// proStabTime is the median before this sample is added; with no history it is
					// the current time.
					long proStabTime = actualExecutionTime;
					if (!timesList.isEmpty()) {
						proStabTime = getStableValue(timesList);
					}

					timesList.add(actualExecutionTime);

					// Calculate the time difference
					long sleepTime = 0;
					// Until five samples exist, an overrun gets no wait. For example, rate 500 and
					// execution 120 give a sleep of 380.
					if (timesList.size() < 5) {
						if (currentEffectiveRate >= actualExecutionTime) {
							// Calculate the waiting time using the specified rate as the latest period
							sleepTime = currentEffectiveRate - actualExecutionTime;
						}
					} else {
						if (currentEffectiveRate >= actualExecutionTime) {
							sleepTime = currentEffectiveRate - actualExecutionTime;
						} else {
							// After that, an overrun waits up to the larger of the medians before
							// and after this sample. With execution 700, a max of 650 gives 0 and
							// a max of 800 gives 100.
							long stabTime = getStableValue(timesList);
							// find the worst situation
							long curFulshTime = Math.max(proStabTime, stabTime);
							if (curFulshTime >= actualExecutionTime) {
								sleepTime = curFulshTime - actualExecutionTime;
							}
						}
					}

					// Schedule the task to run after the sleep time
					timeService.schedule(task, sleepTime);
				}
			};

			// Completing rm without a GDB call still schedules a cycle; when the view is unbound,
			// that task cancels the Timer.
			if (fView != null && fView.isBound()) {
				IMICommandControl fCommandControl = fView.getLiveService().getService(IMICommandControl.class);
				if (fCommandControl == null) {
					rm.done();
				} else {
					// needMode is read fresh each cycle, and true as the third argument marks a
					// loop refresh.
					fView.gFactory.refreshAll(false, isNeedMode.get(), true, fCommandControl, rm);
				}
			} else {
				rm.done();
			}
		}
	}

	// ==========================UI operation===========================
	public void updateTree(List<ExpressionNode> ndoes) {
		asyncExec(() -> {
			// Relabels the rows without a structural refresh, so children are not re-fetched.
			fTreeViewer.update(ndoes.toArray(), null);
		});
	}

	public void refreshTree(List<ExpressionNode> ndoes, boolean selectedThis, boolean isFirstSelected) {
		asyncExec(() -> {
			for (int i = 0; i < ndoes.size(); i++) {
				boolean selected = false;
				// Selects the first node when isFirstSelected is true, otherwise the last; for
				// three nodes with isFirstSelected false, index 2 is selected.
				if (selectedThis && i == (isFirstSelected ? 0 : (ndoes.size() - 1))) {
					selected = true;
				}
				fTreeViewer.refresh(ndoes.get(i));
				if (selected) {
					selectNode(ndoes.get(i));
				}

			}
		});
	}

	public void refreshTree(ExpressionNode node, boolean selectedThis) {
		asyncExec(() -> {
			fTreeViewer.refresh(node);
			if (selectedThis) {
				// selectNode queues its own task, so the selection lands after this refresh.
				selectNode(node);
			}
		});
	}

	public void selectNode(ExpressionNode node) {
		asyncExec(() -> {
			fTreeViewer.setSelection(new StructuredSelection(node));
			fTreeViewer.reveal(node);
		});
	}

	public void selectNodes(List<ExpressionNode> nodes) {
		// Runs on the calling thread; callers invoke it from code already on the display thread.
		if (nodes.isEmpty()) {
			return;
		}
		fTreeViewer.setSelection(new StructuredSelection(nodes));
		fTreeViewer.reveal(nodes.get(0));
	}

	private List<ExpressionNode> getSelectedRoots() {
		List<ExpressionNode> roots = new ArrayList<>();
		for (ExpressionNode node : getSelectNodes()) {
			// Keeps only selected roots, sorted by their position in rootExprList, which upAction
			// and downAction rely on.
			if (node.parent == null && rootExprList.contains(node)) {
				roots.add(node);
			}
		}
		roots.sort(Comparator.comparingInt(rootExprList::indexOf));
		return roots;
	}

	public ExpressionNode getNeighboringNode(ExpressionNode node) {
		ExpressionNode needSelectedNode = null;
		List<ExpressionNode> parentList = null;

		// The sibling list is the root list for a root, or the parent's children otherwise.
		if (rootExprList.contains(node)) {
			parentList = rootExprList;
		} else if (node.parent != null) {
			parentList = node.parent.children;
		}

		if (parentList != null && !parentList.isEmpty()) {
			int index = parentList.indexOf(node);
			// set default needSelectedNode
			if (index == 0 && parentList.size() > 1) {
				needSelectedNode = parentList.get(index + 1);
			} else if (index != 0 && parentList.size() > 1) {
				needSelectedNode = parentList.get(index - 1);
			}
		}
		return needSelectedNode;
	}

	public ExpressionNode getSelectNode() {
		ITreeSelection selection = fTreeViewer.getStructuredSelection();
		// Returns the first selected element when it is an ExpressionNode, otherwise null.
		if (!selection.isEmpty()) {
			Object obj = selection.getFirstElement();
			if (obj != null && obj instanceof ExpressionNode node) {
				return node;
			}
		}
		return null;
	}

	public List<ExpressionNode> getSelectNodes() {
		List<ExpressionNode> nodes = new ArrayList<ExpressionNode>();
		ITreeSelection selection = fTreeViewer.getStructuredSelection();
		// Non-ExpressionNode elements are dropped, and an empty selection gives an empty list,
		// never null.
		if (!selection.isEmpty()) {
			@SuppressWarnings("rawtypes")
			List objs = selection.toList();
			for (Object obj : objs) {
				if (obj instanceof ExpressionNode node) {
					nodes.add(node);
				}
			}
			return nodes;
		}
		return nodes;
	}

	// ==========================For XYChart===========================

	private List<ExpressionNode> getUnAbleNode(List<ExpressionNode> list) {
		// Returns a new list of the disabled nodes from the given list.
		ArrayList<ExpressionNode> newList = new ArrayList<>();
		for (ExpressionNode ndoe : list) {
			if (!ndoe.isEnable) {
				newList.add(ndoe);
			}
		}
		return newList;
	}

	private void internalcloseUnAbleNode(List<ExpressionNode> list) {
		// reset disabled nodes to their initial state and keep them disabled
		for (ExpressionNode ndoe : list) {
			if (!ndoe.isEnable) {
				ndoe.init(ndoe.name, ndoe.format);
				// init may change isEnable, so it is cleared again. Only nodes with a gdbName
				// have a row state to refresh.
				ndoe.isEnable = false;
				if (!ndoe.gdbName.isEmpty()) {

					refreshTree(ndoe, true);
				}
			}

		}
	}

	public void closeUnAbleNode() {
		// Only roots are reset; refreshAll calls this when the view is unbound.
		internalcloseUnAbleNode(getUnAbleNode(rootExprList));
	}

}
