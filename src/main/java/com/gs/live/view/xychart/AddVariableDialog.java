package com.gs.live.view.xychart;

import com.gs.live.debug.LiveDwarfVariableProvider;
import com.gs.live.view.command.MIliveDataEvaluateExpression;
import com.gs.live.view.command.out.MILiveVar;
import com.gs.live.view.expression.CreateOrDeleteExpression;
import com.gs.live.view.expression.ExpressionNode;
import com.gs.live.view.expression.LiveFactory;
import com.gs.live.view.expression.MemoryFormatEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateDataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIDataReadMemoryBytes;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataEvaluateExpressionInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataReadMemoryBytesInfo;
import org.eclipse.embedcdt.debug.gdbjtag.core.live.LiveTypeIndex;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog for adding a symbol to the XY expression chart.
 *
 * Layout (vertical):
 *   1. Live View selection — radio [Live View 1] [Live View 2]; auto-filled from view ID.
 *   2. Expression input — single-line Text; user may type any expression (simple or array).
 *   3. Type detection — shows Simple/Array radios based on expression check.
 *   4. Status line; Check/OK/Cancel buttons in the button bar at the bottom.
 *   5. Chart list — filtered by liveViewId:
 *      - If expression type is ARRAY: Array charts with the same element count AND Empty charts.
 *      - If expression type is SIMPLE: only Simple charts AND Empty charts.
 *      - Create New Chart is always selectable.
 *
 * Check flow:
 *   doCheck() runs asynchronously on the DSF executor:
 *   1. Single variable-creation batch to GDB.
 *   2. Type / isArray taken from the result.
 *   3. If Simple: address/size from the local DWARF index, else from GDB.
 *      If Array:  two queries for address (&expr) and sizeof(expr).
 *   4. For Array: read one element to verify readability; element encoding taken from DWARF.
 *   5. Result delivered via onCheckPassed()/onCheckFailed().
 *
 * Timeout protection:
 *   - A Display.timerExec(CHECK_TIMEOUT_MS) fires if no result arrives in time,
 *     resetting the UI.
 *   - The timer is cancelled on close(), so it does not fire against a disposed shell.
 *   - A generation counter (checkGeneration) makes every late callback a no-op
 *     after the timer fires, a new check starts, the expression or view changes
 *     or the dialog closes.
 */
public class AddVariableDialog extends Dialog
{
	// ---- Input fields ----
	private String expression;
	private LiveFactory sourceFactory;

	// ---- Check result ----
	XYChartNode resultNode;

	// ---- Chart list (all charts across all LiveViews) ----
	private List<XYChartView> chartList;

	// ---- Resolved chart selection ----
	private XYChartView targetChartView;
	private boolean createNewChart;

	// ---- UI widgets (remembered for later access) ----
	private Text expressionText;
	private Button checkBtn;
	private Button okBtn;
	private Button simpleRadio;
	private Button arrayRadio;
	private Button[] chartRadios;
	private Label statusLabel;
	private Group chartGroup;
	private Button liveView1Radio;
	private Button liveView2Radio;
	private String liveViewId;

	// ---- Async state ----
	private IMICommandControl fCommandControl;

	// ==================== Creation ====================

	public AddVariableDialog(Shell parentShell, String expression,
			LiveFactory sourceFactory, List<XYChartView> xyChartList,
			IMICommandControl commandControl) {
		super(parentShell);
		this.expression = expression;
		this.sourceFactory = sourceFactory;
		this.chartList = (xyChartList != null) ? xyChartList : new ArrayList<>();
		this.fCommandControl = commandControl;
	}

