/*
 * Draws a blue line from ten seed values and gives six buttons that append odd Y values (NaN,
 * positive infinity, a 9999 spike, runs of zeros) or ten random normal values. After each batch,
 * both axes are autoscaled once. Every injector writes through appendSample into the one shared
 * provider. buildChart creates that provider inside configure, so the buttons only work once
 * configure has returned. The one-column grid set on the shell puts the button bar above the
 * canvas that BaseSnippet adds afterwards.
 */
package com.gs.live.view.xychart.test;

import org.eclipse.nebula.visualization.xygraph.dataprovider.CircularBufferDataProvider;
import org.eclipse.nebula.visualization.xygraph.figures.Trace;
import org.eclipse.nebula.visualization.xygraph.figures.XYGraph;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 异常测试图：独立窗口，折线图
 * <p>
 * 异常数据：NaN, Infinity, 范围极端, 全零 → 汇总后一次性刷新。
 * </p>
 */
public class AnomalyDataSnippet extends BaseSnippet {

	/**
	 * Kept so that updateRange can rescale the graph after each batch of injected samples.
	 */
	private XYGraph xyGraph;
	/**
	 * Y update mode, so each injector supplies only the Y value of a new sample.
	 */
	private CircularBufferDataProvider provider;
	/**
	 * Counts the samples written so far; it starts at 10 after the seed array and grows by one in
	 * appendSample.
	 */
	private int sampleIndex;

	public AnomalyDataSnippet() {
		super("Anomaly Data Test");
	}

	@Override
	protected void configure(XYGraph xyGraph, Shell shell) {
		this.xyGraph = xyGraph;
		shell.setLayout(new GridLayout(1, false));
		buildControlBar(shell);
		buildChart(xyGraph);
	}

	private void buildControlBar(Shell shell) {
		Composite controlBar = new Composite(shell, SWT.NONE);
		// Six columns, one per button, so all six buttons sit in a single row.
		controlBar.setLayout(new GridLayout(6, false));
		controlBar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		addButton(controlBar, "Normal x10", this::injectNormal);
		addButton(controlBar, "NaN x1", () -> injectNaN(1));
		// Runs two batches: five NaNs with a rescale, then ten normal values with a second
		// rescale.
		addButton(controlBar, "NaN x5 -> Recover", () -> {
			injectNaN(5);
			injectNormal();
		});
		addButton(controlBar, "Infinity", this::injectInfinity);
		addButton(controlBar, "Range Jump", this::injectRangeJump);
		addButton(controlBar, "Zero x5", this::injectZero);
	}

	private void buildChart(XYGraph xyGraph) {
		xyGraph.setTitle("Anomaly Data Test");
		xyGraph.getPrimaryXAxis().setTitle("Sample");
		xyGraph.getPrimaryXAxis().setAutoScale(true);
		xyGraph.getPrimaryYAxis().setTitle("Value");
		xyGraph.getPrimaryYAxis().setAutoScale(true);

		provider = new CircularBufferDataProvider(true);
		// With room for 500 samples, the oldest samples drop out of the circular buffer once it is
		// full.
		provider.setBufferSize(500);
		provider.setUpdateMode(CircularBufferDataProvider.UpdateMode.Y);

		// Seed values lie between 2 and 9, so the first autoscale gives a Y range of roughly 2 to
		// 9.
		double[] seed = { 3, 5, 8, 4, 6, 9, 2, 7, 5, 3 };
		provider.setCurrentYDataArray(seed);
		sampleIndex = seed.length;

		Trace trace = new Trace("Signal", xyGraph.getPrimaryXAxis(),
				xyGraph.getPrimaryYAxis(), provider);
		trace.setTraceColor(Display.getDefault().getSystemColor(SWT.COLOR_BLUE));
		trace.setTraceType(Trace.TraceType.SOLID_LINE);
		trace.setLineWidth(2);
		xyGraph.addTrace(trace);

		// Fits the axes to the seed data before any button is pressed.
		xyGraph.performAutoScale();
	}

	private void addButton(Composite parent, String text, Runnable action) {
		Button btn = new Button(parent, SWT.PUSH);
		btn.setText(text);
		btn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				action.run();
			}
		});
	}

	private void appendSample(double value) {
		provider.setCurrentYData(value);
		sampleIndex++;
	}

	/**
	 * Called once per batch rather than once per sample, so a whole injection is redrawn at one
	 * scale.
	 */
	private void updateRange() {
		xyGraph.performAutoScale();
	}

	private void injectNormal() {
		// Each value is uniform in [3, 9), which matches the band of the seed data.
		for (int i = 0; i < 10; i++)
			appendSample(3 + Math.random() * 6);
		updateRange();
	}

	private void injectNaN(int count) {
		for (int i = 0; i < count; i++)
			appendSample(Double.NaN);
		updateRange();
	}

	private void injectInfinity() {
		// A finite -5 follows the infinity, so the trace has a normal point after the infinite
		// one.
		appendSample(Double.POSITIVE_INFINITY);
		appendSample(-5);
		updateRange();
	}

	private void injectRangeJump() {
		appendSample(3);
		// A 9999 spike between 3 and 4 makes the autoscale stretch Y from about 0 to 9999, which
		// squeezes the normal samples flat.
		appendSample(9999);
		appendSample(4);
		appendSample(0);
		appendSample(5);
		updateRange();
	}

	private void injectZero() {
		for (int i = 0; i < 5; i++)
			appendSample(0);
		updateRange();
	}
}
