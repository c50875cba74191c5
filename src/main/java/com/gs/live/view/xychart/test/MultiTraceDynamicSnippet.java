/*
 * Opens its own SWT window with an XYGraph whose traces can be added and removed while a timer
 * streams sine-plus-noise samples into all of them. addTrace builds a 500-point chronological
 * circular provider, pads it with NaN to the first trace's length, and records the Trace and
 * provider in a TraceData entry of the traces list; removeLastTrace drops the newest entry but
 * never the last one left. A daemon Timer fires every 50 ms and hands each tick to the UI thread,
 * which appends one point per trace, moves the X axis to the latest 100 samples and autoscales Y.
 * The traces list, the running flag and the graph are shared by the buttons and the ticks, and all
 * of them are touched only on the UI thread.
 */
package com.gs.live.view.xychart.test;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.nebula.visualization.xygraph.dataprovider.CircularBufferDataProvider;
import org.eclipse.nebula.visualization.xygraph.figures.Trace;
import org.eclipse.nebula.visualization.xygraph.figures.XYGraph;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Snippet #MultiTraceDynamic: 多波形动态增删管理
 * 测试场景: 运行时添加/移除 Trace，验证数据流稳定性
 * 链路: addTrace() → 创建 CircularBufferDataProvider → 绑定 XAxis/YAxis
 * removeLastTrace() → 从 graph 移除最后一条 Trace
 */
public class MultiTraceDynamicSnippet {

  /**
   * Cycled by addTrace: the ninth trace created has colorIndex 8 and gets COLORS[8 % 8], which is
   * blue again.
   */
  private static final int[] COLORS = { SWT.COLOR_BLUE, SWT.COLOR_RED, SWT.COLOR_DARK_GREEN, SWT.COLOR_MAGENTA, SWT.COLOR_DARK_YELLOW, SWT.COLOR_CYAN, SWT.COLOR_DARK_GRAY, SWT.COLOR_GRAY };

  private XYGraph xyGraph;
  private List<TraceData> traces = new ArrayList<>();
  private int colorIndex = 0;
  /**
   * Both counters only grow, so removing a trace frees neither a colour nor a name; after removing
   * Trace 2, the next add is still named Trace 3.
   */
  private int traceCount = 0;
  private Timer timer;
  private Display display;
  private Label statusLabel;
  /**
   * While false, timer ticks still reach the UI thread but return before appending or rescaling.
   */
  private volatile boolean running = true;

  /**
   * Per-trace bookkeeping: the Trace the graph draws, the provider the timer appends to, and a
   * random phase in [0, 2π) that shifts each trace's sine against the others.
   */
  static class TraceData {
    Trace trace;
    CircularBufferDataProvider provider;
    int index;
    double phase; // 独立相位，用于生成不同形状的波形

    TraceData(Trace t, CircularBufferDataProvider p, int idx) {
      this.trace = t;
      this.provider = p;
      this.index = idx;
      this.phase = Math.random() * Math.PI * 2;
    }
  }

  public static void main(String[] args) {
    new MultiTraceDynamicSnippet().run();
  }

