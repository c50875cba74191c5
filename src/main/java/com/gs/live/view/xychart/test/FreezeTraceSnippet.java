/*
 * Compares two traces fed the same random values, where the first can be paused with a toggle
 * button while the second keeps updating. configure lays out a button bar and then calls
 * buildChart. buildChart stores the graph and both providers in fields that addPoint later uses,
 * so they must be set before any button is pressed. Each added point always goes to the live
 * provider, and to the freezable one only while isFrozen is false. The X axis then scrolls to show
 * the newest 50 indices.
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
 * Freeze Trace Snippet — 锁定一根 Trace，与其他实时 Trace 形成对比
 */
public class FreezeTraceSnippet extends BaseSnippet {

    private XYGraph xyGraph;
    private CircularBufferDataProvider frozenProvider;
    private CircularBufferDataProvider liveProvider;
    /**
     * Set only from the toggle button's selection state, and read by addPoint for each new point.
     */
    private boolean isFrozen = false;
    private Button freezeBtn;
    /**
     * Count of samples sent to the live trace. It starts at the seed length and grows by one per
     * addPoint, so it also sets the right edge of the X range.
     */
    private int index;

    public FreezeTraceSnippet() {
        super("Freeze Trace Test");
    }

    @Override
    protected void configure(XYGraph xyGraph, Shell shell) {
        shell.setLayout(new GridLayout(1, false));

        Composite bar = new Composite(shell, SWT.NONE);
        bar.setLayout(new GridLayout(3, false));
        bar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        // 冻结按钮
        freezeBtn = new Button(bar, SWT.TOGGLE);
        freezeBtn.setText("Freeze Trace A");
        freezeBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Reads the toggle state rather than flipping the flag, so the flag matches what
                // the button shows.
                isFrozen = freezeBtn.getSelection();
                freezeBtn.setText(isFrozen ? "\u25b6 Unfreeze Trace A" : "Freeze Trace A");
            }
        });

        // 下一个点
        Button nextBtn = new Button(bar, SWT.PUSH);
        nextBtn.setText("Next Point");
        nextBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                addPoint();
            }
        });

        // 批量增加数据
        Button batchBtn = new Button(bar, SWT.PUSH);
        batchBtn.setText("Batch +10");
        batchBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Runs ten separate addPoint calls, each moving the X range, with no pause between
                // them.
                for (int i = 0; i < 10; i++) {
                    addPoint();
                }
            }
        });

        buildChart(xyGraph);
    }

    /**
     * Width of the visible X range, in samples, once index exceeds it.
     */
    private static final int WINDOW_SIZE = 50;

    private void buildChart(XYGraph g) {
        this.xyGraph = g;

        g.setTitle("Freeze Trace \u2014 Lock Trace A, Compare with Live Trace B");
        g.getPrimaryXAxis().setTitle("Sample");
        g.getPrimaryYAxis().setTitle("Value");
        g.getPrimaryYAxis().setAutoScale(true);

        double[] seed = {5, 7, 4, 8, 6, 9, 3, 7, 5, 6};
        // Both providers start from the same ten seed values, so the traces coincide until the
        // first freeze.
        index = seed.length;

        // Trace A: 可冻结
        frozenProvider = new CircularBufferDataProvider(true);
        frozenProvider.setBufferSize(200);
        frozenProvider.setCurrentYDataArray(seed);

        Trace frozenTrace = new Trace("Trace A (Freezable)",
                g.getPrimaryXAxis(), g.getPrimaryYAxis(), frozenProvider);
        frozenTrace.setTraceColor(Display.getDefault().getSystemColor(SWT.COLOR_BLUE));
        frozenTrace.setTraceType(Trace.TraceType.SOLID_LINE);
        frozenTrace.setLineWidth(2);

        // Trace B: 永远实时
        liveProvider = new CircularBufferDataProvider(true);
        liveProvider.setBufferSize(200);
        liveProvider.setCurrentYDataArray(seed);

        Trace liveTrace = new Trace("Trace B (Always Live)",
                g.getPrimaryXAxis(), g.getPrimaryYAxis(), liveProvider);
        liveTrace.setTraceColor(Display.getDefault().getSystemColor(SWT.COLOR_RED));
        liveTrace.setTraceType(Trace.TraceType.SOLID_LINE);

        liveTrace.setLineWidth(2);

        g.addTrace(frozenTrace);
        g.addTrace(liveTrace);

        g.setShowLegend(true);
        // The initial range of 0 to 9 covers exactly the seed samples.
        g.getPrimaryXAxis().setRange(0, index - 1);
        g.getPrimaryYAxis().performAutoScale(false);
    }

    private void addPoint() {
        // Math.random is in [0, 1), so v is in [3, 9), within the seed's range.
        double v = 3.0 + Math.random() * 6.0;

        liveProvider.setCurrentYData(v);

        // While frozen, trace A's buffer receives nothing, so afterwards it holds fewer samples
        // than trace B.
        if (!isFrozen) {
            frozenProvider.setCurrentYData(v);
        }

        index++;

        // Clamped at 0 so early ranges start at the origin; at index 55 the range is 5 to 54, and
        // at index 30 it is 0 to 29.
        int left = Math.max(0, index - WINDOW_SIZE);
        xyGraph.getPrimaryXAxis().setRange(left, index - 1);
    }
}
