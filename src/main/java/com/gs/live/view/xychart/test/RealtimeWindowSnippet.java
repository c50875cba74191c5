/*
 * Appends one simulated ADC sample every 100 ms and keeps the X axis on the latest windowSize
 * samples, with a second trace carrying the same sample in volts on a right-hand axis. configure
 * must run buildChart before initDataAndTimer, because the providers it fills are created there;
 * initDataAndTimer seeds both providers with a full window and starts the timer. A toggle stops
 * the volt trace from receiving points while the raw trace keeps growing, a text field changes the
 * window width read by later ticks, and a push button stops or restarts the timer. Ticks run on
 * the UI thread through asyncExec, so the fields are read and written on that thread.
 */
package com.gs.live.view.xychart.test;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.nebula.visualization.xygraph.dataprovider.CircularBufferDataProvider;
import org.eclipse.nebula.visualization.xygraph.figures.Axis;
import org.eclipse.nebula.visualization.xygraph.figures.Trace;
import org.eclipse.nebula.visualization.xygraph.figures.XYGraph;
import org.eclipse.nebula.visualization.xygraph.linearscale.AbstractScale;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 场景 5: 实时滑动窗口 + 冻结/双 Y 轴 (Realtime Sliding Window + Freeze Trace)
 * 测试目标：每 100ms 追加 1 个新数据点，图表始终显示最新 N 个数据。
 * 用户可点击 "Freeze" 按钮冻结其中一组 Trace。
 */
public class RealtimeWindowSnippet extends BaseSnippet {
  private static final int DEFAULT_WINDOW = 100;

  /**
   * Width in samples, at least 1 after any edit; text that does not parse as an int keeps the
   * previous value.
   */
  private int windowSize = DEFAULT_WINDOW;
  private XYGraph xyGraph;
  private CircularBufferDataProvider liveProvider;
  private CircularBufferDataProvider frozenProvider;

  private boolean isFrozen = false;
  /**
   * Count of samples appended to liveProvider, starting from the seed size; while fewer than 5000
   * exist, it equals that trace's point count.
   */
  private int sampleIndex = 0;
  /**
   * Null while stopped, so the timer button knows whether to stop or restart, and the dispose
   * listener skips an already cancelled timer.
   */
  private Timer timer;

  private Button freezeBtn;
  private Button timerBtn;

  public RealtimeWindowSnippet() {
    super("Realtime Sliding Window + Dual Y Axis");
  }

  @Override
  protected void configure(XYGraph xyGraph, Shell shell) {
    this.xyGraph = xyGraph;
    shell.setLayout(new GridLayout(1, false));

    buildControlBar(shell);
    buildChart(xyGraph);
    initDataAndTimer();
    // The timer ends with the window, so a later launch of this same instance runs only its own.
    shell.addDisposeListener(e -> {
      if (timer != null)
        timer.cancel();
    });
  }

