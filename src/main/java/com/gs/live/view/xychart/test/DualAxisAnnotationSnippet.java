/*
 * Shows one set of 12-bit ADC readings twice on an XYGraph: as raw counts on the primary Y axis
 * and as volts on an added right-hand axis. configure sets up both Y axes and converts each raw
 * sample with SCALE and OFFSET. It loads each series into its own provider and trace. It
 * autoscales only after both traces are added, so each axis fits its own series.
 */
package com.gs.live.view.xychart.test;

import org.eclipse.nebula.visualization.xygraph.dataprovider.CircularBufferDataProvider;
import org.eclipse.nebula.visualization.xygraph.figures.Axis;
import org.eclipse.nebula.visualization.xygraph.figures.Trace;
import org.eclipse.nebula.visualization.xygraph.figures.XYGraph;
import org.eclipse.nebula.visualization.xygraph.linearscale.AbstractScale;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Dual Y Axis with Raw Value + Physical Value.
 * Raw trace on the primary axis, secondary axis for Voltage.
 *
 * ADC_Voltage = ADC_Raw × 3.3 / 4096 + 0.0
 *   Raw range: 0~4095 (12-bit)
 *   Voltage range: 0.0V ~ 3.3V
 */
public class DualAxisAnnotationSnippet extends BaseSnippet {

    // ADC scale factor: 3.3V / 4096 counts
    private static final double SCALE = 3.3 / 4096.0;
    /**
     * Added after scaling; at 0.0, a raw count of 0 maps to 0 V.
     */
    private static final double OFFSET = 0.0;

    public DualAxisAnnotationSnippet() {
        super("Dual Y Axis \u2014 Raw + Physical Value");
    }

    @Override
    protected void configure(XYGraph xyGraph, Shell shell) {
        xyGraph.setTitle("ADC Voltage: Raw (left) vs Voltage V (right)");
        xyGraph.getPrimaryXAxis().setTitle("Sample");

        xyGraph.getPrimaryYAxis().setTitle("ADC Raw (0-4095)");
        xyGraph.getPrimaryYAxis().setForegroundColor(Display.getDefault().getSystemColor(SWT.COLOR_BLUE));
        xyGraph.getPrimaryYAxis().setAutoScale(true);

        // The second argument marks this as a Y axis; it shares the graph's X axis with the raw
        // trace.
        Axis yAxisVoltage = new Axis("Voltage (V)", true);
        yAxisVoltage.setForegroundColor(Display.getDefault().getSystemColor(SWT.COLOR_RED));
        // The Secondary label side puts this axis's tick labels on the right, matching the
        // "(right)" in the title.
        yAxisVoltage.setTickLableSide(AbstractScale.LabelSide.Secondary);
        yAxisVoltage.setAutoScale(true);
        xyGraph.addAxis(yAxisVoltage);

        // ADC raw stable data ~2048
        double[] rawData = {
            2048, 2050, 2049, 2051, 2048, 2052, 2049, 2050,
            2051, 2048, 2050, 2049, 2051, 2052, 2049, 2048,
            2050, 2051, 2049, 2052, 2048, 2050, 2049, 2051,
            2050, 2049, 2051, 2048, 2050, 2052
        };

        double[] voltageData = new double[rawData.length];
        // Each voltage is raw × SCALE + OFFSET; for example 2048 × 3.3 / 4096 = 1.65 V and 2052
        // gives about 1.6532 V, so both traces have the same shape on different scales.
        for (int i = 0; i < rawData.length; i++) {
            voltageData[i] = rawData[i] * SCALE + OFFSET;
        }

        // Raw trace on primary Y axis
        CircularBufferDataProvider rawProvider = new CircularBufferDataProvider(true);
        // 100 exceeds the 30 readings, so the whole array fits in the buffer.
        rawProvider.setBufferSize(100);
        rawProvider.setCurrentYDataArray(rawData);

        Trace rawTrace = new Trace("ADC Raw",
                xyGraph.getPrimaryXAxis(),
                xyGraph.getPrimaryYAxis(),
                rawProvider);
        rawTrace.setTraceColor(Display.getDefault().getSystemColor(SWT.COLOR_BLUE));
        rawTrace.setTraceType(Trace.TraceType.SOLID_LINE);
        rawTrace.setLineWidth(2);

        // Voltage trace on secondary Y axis
        CircularBufferDataProvider voltProvider = new CircularBufferDataProvider(true);
        voltProvider.setBufferSize(100);
        voltProvider.setCurrentYDataArray(voltageData);

        // Built with yAxisVoltage rather than the primary Y axis, which is what puts this trace on
        // the right-hand voltage scale.
        Trace voltTrace = new Trace("ADC Voltage",
                xyGraph.getPrimaryXAxis(),
                yAxisVoltage,
                voltProvider);
        voltTrace.setTraceColor(Display.getDefault().getSystemColor(SWT.COLOR_RED));
        voltTrace.setTraceType(Trace.TraceType.SOLID_LINE);

        voltTrace.setLineWidth(1);

        xyGraph.addTrace(rawTrace);
        xyGraph.addTrace(voltTrace);

        xyGraph.setShowLegend(true);
        // Called after both addTrace calls so the autoscale sees each trace's data on its own
        // axis.
        xyGraph.performAutoScale();
    }
}
