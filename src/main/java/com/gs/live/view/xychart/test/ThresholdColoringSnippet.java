/*
 * Shows a fixed set of 100 ADC-like samples as two traces on the same axes, coloured by a
 * threshold of 800. configure generates the data, then routes each index to exactly one of two
 * arrays, red for above 800 and green for everything else. It puts NaN at that index in the other
 * array, so every index has a value in only one trace. Each array is loaded whole into its own
 * provider.
 */
package com.gs.live.view.xychart.test;

import org.eclipse.nebula.visualization.xygraph.dataprovider.CircularBufferDataProvider;
import org.eclipse.nebula.visualization.xygraph.figures.Trace;
import org.eclipse.nebula.visualization.xygraph.figures.XYGraph;
import org.eclipse.nebula.visualization.xygraph.linearscale.Range;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ThresholdColoringSnippet extends BaseSnippet {
    
    private static final int THRESHOLD = 800;
    private static final int DATA_LEN = 100;
    
    public ThresholdColoringSnippet() {
        super("Threshold Coloring (>800=Red, <=800=Green)");
    }
    
    @Override
    protected void configure(XYGraph xyGraph, Shell shell) {
        xyGraph.setTitle("ADC Monitor (Threshold = 800)");
        xyGraph.getPrimaryXAxis().setTitle("Sample");
        // 0..99 covers exactly the DATA_LEN indices.
        xyGraph.getPrimaryXAxis().setRange(new Range(0, 99));
        xyGraph.getPrimaryYAxis().setTitle("ADC Value");
        // The upper bound of 1100 leaves room above the highest generated value of 1000.
        xyGraph.getPrimaryYAxis().setRange(new Range(0, 1100));
        
        // 所有数据按阈值拆分为两条曲线
        double[] allData = generateData();
        double[] safeData = new double[DATA_LEN];
        double[] alertData = new double[DATA_LEN];
        
        for (int i = 0; i < DATA_LEN; i++) {
            // The comparison is strict, so a value of exactly 800 goes to the green trace,
            // matching its "<=800" label.
            if (allData[i] > THRESHOLD) {
                // 高于阈值 → 报警曲线
                alertData[i] = allData[i];
                // NaN marks this index as having no value in the safe trace, because the point
                // belongs to the alert trace.
                safeData[i] = Double.NaN;
            } else {
                // 正常曲线
                safeData[i] = allData[i];
                alertData[i] = Double.NaN;
            }
        }
        
        // 正常 Trace（绿色）
        CircularBufferDataProvider safeProvider = new CircularBufferDataProvider(true);
        // 200 slots exceed DATA_LEN, so the whole array fits without dropping points.
        safeProvider.setBufferSize(200);
        // Loads all 100 Y values at once instead of appending them one by one.
        safeProvider.setCurrentYDataArray(safeData);
        Trace safeTrace = new Trace("ADC Normal (<=800)",
            xyGraph.getPrimaryXAxis(), xyGraph.getPrimaryYAxis(), safeProvider);
        safeTrace.setTraceColor(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN));
        safeTrace.setTraceType(Trace.TraceType.SOLID_LINE);
        safeTrace.setLineWidth(2);
        
        // 报警 Trace（红色，加粗）
        CircularBufferDataProvider alertProvider = new CircularBufferDataProvider(true);
        alertProvider.setBufferSize(200);
        alertProvider.setCurrentYDataArray(alertData);
        Trace alertTrace = new Trace("ADC Over Threshold (>800)",
            xyGraph.getPrimaryXAxis(), xyGraph.getPrimaryYAxis(), alertProvider);
        alertTrace.setTraceColor(Display.getDefault().getSystemColor(SWT.COLOR_RED));
        alertTrace.setTraceType(Trace.TraceType.SOLID_LINE);
        // The alert line is drawn wider than the safe trace's width of 2.
        alertTrace.setLineWidth(3);
        
        xyGraph.addTrace(safeTrace);
        xyGraph.addTrace(alertTrace);
    }
    
    private double[] generateData() {
        double[] data = new double[DATA_LEN];
        for (int i = 0; i < DATA_LEN; i++) {
            double base = 500 + Math.sin(i * 0.2) * 200;
            // 几段高于阈值
            if (i > 30 && i < 35) base = 900 + Math.random() * 100;
            // The sine base of 500 ± 200 never exceeds 700, so only these forced runs cross the
            // threshold. Indices 31..34 get random values in 900..1000 and indices 61..64 get 950,
            // which makes 8 alert points in total.
            if (i > 60 && i < 65) base = 950;
            data[i] = base;
        }
        return data;
    }
}
