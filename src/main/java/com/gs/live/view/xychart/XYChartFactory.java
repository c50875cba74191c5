package com.gs.live.view.xychart;

import com.gs.live.view.command.out.MILiveChangeVar;
import com.gs.live.view.expression.MemoryFormatEngine;
import com.gs.live.view.expression.UpdateFunc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateDataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIDataReadMemoryBytes;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataReadMemoryBytesInfo;
import org.eclipse.debug.core.model.MemoryByte;
import org.eclipse.nebula.visualization.xygraph.dataprovider.CircularBufferDataProvider;
import org.eclipse.nebula.visualization.xygraph.figures.Axis;
import org.eclipse.nebula.visualization.xygraph.figures.Trace;
import org.eclipse.nebula.visualization.xygraph.linearscale.AbstractScale;
import org.eclipse.nebula.visualization.xygraph.linearscale.Range;
import org.eclipse.swt.widgets.Display;

/**
 * XYChartFactory — reads tracked variables through GDB/MI and feeds their
 * values into the chart.
 * <p>
 * Scalar variables are refreshed via {@link UpdateFunc}; arrays and variables
 * with a known address and size are read with {@code MIDataReadMemoryBytes}.
 * Data is pushed into {@link CircularBufferDataProvider} instances
 * (one per trace).
 * </p>
 * <p>
 * For <b>array</b> variables, the factory additionally adds a secondary
 * <em>group axis</em> with labels formatted as "000000".
 * </p>
 */
public class XYChartFactory {

	/** When set, {@link #refreshOnce(RequestMonitor)} does nothing. */
	public volatile boolean unused;

	private XYChartView view;
	private IMICommandControl fCommandControl;

	// ── Data stores ──
	private final Map<String, XYChartNode> nodeMap = Collections.synchronizedMap(new LinkedHashMap<>());
	/**
	 * Keyed by gdbName like nodeMap; pushToGraph finds each node's provider through that shared
	 * key.
	 */
	private final Map<String, CircularBufferDataProvider> providerMap = Collections.synchronizedMap(new LinkedHashMap<>());

	// ── Constants ──
	private static final int BUFFER_SIZE = 500000;
	/** Fixed format for element axes and group axis labels: "000000", "000001", "000002", … */
	private static final String FIXED_FORMAT = "000000";
	/** Minimum visible span in array graph to keep axis ticks meaningful. */
	private static final int MIN_WINDOW_SPAN = 5;

	// ── Array auto-group state ──
	/** Display window size: the number of data points shown on screen at once. */
	private int displayXAxisSize = 300;
	/** Maximum number of elements across all currently-loaded arrays. */
	private int maxElemCount = 0;
	/** Elements per group (element count of the first array added). */
	private int groupSize = 100;
	/**
	 * Set once by the first array added; later arrays only raise maxElemCount and never
	 * reconfigure the axes or groupSize.
	 */
	private boolean arrayAxesSetUp = false;
	/** Secondary axis that shows "000000", "000001", … as group labels. */
	private Axis groupAxis;

	// ── Public API consumed by XYChartView ──

	/**
	 * Set the <b>display window size</b> and update the axes if it changed.
	 */
	public void setDisplayXAxisSize(int displayXAxisSize) {
		// Axes are recomputed only when the size actually changes.
		if (this.displayXAxisSize != displayXAxisSize) {
			this.displayXAxisSize = displayXAxisSize;
			updateAxes();
		}
	}

	/**
	 * Compute the effective number of data points to show on the visible axis.
	 *
	 * <p>For ARRAY chart type with loaded arrays:
	 * {@code displayXAxisSize × maxElemCount}.
	 *
	 * <p>For all other cases the axis is fixed to {@link #displayXAxisSize}.
	 */
	private int effectiveXAxisSize() {
		if (view.chartType == XYChartView.ChartType.ARRAY && maxElemCount > 0) {
			// Each refresh appends every element of an array, so the window spans that many
			// refreshes. For example, 300 × 100 elements gives 30000 points.
			return displayXAxisSize * maxElemCount;
		}
		return displayXAxisSize;
	}

