/*
 * Live chart in which a Panning toggle both switches the graph's zoom tool and enables a
 * hand-written mouse-wheel zoom of the X axis. A daemon Timer fires every 100 ms and posts
 * pushPoint to the UI thread. Unless panning is on, it also moves the X axis to the newest 100
 * points; while panning, the range stays under the user's control. Reset Zoom jumps back to that
 * newest window and autoscales Y, and Step 10 appends ten samples at once. The window position
 * here comes from provider.getSize rather than from sampleIndex.
 */
package com.gs.live.view.xychart.test;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.nebula.visualization.xygraph.dataprovider.CircularBufferDataProvider;
import org.eclipse.nebula.visualization.xygraph.figures.Trace;
import org.eclipse.nebula.visualization.xygraph.figures.XYGraph;
import org.eclipse.nebula.visualization.xygraph.figures.ZoomType;
import org.eclipse.nebula.visualization.xygraph.linearscale.Range;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

public class ZoomPanSnippet {
    
    private XYGraph xyGraph;
    private Canvas canvas;
    private CircularBufferDataProvider provider;
    private int sampleIndex;
    private Timer timer;
    
    /**
     * Only read and written on the UI thread (button handler, wheel listener and the timer's posted
     * update), so it needs no volatile.
     */
    private boolean panning = false;  // 控制滚轮缩放开关
    
    private static final int WINDOW = 100;
    
    public static void main(String[] args) {
        new ZoomPanSnippet().run();
    }
    
    public void run() {
        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setText("Panning + Scroll Wheel Zoom");
        shell.setSize(900, 600);
        shell.setLayout(new GridLayout(1, false));
        
        // 按钮栏
        Composite bar = new Composite(shell, SWT.NONE);
        // Three columns place all three buttons in one row.
        bar.setLayout(new GridLayout(3, false));
        bar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        
        Button panBtn = new Button(bar, SWT.TOGGLE);
        panBtn.setText("Panning");
        panBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Storing the toggle state also gates the wheel listener and the timer's axis
                // update.
                panning = panBtn.getSelection();
                xyGraph.setZoomType(panning ? ZoomType.PANNING : ZoomType.NONE);
            }
        });
        
        Button resetBtn = new Button(bar, SWT.PUSH);
        resetBtn.setText("Reset Zoom");
        resetBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // getSize is the number of points held, which cannot exceed the 5000 buffer size.
                int total = provider.getSize();
                // For example, 250 points give 150..250. The upper bound is total here, one past
                // the last index, unlike the sampleIndex - 1 used in the other snippets.
                if (total > WINDOW) {
                    xyGraph.getPrimaryXAxis().setRange(total - WINDOW, total);
                } else {
                    xyGraph.getPrimaryXAxis().setRange(0, Math.max(1, total));
                }
                // Unlike the timer, Reset also rescales the Y axis.
                xyGraph.getPrimaryYAxis().performAutoScale(false);
            }
        });
        
        Button stepBtn = new Button(bar, SWT.PUSH);
        stepBtn.setText("Step 10");
        stepBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Appends ten points without moving the axis; the next timer tick moves it unless
                // panning is on.
                for (int i = 0; i < 10; i++) pushPoint();
            }
        });
        
        // 图表
        canvas = new Canvas(shell, SWT.NONE);
        // The canvas fills and grabs the remaining space below the button bar.
        canvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        LightweightSystem lws = new LightweightSystem(canvas);
        
        xyGraph = new XYGraph();
        xyGraph.setTitle("Scroll Wheel Zoom in Panning Mode");
        xyGraph.getPrimaryXAxis().setTitle("Sample");
        xyGraph.getPrimaryYAxis().setTitle("Value");
        xyGraph.setShowLegend(true);
        lws.setContents(xyGraph);
        
        provider = new CircularBufferDataProvider(true);
        // Holds up to 5000 values; beyond that the oldest are dropped.
        provider.setBufferSize(5000);
        provider.setUpdateMode(CircularBufferDataProvider.UpdateMode.Y);
        
        Trace trace = new Trace("Signal",
            xyGraph.getPrimaryXAxis(), xyGraph.getPrimaryYAxis(), provider);
        trace.setTraceColor(display.getSystemColor(SWT.COLOR_BLUE));
        trace.setTraceType(Trace.TraceType.SOLID_LINE);
        trace.setLineWidth(2);
        xyGraph.addTrace(trace);
        
        // MouseWheel：仅在 Panning 模式生效（手动缩放 X 轴）
        canvas.addListener(SWT.MouseWheel, (Event e) -> {
            // When panning is off, the wheel listener does nothing.
            if (!panning) return;
            int total = provider.getSize();
            // Fewer than 5 points are treated as too little data to zoom.
            if (total < 5) return;
            
            Range xRange = xyGraph.getPrimaryXAxis().getRange();
            double center = (xRange.getLower() + xRange.getUpper()) / 2.0;
            // The zoom keeps this centre fixed and only scales the half-span around it.
            double halfSpan = (xRange.getUpper() - xRange.getLower()) / 2.0;
            
            // A positive count narrows the range and any other count, including zero, widens it.
            // For example, 100..200 has centre 150 and half-span 50; scrolling up gives 42.5, so
            // 107.5..192.5, and scrolling down gives 59, so 91..209.
            double factor = (e.count > 0) ? 0.85 : 1.18;
            double newHalf = halfSpan * factor;
            // The floor of 2 on the half-span keeps the visible range at least 4 units wide.
            if (newHalf < 2) newHalf = 2;           // 最小窗口 4 点
            
            double newLo = center - newHalf;
            double newHi = center + newHalf;
            // The new range is not clamped to the data, so zooming out can show empty space on
            // either side.
            xyGraph.getPrimaryXAxis().setRange(newLo, newHi);
        });
        
        sampleIndex = 0;
        startTimer();
        
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
        // Stops the timer so it posts nothing more once the loop has ended.
        timer.cancel();
        display.dispose();
    }
    
    private void startTimer() {
        // A daemon timer, so its thread does not keep the JVM alive.
        timer = new Timer(true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Display.getDefault().asyncExec(() -> {
                    pushPoint();
                    // The total is read after pushPoint, so the window includes the point just
                    // added.
                    int total = provider.getSize();
                    // While panning the X range stays where the user zoomed or dragged it.
                    if (panning) return;
                    // This is the same window rule as Reset Zoom, but the Y axis is left as it is.
                    if (total > WINDOW) {
                        xyGraph.getPrimaryXAxis().setRange(total - WINDOW, total);
                    } else {
                        xyGraph.getPrimaryXAxis().setRange(0, Math.max(1, total));
                    }
                });
            }
        }, 100, 100);
    }
    
    private void pushPoint() {
        // The value is centred on 50 with a sine amplitude of 30 and noise of ±5; sampleIndex only
        // advances the phase and is not used as X.
        double v = 50 + Math.sin(sampleIndex * 0.08) * 30 + (Math.random() - 0.5) * 10;
        provider.setCurrentYData(v);
        sampleIndex++;
    }
}
