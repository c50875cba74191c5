/*
 * Builds a static three-trace chart in the configure hook of BaseSnippet: 30 fixed samples each
 * for an ADC and a PWM series on the primary Y axis, and a temperature series on an extra
 * right-hand Y axis that shares the primary X axis. Each series sits in its own chronological
 * circular provider, so X is the sample index 0..29, matching the fixed X range.
 */
package com.gs.live.view.xychart.test;

import org.eclipse.nebula.visualization.xygraph.dataprovider.CircularBufferDataProvider;
import org.eclipse.nebula.visualization.xygraph.figures.Axis;
import org.eclipse.nebula.visualization.xygraph.figures.Trace;
import org.eclipse.nebula.visualization.xygraph.figures.XYGraph;
import org.eclipse.nebula.visualization.xygraph.linearscale.AbstractScale;
import org.eclipse.nebula.visualization.xygraph.linearscale.Range;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 场景 2: 多波形同时绘制 (Multi-Trace) + 双 Y 轴
 * 测试目标：同图叠加 3 组数据，验证图例排版和共享 X 轴渲染。
 */
public class MultiTraceSnippet extends BaseSnippet {
  // 30 个数据点
  private static final int DATA_LEN = 30;

  public MultiTraceSnippet() {
    super("Multi-Trace with Dual Y Axis");
  }

  @Override
  protected void configure(XYGraph xyGraph, Shell shell) {
    xyGraph.setTitle("Multi-Trace: ADC vs PWM vs Temp");
    xyGraph.getPrimaryXAxis().setTitle("Sample");
    xyGraph.getPrimaryXAxis().setRange(new Range(0, DATA_LEN - 1));

    // 左 Y 轴: ADC/PWM 原始值
    xyGraph.getPrimaryYAxis().setTitle("Raw Value");

    // 右 Y 轴: 温度摄氏度
    Axis yAxisRight = new Axis("Temperature (C)", true);
    yAxisRight.setRange(new Range(20, 80));
    yAxisRight.setForegroundColor(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN));
    yAxisRight.setTickLableSide(AbstractScale.LabelSide.Secondary);
    xyGraph.addAxis(yAxisRight);

    // Trace 1: ADC_Value — 左 Y 轴，蓝色实线
    double[] adcData = { 1023, 1024, 1025, 1023, 1022, 1024, 1026, 1023, 1024, 1025, 1022, 1023, 1025, 1024, 1023, 1024, 1026, 1023, 1022, 1024, 1025, 1023, 1024, 1026, 1022, 1023, 1025, 1024, 1023, 1024 };
    CircularBufferDataProvider adcProvider = new CircularBufferDataProvider(true);
    // A capacity of 100 exceeds the 30 samples, so nothing is overwritten and X runs 0..29.
    adcProvider.setBufferSize(100);
    adcProvider.setCurrentYDataArray(adcData);
    Trace adcTrace = new Trace("ADC_Value", xyGraph.getPrimaryXAxis(), xyGraph.getPrimaryYAxis(), adcProvider);
    adcTrace.setTraceColor(Display.getDefault().getSystemColor(SWT.COLOR_BLUE));
    adcTrace.setTraceType(Trace.TraceType.SOLID_LINE);
    adcTrace.setLineWidth(2);

    // Trace 2: PWM_Duty — 左 Y 轴，红色虚线，近似常数
    double[] pwmData = { 512, 511, 513, 512, 511, 513, 512, 511, 513, 512, 511, 513, 512, 511, 513, 512, 511, 513, 512, 511, 513, 512, 511, 513, 512, 511, 513, 512, 511, 513 };
    CircularBufferDataProvider pwmProvider = new CircularBufferDataProvider(true);
    pwmProvider.setBufferSize(100);
    pwmProvider.setCurrentYDataArray(pwmData);
    Trace pwmTrace = new Trace("PWM_Duty", xyGraph.getPrimaryXAxis(), xyGraph.getPrimaryYAxis(), pwmProvider);
    pwmTrace.setTraceColor(Display.getDefault().getSystemColor(SWT.COLOR_RED));
    pwmTrace.setTraceType(Trace.TraceType.DASH_LINE);
    pwmTrace.setLineWidth(2);

    // Trace 3: ChipTemp — 右 Y 轴，深绿色实线
    double[] tempData = { 45.2, 45.4, 45.6, 45.3, 45.1, 45.7, 45.5, 45.3, 45.8, 45.4, 45.2, 45.5, 45.7, 45.3, 45.6, 45.4, 45.2, 45.5, 45.8, 45.3, 45.4, 45.6, 45.2, 45.7, 45.3, 45.5, 45.4, 45.8, 45.2, 45.6 };
    CircularBufferDataProvider tempProvider = new CircularBufferDataProvider(true);
    tempProvider.setBufferSize(100);
    tempProvider.setCurrentYDataArray(tempData);
    Trace tempTrace = new Trace("ChipTemp", xyGraph.getPrimaryXAxis(), yAxisRight, tempProvider);
    tempTrace.setTraceColor(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN));
    tempTrace.setTraceType(Trace.TraceType.SOLID_LINE);
    tempTrace.setLineWidth(2);

    xyGraph.addTrace(adcTrace);
    xyGraph.addTrace(pwmTrace);
    xyGraph.addTrace(tempTrace);
    xyGraph.setShowLegend(true);

    // 分别对左右 Y 轴自动缩放
    xyGraph.getPrimaryYAxis().performAutoScale(false);
    // Index 1 is yAxisRight as long as the primary Y axis is the only one added before it; each
    // axis is rescaled separately because each one carries different traces.
    xyGraph.getYAxisList().get(1).performAutoScale(false);
  }
}