	/**
	 * Reset the X axis to the "live window" — show the last {@link #effectiveXAxisSize()}
	 * points up to the current data tail.
	 */
	public void resetXAxisToWindow() {
		// Same window rule as updateAxes. With 1000 points and a window of 300 it shows 700..999;
		// with 3 points it shows 0..5 after the minimum span is applied.
		int maxSize = maxDataSize();
		if (maxSize <= 0) return;
		int effective = effectiveXAxisSize();
		int lo, hi;
		if (maxSize > effective) {
			lo = maxSize - effective;        // only the LATEST window of data
			hi = maxSize - 1;
		} else {
			lo = 0;                          // fewer points than the window: show all
			hi = Math.max(1, maxSize);
		}
		if ((hi - lo) < MIN_WINDOW_SPAN) hi = lo + MIN_WINDOW_SPAN;
		view.xyGraph.getPrimaryXAxis().setRange(lo, hi);
	}

	/** Update axes; the parameter is not used. */
	public void setWindowGroups(int windowGroups) {
		updateAxes();
	}

	/** Update axes; the parameter is not used. */
	public void setGroupSize(int groupSize) {
		updateAxes();
	}

	/** The current effective group size (elements per group). */
	public int getGroupSize() { return groupSize; }

	/** The largest element count among all loaded arrays. */
	public int getMaxElemCount() { return maxElemCount; }

	public XYChartFactory(XYChartView view) {
		this.view = view;
	}

	/** Inject the command-control from a DSF service. */
	public void setCommandControl(IMICommandControl cc) {
		fCommandControl = cc;
	}

	public Map<String, CircularBufferDataProvider> getProviderMap() {
		return providerMap;
	}

	public Collection<XYChartNode> getNodes() {
		return nodeMap.values();
	}

	/**
	 * Add a variable: stores the node and creates a trace + provider.
	 * Calls view UI methods to update axes/title.
	 */
	public void addVariable(XYChartNode node, Runnable afterAdd) {
		// The work runs on the UI thread. afterAdd always runs, even when the view is gone and the
		// node is not stored, so the caller is never left waiting.
		Display.getDefault().asyncExec(() -> {
			if (view == null || view.canvas == null || view.canvas.isDisposed()) {
				if (afterAdd != null) afterAdd.run();
				return;
			}
			// Called for every added node, before it is stored.
			view.onFirstVariable(node.isArray);

			nodeMap.put(node.gdbName, node);
			if (node.isArray) {
				// Only ever grows here; removing arrays does not lower it.
				maxElemCount = Math.max(maxElemCount, node.elemCount);
				if (!arrayAxesSetUp) {
					setupArrayAxes(node);
				}
			}
			addTraceToGraph(node);
			view.updateTitle();
			if (afterAdd != null) afterAdd.run();
		});
	}

	/** Set up fixed-format X axis and group axis for array variables. */
	private void setupArrayAxes(XYChartNode node) {
		arrayAxesSetUp = true;
		// Group size is the element count of the first array
		groupSize = Math.max(1, node.elemCount);

		Axis elemAxis = view.xyGraph.getPrimaryXAxis();
		elemAxis.setAutoScale(false);
		elemAxis.setLogScale(false);
		elemAxis.setMinorTicksVisible(false);
		elemAxis.setFormatPattern(FIXED_FORMAT);
		elemAxis.setAutoFormat(false);
		elemAxis.setTitle("Element Index");
		// Keeps at least a 0..1 range, even for arrays with 0 or 1 elements.
		elemAxis.setRange(0, Math.max(1, node.elemCount - 1));
		elemAxis.getScaleTickLabels().setTicksProvider(new ArrayLabelTicksProvider(elemAxis, node.elemCount, 10));

		// Add a secondary axis for group labels
		Axis groupAxisLocal = new Axis(" ", false);
		groupAxisLocal.setTickLableSide(AbstractScale.LabelSide.Secondary);
		groupAxisLocal.setAutoScale(false);
		groupAxisLocal.setShowMajorGrid(false);
		groupAxisLocal.setFormatPattern(FIXED_FORMAT);
		groupAxisLocal.setAutoFormat(false);
		// Starts empty; updateAxes sets the real group range once data exists.
		groupAxisLocal.setRange(0, 0);
		groupAxisLocal.getScaleTickLabels().setTicksProvider(new GroupTicksProvider(groupAxisLocal));
		view.xyGraph.addAxis(groupAxisLocal);
		this.groupAxis = groupAxisLocal;
	}

