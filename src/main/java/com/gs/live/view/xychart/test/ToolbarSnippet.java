/*
 * Live chart demo that places an XYChartToolbar above a streaming trace. Both share the same
 * XYGraph, so the toolbar's pan, undo and snapshot act on the live data. A daemon Timer fires
 * every 50 ms, skips its work while running is false, and otherwise posts a sample to the UI
 * thread. That sample is appended and the X axis slides to the newest 100 indices. The timer is
 * cancelled once the shell closes.
 */
package com.gs.live.view.xychart.test;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.nebula.visualization.xygraph.dataprovider.CircularBufferDataProvider;
import org.eclipse.nebula.visualization.xygraph.figures.Trace;
import org.eclipse.nebula.visualization.xygraph.figures.XYGraph;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ToolbarSnippet {
    
    private XYGraph xyGraph;
    private CircularBufferDataProvider provider;
    private int sampleIndex;
    private Timer timer;
    /**
     * Read on the timer thread; volatile makes a write from another thread visible there.
     */
    private volatile boolean running = true;
    
    private static final int WINDOW_SIZE = 100;
    
    public static void main(String[] args) {
        new ToolbarSnippet().run();
    }
    
    public void run() {
        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setText("Toolbar Test — Pan/Undo/Snapshot");
        shell.setSize(900, 600);
        shell.setLayout(new GridLayout(1, false));
        
        // The graph must exist before the toolbar, which keeps a reference to it. The toolbar is
        // added to the shell before the canvas, so in the one-column GridLayout it sits above the
        // chart.
        xyGraph = new XYGraph();
        
        // ★ 核心：只需这一行创建工具栏，内置所有按钮
        new XYChartToolbar(shell, xyGraph, WINDOW_SIZE);
        
        // 图表
        Canvas canvas = new Canvas(shell, SWT.NONE);
        // Fills and grabs the remaining space, whereas the toolbar's own GridData keeps it at its
        // natural height.
        canvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        LightweightSystem lws = new LightweightSystem(canvas);
        lws.setContents(xyGraph);
        
        xyGraph.setTitle("Toolbar Demo — Pan/Undo/Snapshot");
        xyGraph.getPrimaryXAxis().setTitle("Sample");
        xyGraph.getPrimaryYAxis().setTitle("Value");
        xyGraph.getPrimaryYAxis().setAutoScale(true);
        
        // 数据 load
        provider = new CircularBufferDataProvider(true);
        // Holds up to 5000 values; beyond that the oldest are dropped.
        provider.setBufferSize(5000);
        provider.setUpdateMode(CircularBufferDataProvider.UpdateMode.Y);
        
        Trace trace = new Trace("Signal", 
            xyGraph.getPrimaryXAxis(), xyGraph.getPrimaryYAxis(), provider);
        trace.setTraceColor(Display.getDefault().getSystemColor(SWT.COLOR_BLUE));
        trace.setTraceType(Trace.TraceType.SOLID_LINE);
        trace.setLineWidth(2);
        xyGraph.addTrace(trace);
        
        sampleIndex = 0;
        startTimer();
        
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
        // Cancels the timer so no more updates are posted after the loop ends.
        timer.cancel();
        display.dispose();
    }
    
    private void startTimer() {
        // Gives the X axis a visible span before the first sample arrives.
        xyGraph.getPrimaryXAxis().setRange(0, 100);
        xyGraph.getPrimaryYAxis().performAutoScale(false);
        
        timer = new Timer(true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // This check runs on the timer thread, so when running is false nothing is posted
                // to the UI thread at all.
                if (!running) return;
                Display.getDefault().asyncExec(() -> {
                    // The value is centred on 50 with a sine amplitude of 30 and noise of ±5.
                    double v = 50 + Math.sin(sampleIndex * 0.1) * 30 + (Math.random() - 0.5) * 10;
                    provider.setCurrentYData(v);
                    sampleIndex++;
                    if (sampleIndex > WINDOW_SIZE) {
                        int left = sampleIndex - WINDOW_SIZE;
                        // For example, sampleIndex 250 shows 150..249, which is exactly
                        // WINDOW_SIZE indices.
                        xyGraph.getPrimaryXAxis().setRange(left, sampleIndex - 1);
                    } else {
                        // Before the window fills, the range starts at 0; Math.max stops it
                        // collapsing to 0..0 on the first sample.
                        xyGraph.getPrimaryXAxis().setRange(0, Math.max(1, sampleIndex - 1));
                    }
                });
            }
        }, 50, 50);
    }
}