  public void run() {
    display = new Display();
    Shell shell = new Shell(display);
    shell.setText("Multi Trace — Dynamic Add/Remove");
    shell.setSize(900, 600);
    shell.setLayout(new GridLayout(1, false));

    // 控制栏
    Composite bar = new Composite(shell, SWT.NONE);
    bar.setLayout(new GridLayout(4, false));
    bar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

    Button addBtn = new Button(bar, SWT.PUSH);
    addBtn.setText("+ Add Trace");
    Button removeBtn = new Button(bar, SWT.PUSH);
    removeBtn.setText("- Remove Last");
    statusLabel = new Label(bar, SWT.NONE);
    statusLabel.setText("Traces: 0");

    Button pauseBtn = new Button(bar, SWT.TOGGLE);
    pauseBtn.setText("Running");
    pauseBtn.setSelection(true);

    // 图表
    Canvas canvas = new Canvas(shell, SWT.NONE);
    canvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    LightweightSystem lws = new LightweightSystem(canvas);

    xyGraph = new XYGraph();
    xyGraph.setTitle("Dynamic Traces — Add / Remove at Runtime");
    xyGraph.getPrimaryXAxis().setTitle("Sample");
    xyGraph.getPrimaryYAxis().setTitle("Value");
    xyGraph.setShowLegend(true);
    lws.setContents(xyGraph);

    // 初始添加 2 条
    addTrace();
    addTrace();

    // 按钮事件
    addBtn.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        MultiTraceDynamicSnippet.this.addTrace();
      }
    });
    removeBtn.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        MultiTraceDynamicSnippet.this.removeLastTrace();
      }
    });
    pauseBtn.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        running = !running;
        pauseBtn.setText(running ? "Running" : "Paused");
      }
    });

    startTimer();

    shell.open();
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch())
        display.sleep();
    }
    // Cancelled before the display is disposed, so the daemon thread stops posting ticks before
    // the display they target goes away.
    timer.cancel();
    display.dispose();
  }

  private void addTrace() {
    int idx = traceCount++;
    Color color = display.getSystemColor(COLORS[colorIndex % COLORS.length]);
    colorIndex++;

    CircularBufferDataProvider provider = new CircularBufferDataProvider(true);
    provider.setBufferSize(500);
    provider.setUpdateMode(CircularBufferDataProvider.UpdateMode.Y);
    // 预填一些数据，确保与已有 Trace 对齐
    int currentSize = traces.isEmpty() ? 0 : traces.get(0).provider.getSize();
    for (int i = 0; i < currentSize; i++) {
      provider.setCurrentYData(Double.NaN);
    }

    Trace trace = new Trace("Trace " + idx, xyGraph.getPrimaryXAxis(), xyGraph.getPrimaryYAxis(), provider);
    trace.setTraceColor(color);
    trace.setTraceType(Trace.TraceType.SOLID_LINE);
    trace.setLineWidth(2);
    xyGraph.addTrace(trace);

    TraceData td = new TraceData(trace, provider, idx);
    traces.add(td);
    statusLabel.setText("Traces: " + traces.size());
  }

  private void removeLastTrace() {
    // Together with the next check, this leaves at least one trace: with zero or one entry the
    // button does nothing.
    if (traces.isEmpty())
      return;
    // 至少保留 1 条
    if (traces.size() <= 1)
      return;
    TraceData td = traces.remove(traces.size() - 1);
    xyGraph.removeTrace(td.trace);
    statusLabel.setText("Traces: " + traces.size());
  }

  private void startTimer() {
    // Daemon thread, so it cannot keep the JVM alive on its own; the first tick comes after 50 ms
    // and then one every 50 ms.
    timer = new Timer(true);
    timer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        // Work goes through asyncExec because the providers, axes and traces list are only touched
        // on the UI thread.
        display.asyncExec(() -> {
          if (!running) return;
          for (TraceData td : traces) {
            // The value is 50 ± 30 from the sine plus up to ±4 of uniform noise, so it lies in
            // about 16..84; the sine argument grows by 0.08 for each point already in that trace's
            // buffer.
            double v = 50 + Math.sin(td.phase + td.provider.getSize() * 0.08) * 30 + (Math.random() - 0.5) * 8;
            td.provider.setCurrentYData(v);
          }
          // 滑动窗口：始终显示最新 100 个点
          if (!traces.isEmpty()) {
            // The first trace's length sets the window, and the NaN padding keeps the others equal
            // to it. For example, total 250 gives range 150..250, total 40 gives 0..40, and total
            // 0 gives 0..1 through Math.max, so the range is never empty.
            int total = traces.get(0).provider.getSize();
            int win = 100;
            if (total > win) {
              xyGraph.getPrimaryXAxis().setRange(total - win, total);
            } else {
              xyGraph.getPrimaryXAxis().setRange(0, Math.max(1, total));
            }
          }
          xyGraph.getPrimaryYAxis().performAutoScale(false);
        });
      }
    }, 50, 50);
  }
}