	private void addTraceToGraph(XYChartNode node) {
		// With chronological X, each appended Y gets the next index as its X. maxDataSize relies
		// on this to read the point count.
		CircularBufferDataProvider provider = new CircularBufferDataProvider(true);
		// When full, the circular buffer drops the oldest points.
		provider.setBufferSize(BUFFER_SIZE);
		provider.setUpdateMode(CircularBufferDataProvider.UpdateMode.Y);

		Trace trace = new Trace(node.name, view.xyGraph.getPrimaryXAxis(),
				view.xyGraph.getPrimaryYAxis(), provider);
		trace.setTraceType(Trace.TraceType.SOLID_LINE);
		trace.setLineWidth(2);
		view.xyGraph.addTrace(trace);
		providerMap.put(node.gdbName, provider);
	}

	// ── Refresh ──

	/**
	 * Single refresh: updates simple variables and reads memory for array and
	 * address-based nodes, then calls {@link #pushToGraph()} on the UI thread
	 * when all reads complete.
	 */
	public void refreshOnce(RequestMonitor rm) {
		// rm is completed on every path, including the skip, so the caller's chain always
		// continues.
		if (unused || fCommandControl == null || fCommandControl.getSession() == null) {
			rm.done();
			return;
		}

		// Must run on the DSF session executor.
		fCommandControl.getSession().getExecutor().execute(() -> {
			refreshOnceInExecutor(rm);
		});
	}

	private void refreshOnceInExecutor(RequestMonitor rm) {
		// Strategy:
		// 1. Arrays and variables with address+size → MIDataReadMemoryBytes
		// 2. Remaining variables with a GDB name → UpdateFunc
		Set<String> varUpdateNames = new HashSet<>();  // UpdateFunc path
		List<XYChartNode> memoryNodes = new ArrayList<>();  // memory read path

		// Iterate over a snapshot, because the UI thread may add nodes while this runs on the DSF
		// executor.
		for (XYChartNode n : new ArrayList<>(nodeMap.values())) {
			// Arrays always take the memory path, even without address or size; Path 2 then skips
			// them. A scalar with neither memory info nor gdbName is not refreshed.
			if (n.isArray) {
				memoryNodes.add(n);
			} else if (n.address != null && !n.address.isEmpty()
					&& n.size != null && !n.size.isEmpty()) {
				memoryNodes.add(n);
			} else if (n.gdbName != null && !n.gdbName.isEmpty()) {
				varUpdateNames.add(n.gdbName);
			}
		}

		// One count per active path (0–2), so the parent completes only after both paths finish.
		int tasks = 0;
		if (!varUpdateNames.isEmpty()) tasks++;
		if (!memoryNodes.isEmpty()) tasks++;

		// Nothing to read: rm completes and the graph is not touched.
		if (tasks == 0) {
			rm.done();
			return;
		}

		CountingRequestMonitor crq = new CountingRequestMonitor(
				ImmediateExecutor.getInstance(), new ImmediateRequestMonitor() {
					/* Graph update runs on the UI thread */
					protected void handleCompleted() {
						// rm.done sits in finally, so the caller completes even if scheduling
						// fails. The graph push runs later on the UI thread, after rm is already
						// done.
						try {
							Display.getDefault().asyncExec(() -> {
								pushToGraph();
								view.syncRefreshTime();
							});
						} finally {
							rm.done();
						}
					}
				});
		crq.setDoneCount(tasks);

		// ── Path 1: Simple variables via UpdateFunc ──
		if (!varUpdateNames.isEmpty()) {
			try {
				final UpdateFunc upFunc = new UpdateFunc();
				upFunc.run(false, true, varUpdateNames, fCommandControl, new ImmediateRequestMonitor() {
					protected void handleCompleted() {
						try {
							List<MILiveChangeVar> changed = upFunc.getNeedList();
							// The return still runs the finally block, so Path 1's count is
							// released.
							if (changed == null) return;
							for (MILiveChangeVar var : changed) {
								XYChartNode node = nodeMap.get(var.getVarName());
								// Names not tracked here and values GDB did not report are
								// ignored.
								if (node == null || var.getValue() == null) continue;
								node.value = MemoryFormatEngine.parseDouble(var.getValue());
							}
						} finally {
							crq.done();  // release Path 1's count
						}
					}
				});
			} catch (RuntimeException e) {
				// run threw before completing: release the count so the parent can still finish.
				crq.done();  // failed — release the count
			}
		}

		// ── Path 2: Memory reads for arrays and address-based nodes ──
		if (!memoryNodes.isEmpty()) {
			// Count first, because arrCrq needs its exact done count before any read is queued.
			// This skip test must match the one in the loop below, or the monitor completes early
			// or never.
			int reads = 0;
			for (XYChartNode n : memoryNodes) {
				if (n.address == null || n.address.isEmpty()
						|| n.size == null || n.size.isEmpty()) {
					continue;
				}
				reads++;
			}

			if (reads > 0) {
				// Nested crq: our own completion → join the parent crq
				CountingRequestMonitor arrCrq = new CountingRequestMonitor(
						ImmediateExecutor.getInstance(), new ImmediateRequestMonitor() {
							protected void handleCompleted() { crq.done(); }
						});
				arrCrq.setDoneCount(reads);

				for (XYChartNode n : memoryNodes) {
					if (n.address == null || n.address.isEmpty()
							|| n.size == null || n.size.isEmpty()) {
						continue;
					}
					try {
						queueMemoryRead(n, arrCrq);
					} catch (RuntimeException e) {
						// Each failed queue still counts as one completion.
						arrCrq.done();
					}
				}
			} else {
				// Every memory node lacked address or size.
				crq.done();  // Path 2 had nothing to do — release its count
			}
		}
	}

