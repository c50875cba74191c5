/*
 * Streams a noisy sine wave into a 5000-point buffer and keeps two X axes in step: the bottom axis
 * counts element indices and the top axis counts groups of 100. A daemon Timer fires every 50 ms.
 * It checks capacity and posts onTick with asyncExec, so the provider, axes and totalPoints are
 * changed only on the UI thread, as the button handlers also do. configure builds the bar and the
 * chart before startTimer because ticks and buttons use provider and groupAxis. Disposing the
 * shell cancels the timer.
 */
package com.gs.live.view.xychart.test;

import com.gs.live.view.xychart.ArrayLabelTicksProvider;
import com.gs.live.view.xychart.GroupTicksProvider;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.nebula.visualization.xygraph.dataprovider.CircularBufferDataProvider;
import org.eclipse.nebula.visualization.xygraph.figures.Axis;
import org.eclipse.nebula.visualization.xygraph.figures.Trace;
import org.eclipse.nebula.visualization.xygraph.figures.XYGraph;
import org.eclipse.nebula.visualization.xygraph.linearscale.AbstractScale;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 集合窗口测试图：双 X 轴设计
 * <p>
 * 布局：
 * <ul>
 *   <li>数值 X 轴（下方）：显示元素索引，范围 = 最近 windowGroups 组的元素</li>
 *   <li>分组轴（上方）：以组为单位的坐标，显示组标签</li>
 * </ul>
 * <p>
 * 数据模型：
 * <ul>
 *   <li>每组 100 个数据点</li>
 *   <li>每 50ms 填入 10 个点，缓冲区将满时停止</li>
 * </ul>
 * 用户可实时调整显示的组数，并可暂停、清空或一次填入 5 组。
 * </p>
 */
public class CategoryAxisSnippet extends BaseSnippet {

	/**
	 * Group size: for example, totalPoints 450 gives group position 4.5 in updateAxes.
	 */
	private static final int POINTS_PER_GROUP = 100;
	/**
	 * Points written per tick, also passed to ArrayLabelTicksProvider as its second number.
	 */
	private static final int POINTS_PER_TICK = 10;
	private static final long TICK_INTERVAL = 50;
	/**
	 * At 10 points per tick the buffer fills after 500 ticks, about 25 s, and ends at exactly 5000
	 * because a tick is skipped only when it would exceed 5000.
	 */
	private static final int BUFFER_SIZE = 5000;

	/**
	 * Written by the text field; the new value takes effect at the next updateAxes call.
	 */
	private int windowGroups = 3;
	/**
	 * Points written since start or the last Clear; it drives both axis ranges and the phase of
	 * the sine.
	 */
	private int totalPoints;

	private XYGraph xyGraph;
	private CircularBufferDataProvider provider;
	private Axis groupAxis;
	private Timer timer;

	/**
	 * False while paused, so posted ticks return without writing.
	 */
	private volatile boolean running = true;

	public CategoryAxisSnippet() {
		super("Dual Axis — 10pts/50ms (Numerical + Custom Ticks)");
	}

	@Override
	protected void configure(XYGraph xyGraph, Shell shell) {
		this.xyGraph = xyGraph;
		shell.setLayout(new GridLayout(1, false));
		buildControlBar(shell);
		buildChart(xyGraph);
		startTimer();
		// Stops the timer with the window so that no more ticks are posted afterwards.
		shell.addDisposeListener(e -> timer.cancel());
	}

