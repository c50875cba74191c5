/*
 * Builds a 50000-sample synthetic signal, plots it as a single line trace, and reports in a label
 * above the graph how long the autoscale call takes. configure adds the label to the shell before
 * building the data. It fills one provider with the whole array and rewrites the label text once
 * the autoscale returns.
 */
package com.gs.live.view.xychart.test;

import org.eclipse.nebula.visualization.xygraph.dataprovider.CircularBufferDataProvider;
import org.eclipse.nebula.visualization.xygraph.figures.Trace;
import org.eclipse.nebula.visualization.xygraph.figures.XYGraph;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Large Dataset Stress Test — 50000 samples
 * Tests rendering performance.
 */
public class LargeDatasetSnippet extends BaseSnippet {

    private static final int POINTS = 50000;

    public LargeDatasetSnippet() {
        super("Large Dataset Stress Test (50000 pts)");
    }

    @Override
    protected void configure(XYGraph xyGraph, Shell shell) {
        shell.setLayout(new GridLayout(1, false));

        Label info = new Label(shell, SWT.NONE);
        info.setText("Rendering 50000 data points...");
        // The font is a native resource created here, so the dispose listener frees it when the
        // label goes away.
        Font font = new Font(null, "Arial", 10, SWT.BOLD);
        info.setFont(font);
        info.addDisposeListener(e -> font.dispose());
        info.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, true, false));

        xyGraph.setTitle("Large Dataset \u2014 50000 Points");
        xyGraph.getPrimaryXAxis().setTitle("Sample");
        xyGraph.getPrimaryYAxis().setTitle("Value");
        xyGraph.getPrimaryYAxis().setAutoScale(true);

        double[] data = new double[POINTS];
        double v = 0;
        for (int i = 0; i < POINTS; i++) {
            // A random walk: each step changes v by a value in [-0.1, 0.1).
            v += (Math.random() - 0.5) * 0.2;
            // Centered at 50, the walk is scaled by 2, plus a sine of amplitude 10 whose period is
            // about 628 samples (2π / 0.01).
            data[i] = 50.0 + v * 2.0 + Math.sin(i * 0.01) * 10.0;
        }

        CircularBufferDataProvider prov = new CircularBufferDataProvider(true);
        // Buffer size equals POINTS so every sample is kept.
        prov.setBufferSize(POINTS);
        prov.setCurrentYDataArray(data);

        Trace t = new Trace("Signal",
                xyGraph.getPrimaryXAxis(),
                xyGraph.getPrimaryYAxis(),
                prov);
        t.setTraceColor(Display.getDefault().getSystemColor(SWT.COLOR_BLUE));
        t.setTraceType(Trace.TraceType.SOLID_LINE);
        // No point markers, so only the connecting line between samples is drawn.
        t.setPointStyle(Trace.PointStyle.NONE);
        t.setLineWidth(1);

        xyGraph.addTrace(t);

        // The timing covers only performAutoScale, not painting the trace on screen.
        long t0 = System.currentTimeMillis();
        xyGraph.performAutoScale();
        long t1 = System.currentTimeMillis();

        info.setText(info.getText() + " Done in " + (t1 - t0) + " ms. Zoom/Pan to test interaction. Close window when done.");
    }
}
