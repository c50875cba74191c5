/*
 * Plots 30 fixed values as a blue solid line without point markers. The X axis is pinned to 0
 * through 29, and the Y axis is fitted to the data once; nothing updates after configure returns.
 */
package com.gs.live.view.xychart.test;

import org.eclipse.nebula.visualization.xygraph.dataprovider.CircularBufferDataProvider;
import org.eclipse.nebula.visualization.xygraph.figures.Trace;
import org.eclipse.nebula.visualization.xygraph.figures.XYGraph;
import org.eclipse.nebula.visualization.xygraph.linearscale.Range;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 基本测试图：独立窗口，蓝色折线图
 * <p>
 * 一组固定数据，无交互功能。
 * </p>
 */
public class BasicLineChartSnippet extends BaseSnippet {

	public BasicLineChartSnippet() {
		super("Basic Line Chart");
	}

	@Override
	protected void configure(XYGraph xyGraph, Shell shell) {
		xyGraph.setTitle("Basic Line Chart");
		xyGraph.getPrimaryXAxis().setTitle("Sample");
		xyGraph.getPrimaryYAxis().setTitle("Value");

		// 固定数据（一次性全部显示）
		double[] data = { 3, 5, 8, 4, 6, 9, 2, 7, 5, 3, 6, 8, 4, 5, 7, 2, 4, 6, 8, 3, 5, 7, 9, 4, 6, 2, 5, 8, 3, 7 };

		CircularBufferDataProvider provider = new CircularBufferDataProvider(true);
		// Capacity 200 is above the 30 values, so the circular buffer drops none of them.
		provider.setBufferSize(200);
		// Loads all 30 values at once; their positions 0 to 29 match the X range set below.
		provider.setCurrentYDataArray(data);

		Trace trace = new Trace("Signal", xyGraph.getPrimaryXAxis(),
				xyGraph.getPrimaryYAxis(), provider);
		trace.setTraceColor(Display.getDefault().getSystemColor(SWT.COLOR_BLUE));
		trace.setTraceType(Trace.TraceType.SOLID_LINE);
		// NONE draws only the line, with no marker at each sample.
		trace.setPointStyle(Trace.PointStyle.NONE);
		trace.setLineWidth(2);

		// The trace is added before the ranges are set, so the Y autoscale below has this trace's
		// data to fit.
		xyGraph.addTrace(trace);

		// 手动设置 X 轴范围（索引 0 到 原始数据长度-1）
		xyGraph.getPrimaryXAxis().setRange(
				new Range(0, data.length - 1));
		// Y 轴自动缩放
		xyGraph.getPrimaryYAxis().performAutoScale(false);
	}
}