	private void buildControlBar(Shell shell) {
		Composite bar = new Composite(shell, SWT.NONE);
		bar.setLayout(new GridLayout(5, false));
		bar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		new Label(bar, SWT.NONE).setText("Window (groups):");
		Text winInput = new Text(bar, SWT.BORDER);
		winInput.setText("" + windowGroups);
		winInput.setLayoutData(new GridData(60, SWT.DEFAULT));
		winInput.addModifyListener(e -> {
			try {
				// Non-numeric text or a value of zero or less is ignored, so the window keeps its
				// last valid group count.
				int g = Integer.parseInt(winInput.getText().trim());
				if (g > 0) windowGroups = g;
			} catch (NumberFormatException ignored) {}
		});

		Button pauseBtn = new Button(bar, SWT.TOGGLE);
		pauseBtn.setText("Running");
		pauseBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				running = !running;
				pauseBtn.setText(running ? "Running" : "Paused");
			}
		});

		Button clearBtn = new Button(bar, SWT.PUSH);
		clearBtn.setText("Clear");
		clearBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Sets the ranges directly; the next updateAxes call replaces them.
				provider.clearTrace();
				totalPoints = 0;
				xyGraph.getPrimaryXAxis().setRange(0.0, 1);
				groupAxis.setRange(0.0, 0.5);
			}
		});

		Button fillBtn = new Button(bar, SWT.PUSH);
		fillBtn.setText("Fill 5 groups");
		fillBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Adds up to 500 points in one press: only whole groups that still fit in BUFFER_SIZE.
				for (int g = 0; g < 5 && totalPoints + POINTS_PER_GROUP <= BUFFER_SIZE; g++) {
					for (int p = 0; p < POINTS_PER_GROUP; p++) {
						int idx = totalPoints + p;
						// 500 plus a sine of amplitude 300 plus noise within ±25, so values stay
						// between 175 and 825; idx continues from totalPoints so the wave has no
						// jump.
						double v = 500 + Math.sin(idx * 0.05) * 300 + (Math.random() - 0.5) * 50;
						provider.setCurrentYData(v);
					}
					totalPoints += POINTS_PER_GROUP;
				}
				// Axes are updated once after the whole fill rather than per group.
				updateAxes();
				xyGraph.getPrimaryYAxis().performAutoScale(false);
			}
		});
	}

	private void buildChart(XYGraph xyGraph) {
		xyGraph.setTitle("ArrayLabelTicksProvider + GroupTicksProvider");
		xyGraph.getPrimaryYAxis().setTitle("Value");
		xyGraph.getPrimaryYAxis().setAutoScale(true);

		xyGraph.getPrimaryXAxis().setTitle("Element Index");
		xyGraph.getPrimaryXAxis().setAutoScale(false);
		xyGraph.getPrimaryXAxis().setLogScale(false);
		xyGraph.getPrimaryXAxis().setMinorTicksVisible(false);

		// 主轴（下方）：元素索引标签
		ArrayLabelTicksProvider etp = new ArrayLabelTicksProvider(
				xyGraph.getPrimaryXAxis(), POINTS_PER_GROUP, POINTS_PER_TICK);
		// The bottom axis gets ArrayLabelTicksProvider, built with the group size and the per-tick
		// count.
		xyGraph.getPrimaryXAxis().getScaleTickLabels().setTicksProvider(etp);

		// 分组轴（上方）：组标签，不显示网格线
		groupAxis = new Axis(" ", false);
		// Labels on the secondary side place this axis above the plot.
		groupAxis.setTickLableSide(AbstractScale.LabelSide.Secondary);
		// Manual range, because updateAxes sets this axis explicitly to the group window.
		groupAxis.setAutoScale(false);
		groupAxis.setShowMajorGrid(false);
		groupAxis.getScaleTickLabels().setTicksProvider(new GroupTicksProvider(groupAxis));
		xyGraph.addAxis(groupAxis);

		provider = new CircularBufferDataProvider(true);
		provider.setBufferSize(BUFFER_SIZE);
		provider.setUpdateMode(CircularBufferDataProvider.UpdateMode.Y);

		Trace trace = new Trace("Data", xyGraph.getPrimaryXAxis(),
				xyGraph.getPrimaryYAxis(), provider);
		trace.setTraceColor(Display.getDefault().getSystemColor(SWT.COLOR_BLUE));
		trace.setTraceType(Trace.TraceType.SOLID_LINE);
		trace.setLineWidth(1);

		xyGraph.addTrace(trace);
		xyGraph.setShowLegend(true);
		totalPoints = 0;
	}

	private void startTimer() {
		// With totalPoints 0 this sets X to 0..1 and the group axis to 0..windowGroups before the
		// first tick.
		updateAxes();
		xyGraph.getPrimaryYAxis().performAutoScale(false);
		// A daemon timer thread, so it does not keep the JVM alive after the event loop ends.
		timer = new Timer(true);
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// 超出预分配缓冲时停止
				if (totalPoints + POINTS_PER_TICK > BUFFER_SIZE) {
					// Cancels the timer permanently once another tick would pass BUFFER_SIZE.
					timer.cancel();
					return;
				}
				// All chart and provider changes run on the UI thread. While paused the timer
				// still fires, but each tick is skipped, as is one that queued ticks have left
				// without room.
				Display.getDefault().asyncExec(() -> {
					if (!running || totalPoints + POINTS_PER_TICK > BUFFER_SIZE) return;
					onTick();
				});
			}
		}, TICK_INTERVAL, TICK_INTERVAL);
	}

	/**
	 * Writes 10 consecutive samples, then moves both X axes and refits Y to the new data.
	 */
	private void onTick() {
		for (int p = 0; p < POINTS_PER_TICK; p++) {
			int idx = totalPoints + p;
			double v = 500 + Math.sin(idx * 0.05) * 300 + (Math.random() - 0.5) * 50;
			provider.setCurrentYData(v);
		}
		totalPoints += POINTS_PER_TICK;
		updateAxes();
		xyGraph.getPrimaryYAxis().performAutoScale(false);
	}

	/**
	 * Example: totalPoints 450 and windowGroups 3 give groupPos 4.5, elements 150..449 and groups
	 * 1.5..4.5. Early on, totalPoints 10 gives elements 0..9 and groups 0..0.1.
	 */
	private void updateAxes() {
		if (totalPoints == 0) {
			xyGraph.getPrimaryXAxis().setRange(0.0, 1);
			groupAxis.setRange(0.0, windowGroups);
			return;
		}

		// 当前写入位置对应的组坐标
		double groupPos = totalPoints / (double) POINTS_PER_GROUP;

		// 显示窗口 = [(groupPos - N), groupPos]

		// 主轴：元素级范围
		int elemStart = (int) Math.max(0, (groupPos - windowGroups) * POINTS_PER_GROUP);
		int elemEnd = totalPoints - 1;
		// Keeps the element range at least 5 wide so the axis never has a zero or tiny span.
		if (elemEnd - elemStart < 5)
			elemEnd = elemStart + 5;
		xyGraph.getPrimaryXAxis().setRange(elemStart, elemEnd);

		// 分组轴：范围 = 显示窗口
		double grpStart = Math.max(0, groupPos - windowGroups);
		groupAxis.setRange(grpStart, groupPos);
	}
}