	// ==================== Dialog Setup ====================

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Add Variable to Chart");
		shell.setSize(520, 500);
		// Center on the parent shell.
		Shell parent = getParentShell();
		if (parent != null) {
			Rectangle b = parent.getBounds();
			Point s = shell.getSize();
			// Centres the dialog on the parent: a parent at x=0 that is 1000 wide and this
			// 520-wide shell give x=240.
			shell.setLocation(b.x + (b.width - s.x) / 2,
							  b.y + (b.height - s.y) / 2);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, false));
		((GridData) container.getLayoutData()).widthHint = 480;

		createLiveViewPanel(container);
		createExpressionPanel(container);
		createTypePanel(container);
		createCheckPanel(container);
		createChartListPanel(container);

		return container;
	}

	// ==================== Panel builders ====================

	private void createLiveViewPanel(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Live View");
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		liveView1Radio = new Button(group, SWT.RADIO);
		liveView1Radio.setText("Live View 1");
		liveView2Radio = new Button(group, SWT.RADIO);
		liveView2Radio.setText("Live View 2");

		// liveViewId keeps the view site's ID as-is. Any ID other than the first view's selects
		// the second radio, but liveViewId changes only when a radio is clicked.
		liveViewId = sourceFactory.fView.getViewSite().getId();
		if ("com.gs.live.expression1".equals(liveViewId)) {
			liveView1Radio.setSelection(true);
		} else {
			liveView2Radio.setSelection(true);
		}

		SelectionAdapter radioListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String id = liveView1Radio.getSelection()
						? "com.gs.live.expression1"
						: "com.gs.live.expression2";
				// Re-selecting the same view does not discard a passed check. Switching views
				// does, because the chart list is filtered by view.
				if (!id.equals(liveViewId)) {
					liveViewId = id;
					// A check still pending is for the other view: a new generation drops its reply.
					checkGeneration++;
					checkBtn.setEnabled(true);
					clearCheckResult();
				}
			}
		};
		liveView1Radio.addSelectionListener(radioListener);
		liveView2Radio.addSelectionListener(radioListener);
	}

	private void createExpressionPanel(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Expression");
		group.setLayout(new GridLayout(1, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		expressionText = new Text(group, SWT.BORDER | SWT.SINGLE);
		expressionText.setLayoutData(
				new GridData(SWT.FILL, SWT.TOP, true, false));
		if (expression != null) {
			expressionText.setText(expression);
		}

		expressionText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// A check still pending is for the old text: a new generation drops its reply.
				checkGeneration++;
				checkBtn.setEnabled(true);
				clearCheckResult();
			}
		});
	}

	private void createTypePanel(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Type");
		GridLayout gl = new GridLayout(2, false);
		group.setLayout(gl);
		group.setLayoutData(
				new GridData(SWT.FILL, SWT.TOP, true, false));

		simpleRadio = new Button(group, SWT.RADIO);
		simpleRadio.setText("Simple");
		simpleRadio.setEnabled(false);
		arrayRadio = new Button(group, SWT.RADIO);
		arrayRadio.setText("Array");
		arrayRadio.setEnabled(false);
	}

	private void createCheckPanel(Composite parent) {
		// Status line only — Check, Cancel and OK are in the button bar below.
		Composite line = new Composite(parent, SWT.NONE);
		line.setLayout(new GridLayout(1, false));
		line.setLayoutData(
				new GridData(SWT.FILL, SWT.TOP, true, false));

		statusLabel = new Label(line, SWT.NONE);
		statusLabel.setLayoutData(
				new GridData(SWT.FILL, SWT.CENTER, true, false));
		statusLabel.setForeground(
				parent.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
	}

	private void createChartListPanel(Composite parent) {
		chartGroup = new Group(parent, SWT.NONE);
		chartGroup.setText("Target Chart");
		chartGroup.setLayout(new GridLayout(1, false));
		chartGroup.setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true));
		// Radio buttons are populated after successful check.
	}

	// ==================== Chart list filtering ====================

	/**
	 * Fills the chart list with all charts matching:
	 *   - liveViewId (must match), AND
	 *   - EMPTY charts, or, if resultNode.isArray, ARRAY charts with the same
	 *     element count; else SIMPLE charts.
	 * Plus "Create New Chart" always at the end. Charts in other LiveViews
	 * are NOT shown at all.
	 */
	private void filterChartList() {
		// Radios from an earlier check are disposed first, so repeated checks do not stack
		// buttons.
		for (Control c : chartGroup.getChildren()) {
			c.dispose();
		}

		boolean needArray = resultNode.isArray;
		List<XYChartView> eligible = new ArrayList<>();
		for (XYChartView cv : chartList) {
			// Charts from the other Live View are never offered.
			if (!liveViewId.equals(cv.liveViewId)) continue;
			// Empty charts are compatible with both Simple and Array
			if (cv.chartType == XYChartView.ChartType.EMPTY) {
				eligible.add(cv);
			} else if (needArray && cv.chartType == XYChartView.ChartType.ARRAY) {
				// An ARRAY chart qualifies only when its element count equals this array's. A
				// chart with no factory is skipped.
				if (cv.factory != null
						&& cv.factory.getMaxElemCount() == resultNode.elemCount) {
					eligible.add(cv);
				}
			} else if (!needArray && cv.chartType == XYChartView.ChartType.SIMPLE) {
				eligible.add(cv);
			}
		}

		renderChartRadios(eligible);
	}

	private void renderChartRadios(List<XYChartView> filtered) {
		// The extra slot is for "Create New Chart", which is always the last radio.
		int total = filtered.size() + 1; // +1 for Create New Chart
		chartRadios = new Button[total];

		for (int i = 0; i < filtered.size(); i++) {
			XYChartView cv = filtered.get(i);
			chartRadios[i] = new Button(chartGroup, SWT.RADIO);
			// The fallback name numbers charts by position in the filtered list, not across all
			// charts.
			String label = "Chart " + (i + 1);
			if (cv.xyGraph != null) {
				String t = cv.xyGraph.getTitle();
				if (t != null && !t.isEmpty()) {
					label = t;
				}
			}
			chartRadios[i].setText(label);
		}

		chartRadios[total - 1] = new Button(chartGroup, SWT.RADIO);
		chartRadios[total - 1].setText("Create New Chart");
		// "Create New Chart" starts selected, so OK always has a selection.
		chartRadios[total - 1].setSelection(true);

		chartGroup.layout();
	}

	/**
	 * Clears all check-related UI and result fields.
	 */
	private void clearCheckResult() {
		checkPassed = false;
		simpleRadio.setSelection(false);
		arrayRadio.setSelection(false);
		expressionText.setBackground(null);
		statusLabel.setText("");
		// okBtn is created in createButtonBar, after the dialog area, so it can still be null when
		// this runs during setup.
		if (okBtn != null) {
			okBtn.setEnabled(false);
		}

		for (Control c : chartGroup.getChildren()) {
			c.dispose();
		}
		// Null tells okPressed there is no current selection to act on.
		chartRadios = null;
	}

	// ==================== Real-time Check (async) ====================

	private boolean checkPassed;
	/** Generation counter — incremented on every doCheck(), on timeout, on an edit or a view
	 *  switch, and on close.
	 *  Late callbacks compare their captured generation against this value
	 *  and do nothing if superseded. */
	volatile int checkGeneration = 0;
	/** The pending timeout task for the current check (cancelled on completion/close). */
	private Runnable checkTimeoutTask;
	private static final int CHECK_TIMEOUT_MS = 5000;

	private void doCheck() {
		String expr = expressionText.getText().trim();
		// An empty expression or a missing command control returns without touching the UI, so the
		// previous result stays shown.
		if (expr.isEmpty() || fCommandControl == null) return;

		// New generation — any late callback from a previous doCheck() that
		// is still queued on the executor will see a stale gen and drop itself.
		final int gen = ++checkGeneration;
		cancelCheckTimeout();

		clearCheckResult();
		statusLabel.setText("Checking...");
		statusLabel.setForeground(
				expressionText.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
		// Check stays disabled until onCheckPassed or onCheckFailed runs. The timeout guarantees
		// one of them runs.
		checkBtn.setEnabled(false);

		// Timeout fires on the UI thread after CHECK_TIMEOUT_MS,
		// so we never hang in "Checking..." even if the async chain stalls.
		scheduleCheckTimeout(gen);

		// A fresh node for every check, so fields from an earlier expression do not carry over.
		resultNode = new XYChartNode();
		resultNode.fullExpression = expr;
		resultNode.name = expr;

		// All GDB work runs on the DSF executor; the dialog merely gets a callback.
		fCommandControl.getSession().getExecutor().execute(() -> {
			CreateOrDeleteExpression cde = new CreateOrDeleteExpression();
			List<String> oneExpr = Collections.singletonList(expr);
			cde.createVarList(oneExpr, fCommandControl,
					new ImmediateDataRequestMonitor<List<MILiveVar>>() {
						@Override
						protected void handleCompleted() {
							// A timeout or a newer doCheck() has already bumped checkGeneration.
							// Without this check, a stale reply would overwrite the new check's
							// result and UI.
							if (gen != checkGeneration) return; // superseded or timed out
							List<MILiveVar> curData = cde.getList();
							if (curData == null || curData.isEmpty()) {
								onCheckFailed(gen, "No result from GDB");
								return;
							}
							resultNode.setCreateInfo(curData.get(0));
							if (!resultNode.isValid) {
								onCheckFailed(gen, resultNode.errorInfo != null
										? resultNode.errorInfo : "Unknown error");
								return;
							}

							if (!resultNode.isArray) {
								// Simple: resolve address/size (DWARF first, GDB fallback), then pass.
								fillSimpleAddress(resultNode, gen);
							} else {
								// Array: query address (&expr) and size (sizeof(expr)).
								queryArrayAddressAndSize(resultNode, gen);
							}
						}
					});
		});
	}

	/** Schedules a timeout that fires if no result arrives within
	 *  {@link #CHECK_TIMEOUT_MS}.  Must be called before the async chain starts. */
	private void scheduleCheckTimeout(final int gen) {
		cancelCheckTimeout();
		checkTimeoutTask = () -> {
			// Still the latest check?
			if (gen != checkGeneration) return;
			checkTimeoutTask = null;
			// Bump the generation; a late callback will see the new gen and drop itself.
			checkGeneration++;
			onCheckFailed(checkGeneration, "Check timed out");
		};
		expressionText.getDisplay().timerExec(CHECK_TIMEOUT_MS, checkTimeoutTask);
	}

	private void cancelCheckTimeout() {
		if (checkTimeoutTask != null) {
			// Passing -1 with the original runnable cancels that specific task.
			expressionText.getDisplay().timerExec(-1, checkTimeoutTask);
			checkTimeoutTask = null;
		}
	}

	@Override
	public boolean close() {
		// Dialog shell is about to be disposed — cancel the timer
		// so it doesn't fire later and touch stale widgets, and drop any late reply.
		cancelCheckTimeout();
		checkGeneration++;
		return super.close();
	}

	// ==================== Address / size after type determination ====================

	/**
	 * Fills address and size for a fully-resolved Simple node, then passes the check.
	 * Called only when resultNode.isValid == true && !resultNode.isArray.
	 *
	 * <p>Prefers building a local ExpressionNode tree via
	 * LiveDwarfVariableProvider (zero GDB round-trip); falls back to GDB
	 * (<code>&expr</code> + <code>sizeof(expr)</code>) only if the provider
	 * cannot handle the expression.</p>
	 */
	final void fillSimpleAddress(XYChartNode node, int gen) {
		// Try local DWARF path first — builds address/size from LiveTypeIndex.
		try {
			if (sourceFactory != null && sourceFactory.fView != null) {
				LiveTypeIndex index = sourceFactory.fView.getLiveService().getLiveTypeIndex();
				if (index != null) {
					LiveDwarfVariableProvider dp = new LiveDwarfVariableProvider(index);
					ExpressionNode dwarf = dp.buildVariableNode(node.fullExpression);
					// A DWARF node without an address is treated as unresolved, and GDB is asked
					// instead.
					if (dwarf != null && dwarf.address != null && !dwarf.address.isEmpty()) {
						node.address = dwarf.address;
						node.size = dwarf.size;
						node.dwarfEncoding = dwarf.dwarfEncoding;
						onCheckPassed(gen);
						return; // success — no GDB round-trip needed
					}
				}
			}
		} catch (Exception e) {
			// LiveDwarf not available or expression type not supported — fall through to GDB
		}

		// Fallback: query GDB for address and size
		querySimpleAddressAndSize(node, gen);
	}

	/**
	 * Queries GDB for address (<code>&expr</code>) and size (<code>sizeof(expr)</code>).
	 * Called only when the LiveDwarf local path cannot handle the expression.
	 * Passes the check once both replies are in.
	 */
	private void querySimpleAddressAndSize(XYChartNode node, int gen) {
		final String[] addr = new String[1];
		final String[] sz = new String[1];

		CountingRequestMonitor qCrq = new CountingRequestMonitor(
				ImmediateExecutor.getInstance(),
				new ImmediateRequestMonitor() {
					@Override
					protected void handleCompleted() {
						if (addr[0] != null) node.address = addr[0];
						if (sz[0] != null) node.size = sz[0];
						onCheckPassed(gen);
					}
				});
		// Must equal the number of commands queued below. Each handler calls done() in finally, so
		// a failed query still counts. On failure, node keeps its previous address or size.
		qCrq.setDoneCount(2);

		fCommandControl.queueCommand(new MIliveDataEvaluateExpression<MIDataEvaluateExpressionInfo>(
				fCommandControl.getContext(),
				"&(" + node.fullExpression + ")"),
				new ImmediateDataRequestMonitor<MIDataEvaluateExpressionInfo>(null) {
					@Override
					protected void handleCompleted() {
						try {
							MIDataEvaluateExpressionInfo data = getData();
							if (data != null && !data.isError() && data.getValue() != null) {
								addr[0] = MemoryFormatEngine.extractAddress(data.getValue());
							}
						} finally {
							qCrq.done();
						}
					}
				});

		fCommandControl.queueCommand(new MIliveDataEvaluateExpression<MIDataEvaluateExpressionInfo>(
				fCommandControl.getContext(),
				"sizeof(" + node.fullExpression + ")"),
				new ImmediateDataRequestMonitor<MIDataEvaluateExpressionInfo>(null) {
					@Override
					protected void handleCompleted() {
						try {
							MIDataEvaluateExpressionInfo data = getData();
							if (data != null && !data.isError()) {
								sz[0] = data.getValue();
							}
						} finally {
							qCrq.done();
						}
					}
				});
	}

	/**
	 * Queries address (&amp;expr) and size (sizeof) via two MI commands.
	 * On failure: reports an error and disables the OK button.
	 * On success: probes one element of the array.
	 */
	final void queryArrayAddressAndSize(XYChartNode node, int gen) {
		final String[] addr = new String[1];
		final String[] sz = new String[1];
		final boolean[] failed = new boolean[1];

		CountingRequestMonitor qCrq = new CountingRequestMonitor(
				ImmediateExecutor.getInstance(),
				new ImmediateRequestMonitor() {
					@Override
					protected void handleCompleted() {
						if (failed[0]) {
							onCheckFailed(gen, "Failed to resolve array address/size");
							return;
						}
						// This covers queries that did not error but gave no usable address, for
						// example when extractAddress returns null. The check passes without the
						// memory probe.
						if (addr[0] == null || sz[0] == null) {
							// Data missing — still pass with what we have
							onCheckPassed(gen);
						} else {
							node.address = addr[0];
							node.size = sz[0];
							probeArrayElement(node, gen);
						}
					}
				});
		qCrq.setDoneCount(2);

		// &(expr) — address
		fCommandControl.queueCommand(new MIliveDataEvaluateExpression<MIDataEvaluateExpressionInfo>(
				fCommandControl.getContext(),
				"&(" + node.fullExpression + ")"),
				new ImmediateDataRequestMonitor<MIDataEvaluateExpressionInfo>(null) {
					@Override
					protected void handleCompleted() {
						try {
							MIDataEvaluateExpressionInfo data = getData();
							// A failed query still reaches qCrq.done() through the finally block.
							// This keeps the count at exactly two, so the completion monitor
							// always runs.
							if (data == null || data.isError() || data.getValue().isEmpty()) {
								failed[0] = true;
								return;
							}
							addr[0] = MemoryFormatEngine.extractAddress(data.getValue());
						} finally {
							qCrq.done();
						}
					}
				});

		// sizeof(expr) — total size
		fCommandControl.queueCommand(new MIliveDataEvaluateExpression<MIDataEvaluateExpressionInfo>(
				fCommandControl.getContext(),
				"sizeof(" + node.fullExpression + ")"),
				new ImmediateDataRequestMonitor<MIDataEvaluateExpressionInfo>(null) {
					@Override
					protected void handleCompleted() {
						try {
							MIDataEvaluateExpressionInfo data = getData();
							if (data == null || data.isError() || data.getValue().isEmpty()) {
								failed[0] = true;
								return;
							}
							sz[0] = data.getValue();
						} finally {
							qCrq.done();
						}
					}
				});
	}

	/** Sets the ARRAY element's DWARF encoding (taken from the first child of
	 *  the local DWARF node) for correct byte decoding. */
	private void queryElementEncoding(XYChartNode node) {
		if (sourceFactory == null || sourceFactory.fView == null) return;
		LiveTypeIndex index = sourceFactory.fView.getLiveService().getLiveTypeIndex();
		if (index == null) {
			return;
		}
		LiveDwarfVariableProvider dp = new LiveDwarfVariableProvider(index);
		ExpressionNode dwarf = dp.buildVariableNode(node.fullExpression);
		// If the full expression can't be resolved (e.g. a cast expression
		// like "*((name ..."), retry with the base name extracted from it.
		if (dwarf == null) {
			// Only the leading identifier after "*((" is captured; for example "*((samples +
			// 4)..." retries with "samples". Expressions of any other shape get no encoding.
			Matcher m = Pattern.compile(
				"\\*\\(\\s*\\(\\s*([A-Za-z_]\\w*)").matcher(node.fullExpression);
			if (m.find()) {
				dwarf = dp.buildVariableNode(m.group(1));
			}
		}
		// Encoding is taken from the first child only, so every element is assumed to share one
		// encoding. With no children, dwarfEncoding is left unchanged.
		if (dwarf != null && !dwarf.children.isEmpty()) {
			node.dwarfEncoding = dwarf.children.get(0).dwarfEncoding;
		}
	}

	/**
	 * For ARRAY: read one element-size of memory to verify readability.
	 * On success: onCheckPassed().
	 * On failure: onCheckFailed() — red background + OK disabled.
	 */
	private void probeArrayElement(XYChartNode node, int gen) {
		// Called only after both GDB queries returned an address and a size. A size that does not
		// parse, or parses to zero, skips the memory read and passes the check without an element
		// count.
		int totalSize = parseIntSafe(node.size);
		if (totalSize <= 0) {
			onCheckPassed(gen); // can't probe; accept as-is
			return;
		}
		// Determine element size from type (default 4)
		int elemSize = 4;
		String t = node.type != null ? node.type.toLowerCase() : "";
		if (t.contains("double") || t.contains("int64") || t.contains("long long")) {
			elemSize = 8;
		} else if (t.contains("float") || t.contains("int")) {
			elemSize = 4;
		} else if (t.contains("short")) {
			elemSize = 2;
		} else if (t.contains("char") || t.contains("int8") || t.contains("bool")) {
			elemSize = 1;
		}

		MIDataReadMemoryBytes cmd = new MIDataReadMemoryBytes(
				fCommandControl.getContext(), node.address, 0L, elemSize);
		final int probeSize = elemSize;
		fCommandControl.queueCommand(cmd,
				new ImmediateDataRequestMonitor<MIDataReadMemoryBytesInfo>(null) {
					@Override
					protected void handleCompleted() {
						if (getData() == null
								|| getData().getMIMemoryBlock() == null) {
							onCheckFailed(gen, "Failed to read memory at " + node.address);
						} else {
							// Only fills elemCount when the variable-creation result left it at
							// zero or below. For example, a sizeof of 40 and a probe size of 4
							// give 10 elements.
							if (node.elemCount <= 0) {
								node.elemCount = totalSize / probeSize;
							}
							// Query the array's DWARF encoding for correct byte decoding.
							queryElementEncoding(node);

							onCheckPassed(gen);
						}
					}
				});
	}

	/**
	 * Accepts decimal or "0x"/"0X" hex: "0x40" gives 64 and "12" gives 12. Null, empty,
	 * non-numeric or out-of-int-range text all give 0, which callers treat as "size unknown".
	 */
	private static int parseIntSafe(String s) {
		if (s == null || s.isEmpty()) return 0;
		try {
			if (s.startsWith("0x") || s.startsWith("0X")) {
				return Integer.parseInt(s.substring(2), 16);
			}
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ==================== Post-async UI update ====================

	/** Marks the check of generation gen as passed and updates the UI asynchronously. */
	final void onCheckPassed(int gen) {
		// Runs on the DSF executor thread. The flag and the widgets are set on the UI thread via
		// asyncExec, and the timeout is cancelled there because checkTimeoutTask belongs to the UI
		// thread. A superseded generation, there or here, does nothing.
		if (gen != checkGeneration) return;
		expressionText.getDisplay().asyncExec(() -> {
			if (gen != checkGeneration) return;
			checkPassed = true;
			cancelCheckTimeout();
			expressionText.setBackground(
					expressionText.getDisplay().getSystemColor(SWT.COLOR_GREEN));
			statusLabel.setText("Expression OK  [type: " + resultNode.type + "]");
			statusLabel.setForeground(
					expressionText.getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN));

			if (resultNode.isArray) {
				arrayRadio.setSelection(true);
			} else {
				simpleRadio.setSelection(true);
			}

			filterChartList();

			checkBtn.setEnabled(true);
			if (okBtn != null) {
				okBtn.setEnabled(true);
			}
		});
	}

	/** Records the error and updates the UI asynchronously when any step of check gen fails. */
	final void onCheckFailed(int gen, String msg) {
		// The error goes onto the node immediately. The UI reset is posted to the UI thread,
		// including disposing the chart radios so okPressed cannot act on them. A superseded
		// generation, there or here, does nothing.
		if (gen != checkGeneration) return;
		resultNode.setError(msg);
		expressionText.getDisplay().asyncExec(() -> {
			if (gen != checkGeneration) return;
			cancelCheckTimeout();
			expressionText.setBackground(
					expressionText.getDisplay().getSystemColor(SWT.COLOR_RED));
			statusLabel.setText("Error: " + msg);
			statusLabel.setForeground(
					expressionText.getDisplay().getSystemColor(SWT.COLOR_RED));
			checkBtn.setEnabled(true);
			if (okBtn != null) {
				okBtn.setEnabled(false);
			}
			for (Control c : chartGroup.getChildren()) {
				c.dispose();
			}
			chartRadios = null;
		});
	}

	// ==================== Buttons ====================

	@Override
	protected Control createButtonBar(Composite parent) {
		Composite bar = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(4, false);
		bar.setLayout(gl);
		bar.setLayoutData(
				new GridData(SWT.FILL, SWT.BOTTOM, true, false));

		// Push buttons to the right via a flexible spacer
		new Label(bar, SWT.NONE)
				.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// CLIENT_ID has no built-in action in Dialog, so this listener is the only thing that
		// starts a check.
		checkBtn = createButton(bar, IDialogConstants.CLIENT_ID, "Check", false);
		checkBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) { doCheck(); }
		});

		okBtn = createButton(bar, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		okBtn.setEnabled(false);

		createButton(bar, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);

		return bar;
	}

	@Override
	protected void okPressed() {
		// OK is enabled only after a pass, but Enter can still reach the default button, so the
		// state is checked again here.
		if (!checkPassed) return;
		if (chartRadios == null) return;

		int sel = 0;
		for (int i = 0; i < chartRadios.length; i++) {
			if (chartRadios[i].getSelection()) {
				sel = i;
				break;
			}
		}

		// The last radio is always "Create New Chart". If no radio is selected, sel stays 0 and
		// the first listed chart is used.
		createNewChart = (sel == chartRadios.length - 1);
		if (!createNewChart) {
			// Rebuild filtered list (same order as radio buttons) to avoid
			// index mismatch between all-chart list and filtered radio list.
			boolean needArray = resultNode.isArray;
			// These conditions must stay identical to filterChartList. sel is an index into the
			// radios that method built, so any difference would map the selection to the wrong
			// chart.
			List<XYChartView> filtered = new ArrayList<>();
			for (XYChartView cv : chartList) {
				if (!liveViewId.equals(cv.liveViewId)) continue;
				if (cv.chartType == XYChartView.ChartType.EMPTY) {
					filtered.add(cv);
				} else if (needArray && cv.chartType == XYChartView.ChartType.ARRAY) {
					if (cv.factory != null
							&& cv.factory.getMaxElemCount() == resultNode.elemCount) {
						filtered.add(cv);
					}
				} else if (!needArray && cv.chartType == XYChartView.ChartType.SIMPLE) {
					filtered.add(cv);
				}
			}
			// Guards against sel falling outside the rebuilt list. In that case targetChartView
			// keeps its earlier value, which may be null.
			if (sel < filtered.size()) {
				targetChartView = filtered.get(sel);
			}
		}
		super.okPressed();
	}

	// ==================== Accessors ====================

	public XYChartNode getResultNode() {
		return resultNode;
	}

	public XYChartView getTargetChartView() {
		return targetChartView;
	}

	public boolean isCreateNewChart() {
		return createNewChart;
	}
}