	/** Queue one MIDataReadMemoryBytes for the given node. Returns 1. */
	private int queueMemoryRead(XYChartNode n, CountingRequestMonitor crq) {
		// The loop above already skips empty sizes, so the fallback applies only to an unparsable
		// size. "0x1024" parses to 4132.
		int totalSize = parseIntOrHex(n.size, n.elemCount * 4);
		// A non-positive size sends no command but still releases its count.
		if (totalSize <= 0) {
			crq.done();
			return 1;
		}
		fCommandControl.queueCommand(
				new MIDataReadMemoryBytes(fCommandControl.getContext(), n.address, 0L, totalSize),
				new ImmediateDataRequestMonitor<MIDataReadMemoryBytesInfo>(null) {
					protected void handleCompleted() {
						try {
							MIDataReadMemoryBytesInfo info = getData();
							// With no data, the node keeps the values from the previous read.
							if (info != null) {
								parseMemoryResult(n, totalSize, info.getMIMemoryBlock());
							}
						} finally {
							crq.done();
						}
					}
				});
		return 1;
	}

	/** Parse string as decimal or hex (0x), falling back to the given default. */
	private static int parseIntOrHex(String s, int fallback) {
		if (s == null || s.isEmpty()) return fallback;
		try {
			if (s.startsWith("0x") || s.startsWith("0X")) {
				return Integer.parseInt(s.substring(2), 16);
			}
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private void parseMemoryResult(XYChartNode n, int totalSize,
			MemoryByte[] block) {
		if (block == null) return;
		// Example: totalSize 4132 with 1033 elements gives elemSize 4 and 1033 values. A scalar
		// with elemCount 0 becomes one value spanning all bytes. totalSize 10 with 4 elements
		// gives 4 two-byte values, and the trailing 2 bytes are ignored.
		int declared = Math.max(1, n.elemCount);
		int elemSize = Math.max(1, totalSize / declared);
		int elemCount = Math.min(declared, Math.max(1, totalSize / elemSize));
		List<Double> values = new ArrayList<>();
		for (int i = 0; i < elemCount; i++) {
			if ((i + 1) * elemSize <= totalSize) {
				String val = MemoryFormatEngine.formatBytes(block,
						i * elemSize, elemSize, n.type, n.format, n.dwarfEncoding);
				if (val != null) {
					values.add(MemoryFormatEngine.parseDouble(val));
				} else {
					// The null placeholder keeps indices aligned; pushToGraph turns it into NaN.
					values.add(null);
				}
			}
		}
		n.setValueList(values);
		// Address-based scalars take their first decoded element as the plotted value.
		if (!n.isArray && !values.isEmpty()) {
			n.value = values.get(0);
		}
	}

	/** Push all current node values into their corresponding providers. */
	private void pushToGraph() {
		if (view == null || view.xyGraph == null) return;

		boolean anyUpdated = false;
		// Find max buffer size across all traces for padding
		int maxPoints = 0;
		for (CircularBufferDataProvider p : providerMap.values()) {
			maxPoints = Math.max(maxPoints, p.getSize());
		}

		for (Map.Entry<String, XYChartNode> entry : nodeMap.entrySet()) {
			XYChartNode node = entry.getValue();
			CircularBufferDataProvider provider = providerMap.get(entry.getKey());
			if (provider == null) continue;

			// Pad existing buffer with NaN so ALL traces have the same point count.
			int curSize = provider.getSize();
			if (curSize < maxPoints) {
				double[] nanPad = new double[maxPoints - curSize];
				Arrays.fill(nanPad, Double.NaN);
				provider.setCurrentYDataArray(nanPad);
			}

			if (node.isArray) {
				final List<Double> vList = node.valueList;
				if (vList == null) continue;
				provider.setCurrentYDataArray(
						vList.stream().mapToDouble(d -> d != null ? d : Double.NaN).toArray());
				anyUpdated = true;
			} else {
				// No point is appended this round; the shorter trace is NaN-padded on the next
				// push.
				if (node.value == null) continue;
				provider.setCurrentYData(node.value);
				anyUpdated = true;
			}
		}
		// True whenever any provider exists, even if nothing new arrived.
		if (anyUpdated || !providerMap.isEmpty()) {
			updateAxes();
			// Y auto-scaling applies only when no array axes are set up.
			if (!arrayAxesSetUp) {
				view.xyGraph.getPrimaryYAxis().performAutoScale(false);
			}
		}
	}

	/** Maximum data size across all providers (highest X value + 1). */
	private int maxDataSize() {
		int maxSize = 0;
		for (CircularBufferDataProvider p : providerMap.values()) {
			Range r = p.getXDataMinMax();
			// The upper X is truncated to int; +1 turns the last index into a count.
			if (r != null) maxSize = Math.max(maxSize, (int) r.getUpper() + 1);
		}
		return maxSize;
	}

	/**
	 * Update element axis range and group axis range.
	 *
	 * For ARRAY type: {@link #effectiveXAxisSize()} = displayXAxisSize × maxElemCount.
	 * For all other types: {@link #effectiveXAxisSize()} = displayXAxisSize.
	 */
	private void updateAxes() {
		int maxSize = maxDataSize();
		if (maxSize <= 0) return;

		int effective = effectiveXAxisSize();

		int lo, hi;
		if (maxSize > effective) {
			lo = maxSize - effective;         // only the LATEST window of data
			hi = maxSize - 1;
		} else {
			lo = 0;                           // fewer points than the window: show all
			// Uses maxSize rather than maxSize - 1 when all data fits.
			hi = Math.max(1, maxSize);
		}

		// Ensure a minimum visible span so the axis shows a meaningful range
		if ((hi - lo) < MIN_WINDOW_SPAN) hi = lo + MIN_WINDOW_SPAN;

		// Element axis ticks (whole numbers)
		if (arrayAxesSetUp) {
			view.xyGraph.getPrimaryXAxis().setFormatPattern(FIXED_FORMAT);
		}
		view.xyGraph.getPrimaryXAxis().setRange(lo, hi);

		// Group axis: element range divided by the group size.
		if (groupAxis != null) {
			double gs = Math.max(1, groupSize);
			// Maps element indices to group numbers. With lo 700, hi 999 and groupSize 100 the
			// range is 7.01..10.0.
			groupAxis.setRange((lo + 1) / gs, (hi + 1) / gs);
			groupAxis.setFormatPattern(FIXED_FORMAT);
		}
	}

}
