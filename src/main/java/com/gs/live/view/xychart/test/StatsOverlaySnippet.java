/*
 * Opens an SWT window with one live trace and an autoscaled legend line that reports the running
 * minimum and maximum. A daemon Timer fires every 80 ms and posts the real work to the UI thread.
 * That work appends a sine-plus-noise value, updates currentMin and currentMax, renames the trace
 * so the legend shows them, and slides the X axis over the last 100 samples. The timer is started
 * before the event loop and cancelled after the shell closes, before the display is disposed.
 */
package com.gs.live.view.xychart.test;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.nebula.visualization.xygraph.dataprovider.CircularBufferDataProvider;
import org.eclipse.nebula.visualization.xygraph.figures.Trace;
import org.eclipse.nebula.visualization.xygraph.figures.XYGraph;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class StatsOverlaySnippet {
    
    private XYGraph xyGraph;
    private Trace trace;
    private CircularBufferDataProvider provider;
    private int sampleIndex;
    /**
     * The two extremes start at opposite ends, so the first sample replaces both. Note that
     * -Double.MAX_VALUE is the most negative double, whereas Double.MIN_VALUE would be the
     * smallest positive one.
     */
    private double currentMin = Double.MAX_VALUE;
    private double currentMax = -Double.MAX_VALUE;
    private Timer timer;
    
    private static final int WINDOW = 100;
    
    public static void main(String[] args) {
        new StatsOverlaySnippet().run();
    }
    
    public void run() {
        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setText("Stats Overlay — Legend [min, max]");
        shell.setSize(800, 500);
        shell.setLayout(new FillLayout());
        
        LightweightSystem lws = new LightweightSystem(shell);
        xyGraph = new XYGraph();
        xyGraph.setTitle("Live Signal with Stats");
        xyGraph.getPrimaryXAxis().setTitle("Sample");
        xyGraph.getPrimaryYAxis().setTitle("Value");
        xyGraph.setShowLegend(true);
        lws.setContents(xyGraph);
        
        // 数据提供者
        provider = new CircularBufferDataProvider(true);
        // Holds up to 5000 values; beyond that the oldest are dropped from the buffer.
        provider.setBufferSize(5000);
        // Samples are delivered as Y values only; the visible X range is driven separately from
        // sampleIndex in the timer task.
        provider.setUpdateMode(CircularBufferDataProvider.UpdateMode.Y);
        
        trace = new Trace("Signal", 
            xyGraph.getPrimaryXAxis(), xyGraph.getPrimaryYAxis(), provider);
        trace.setTraceColor(display.getSystemColor(SWT.COLOR_BLUE));
        trace.setTraceType(Trace.TraceType.SOLID_LINE);
        trace.setLineWidth(2);
        xyGraph.addTrace(trace);
        
        sampleIndex = 0;
        
        startTimer();
        
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
        // Stops further posts from the timer thread before the display they target is disposed.
        timer.cancel();
        display.dispose();
    }
    
    private void startTimer() {
        // Runs once before any data exists and is not repeated per sample.
        xyGraph.getPrimaryYAxis().performAutoScale(false);
        
        // The daemon flag keeps the timer thread from holding the JVM open after the window
        // closes.
        timer = new Timer(true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the timer thread, but SWT widgets and figures may only be
                // touched on the UI thread, so everything is posted through asyncExec.
                // Display.getDefault is the display created in run, since that is the first one
                // made.
                Display.getDefault().asyncExec(() -> {
                    // 生成波形 + 噪声
                    double v = 50 + Math.sin(sampleIndex * 0.08) * 35 
                             + (Math.random() - 0.5) * 20;
                    // The value is centred on 50 with a sine amplitude of 35 and noise of ±10, so
                    // it stays roughly within 5..95.
                    provider.setCurrentYData(v);
                    sampleIndex++;
                    
                    // 跟踪 min/max
                    if (v < currentMin) currentMin = v;
                    if (v > currentMax) currentMax = v;
                    
                    // 更新 legend 名称
                    if (sampleIndex > 10) {
                        // This only runs after more than 10 samples, so the first ten ticks keep
                        // the plain "Signal" legend name.
                        trace.setName(String.format("Signal [min: %.1f, max: %.1f]", 
                            currentMin, currentMax));
                    }
                    
                    // X 轴固定 100 点滑动
                    if (sampleIndex > WINDOW) {
                        // The window is the newest 100 indices; for example, sampleIndex 150 gives
                        // the range 50..149.
                        xyGraph.getPrimaryXAxis().setRange(
                            sampleIndex - WINDOW, sampleIndex - 1);
                    } else {
                        // Math.max keeps the early range from being zero-wide: sampleIndex 1 gives
                        // 0..1 rather than 0..0.
                        xyGraph.getPrimaryXAxis().setRange(0, Math.max(1, sampleIndex - 1));
                    }
                });
            }
        }, 80, 80);
    }
}