  private void buildControlBar(Shell shell) {
    Composite bar = new Composite(shell, SWT.NONE);
    bar.setLayout(new GridLayout(4, false));
    GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
    bar.setLayoutData(gd);

    // Freeze 开关
    freezeBtn = new Button(bar, SWT.TOGGLE);
    freezeBtn.setText("Freeze Trace B");
    freezeBtn.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        isFrozen = freezeBtn.getSelection();
        freezeBtn.setText(isFrozen ? "Unfreeze Trace B" : "Freeze Trace B");
      }
    });

    // 窗口大小设置
    new Label(bar, SWT.NONE).setText("Window:");
    Text windowInput = new Text(bar, SWT.BORDER);
    windowInput.setText("" + windowSize);
    windowInput.setLayoutData(new GridData(60, SWT.DEFAULT));
    // Re-parsed on each edit: "0" or "-5" become 1, while "abc" or an empty field keep the last
    // value; the new width affects only later range computations, and the seeded data is not
    // resized.
    windowInput.addModifyListener(e -> {
      try {
        windowSize = Integer.parseInt(windowInput.getText().trim());
        if (windowSize < 1)
          windowSize = 1;
      } catch (NumberFormatException ignored) {}
    });

    // Timer 开关
    timerBtn = new Button(bar, SWT.PUSH);
    timerBtn.setText("Stop Timer");
    timerBtn.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // A cancelled java.util.Timer cannot schedule again, so a restart goes through startTimer,
        // which creates a new one.
        if (timer != null) {
          timer.cancel();
          timer = null;
          timerBtn.setText("Start Timer");
        } else {
          startTimer();
          timerBtn.setText("Stop Timer");
        }
      }
    });
  }

  private void buildChart(XYGraph xyGraph) {
    xyGraph.setTitle("Realtime Sliding Window + Freeze");
    xyGraph.getPrimaryXAxis().setTitle("Sample (window)");
    xyGraph.getPrimaryYAxis().setTitle("ADC Raw");
    xyGraph.getPrimaryYAxis().setAutoScale(true);

    // 右 Y 轴: 电压 (V)
    Axis yAxisVolt = new Axis("Voltage (V)", true);
    yAxisVolt.setForegroundColor(Display.getDefault().getSystemColor(SWT.COLOR_RED));
    yAxisVolt.setTickLableSide(AbstractScale.LabelSide.Secondary);
    yAxisVolt.setAutoScale(true);
    xyGraph.addAxis(yAxisVolt);

    // Provider
    liveProvider = new CircularBufferDataProvider(true);
    // At one point per 100 ms, 5000 points are about 500 s of history before the oldest are
    // dropped.
    liveProvider.setBufferSize(5000);
    frozenProvider = new CircularBufferDataProvider(true);
    frozenProvider.setBufferSize(5000);

    // Trace A: 实时 ADC — 左 Y 轴
    Trace liveTrace = new Trace("ADC Raw (Live)", xyGraph.getPrimaryXAxis(), xyGraph.getPrimaryYAxis(), liveProvider);
    liveTrace.setTraceColor(Display.getDefault().getSystemColor(SWT.COLOR_BLUE));
    liveTrace.setTraceType(Trace.TraceType.SOLID_LINE);
    liveTrace.setLineWidth(2);

    // Trace B: 可冻结电压 — 右 Y 轴
    Trace frozenTrace = new Trace("ADC Volt (Freezable)", xyGraph.getPrimaryXAxis(), yAxisVolt, frozenProvider);
    frozenTrace.setTraceColor(Display.getDefault().getSystemColor(SWT.COLOR_RED));
    frozenTrace.setTraceType(Trace.TraceType.SOLID_LINE);
    frozenTrace.setLineWidth(2);

    xyGraph.addTrace(liveTrace);
    xyGraph.addTrace(frozenTrace);
    xyGraph.setShowLegend(true);
  }

  private void initDataAndTimer() {
    // 预填满窗口
    double[] seed = new double[windowSize];
    for (int i = 0; i < windowSize; i++) {
      seed[i] = 500 + Math.sin(i * 0.1) * 300 + (Math.random() - 0.5) * 50;
    }
    liveProvider.setCurrentYDataArray(seed);
    // The volt trace gets the same seed scaled by 3.3/4096; for example, raw 800 gives about 0.645
    // V.
    frozenProvider.setCurrentYDataArray(java.util.Arrays.stream(seed).map(raw -> raw * 3.3 / 4096).toArray());
    // The next tick continues the sine from index windowSize, where the seed stopped.
    sampleIndex = windowSize;

    // 初始窗口: 显示 [0, windowSize-1]
    xyGraph.getPrimaryXAxis().setRange(0, windowSize - 1);
    xyGraph.getPrimaryYAxis().performAutoScale(false);

    startTimer();
  }

  private void startTimer() {
    timer = new Timer(true);
    timer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        Display.getDefault().asyncExec(() -> {
          // 1. 生成新数据点 (模拟 ADC 波动)
          double raw = 500 + Math.sin(sampleIndex * 0.1) * 300 + (Math.random() - 0.5) * 50;

          // 2. 始终追加到 liveProvider
          liveProvider.setCurrentYData(raw);

          // 3. 只有在未冻结时才追加到 frozenProvider
          //    冻结时 frozenProvider 的数据保持不动
          double volt = raw * 3.3 / 4096;
          // While frozen, the volt provider keeps its last points and their X positions, so that
          // trace ends at the freeze point while the window moves past it.
          if (!isFrozen) {
            frozenProvider.setCurrentYData(volt);
          }

          // 4. 窗口滑动
          sampleIndex++;
          // With width 100, the first tick raises sampleIndex to 101 and shows 1..100; if the
          // width exceeds sampleIndex, left is clamped to 0.
          int left = Math.max(0, sampleIndex - windowSize);
          int right = sampleIndex - 1;
          xyGraph.getPrimaryXAxis().setRange(left, right);

          // 5. Y 轴自动缩放
          xyGraph.getPrimaryYAxis().performAutoScale(false);
          if (xyGraph.getYAxisList().size() > 0) {
            // Rescales every Y axis other than the primary, here the volt axis; the primary was
            // done just above.
            for (Axis ax : xyGraph.getYAxisList()) {
              if (ax != xyGraph.getPrimaryYAxis()) {
                ax.performAutoScale(false);
              }
            }
          }
        });
      }
    }, 100, 100);
  }
}
