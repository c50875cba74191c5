/*
 * Opens its own Display and Shell from main and draws a 100-point sine trace, with a button above
 * the chart. The button opens ChartConfigDialog with the current settings map. A non-null result
 * replaces that map and is applied through applyConfig. Map keys and value types must match
 * between the initial map and applyConfig, because a value of another type, or an unlisted
 * trace-type string, is skipped and that setting stays as it was.
 */
package com.gs.live.view.xychart.test;

import com.gs.live.view.xychart.ChartConfigDialog;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.nebula.visualization.xygraph.dataprovider.CircularBufferDataProvider;
import org.eclipse.nebula.visualization.xygraph.figures.Trace;
import org.eclipse.nebula.visualization.xygraph.figures.XYGraph;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 独立窗口：演示 ChartConfigDialog 调用
 * <p>
 * 主窗口提供「打开配置」按钮，点击后弹出 ChartConfigDialog。
 * 应用返回的参数变更到图表（颜色、线宽、网格、图例、线型）。
 * </p>
 */
public class ConfigSnippet {

	/**
	 * Both fields are set in run and read by applyConfig when a dialog result arrives.
	 */
	private XYGraph xyGraph;
	private Trace trace;

	public static void main(String[] args) {
		new ConfigSnippet().run();
	}

	public void run() {
		// Creates a new Display instead of the default one; it is disposed after the loop ends.
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText("Chart Config Dialog Test");
		shell.setSize(800, 600);
		shell.setLayout(new GridLayout(1, false));

		// 控制按钮
		Button cfgBtn = new Button(shell, SWT.PUSH);
		cfgBtn.setText("Open Configure");
		cfgBtn.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));

		// 图表
		Canvas canvas = new Canvas(shell, SWT.NONE);
		canvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		LightweightSystem lws = new LightweightSystem(canvas);

		xyGraph = new XYGraph();
		xyGraph.setTitle("Config Demo");
		xyGraph.getPrimaryXAxis().setTitle("Sample");
		xyGraph.getPrimaryYAxis().setTitle("Value");
		lws.setContents(xyGraph);

		CircularBufferDataProvider provider = new CircularBufferDataProvider(true);
		provider.setBufferSize(100);
		double[] data = new double[100];
		for (int i = 0; i < 100; i++)
			data[i] = 50 + 30 * Math.sin(i * 0.15);
		provider.setCurrentYDataArray(data);

		trace = new Trace("Signal", xyGraph.getPrimaryXAxis(),
				xyGraph.getPrimaryYAxis(), provider);
		trace.setTraceColor(display.getSystemColor(SWT.COLOR_BLUE));
		trace.setTraceType(Trace.TraceType.SOLID_LINE);
		trace.setLineWidth(2);
		xyGraph.addTrace(trace);

		// Fixed to 0..99 to match the 100 indices of the data array.
		xyGraph.getPrimaryXAxis().setRange(0, 99);
		xyGraph.getPrimaryYAxis().performAutoScale(false);

		// 配置对象（跟踪用户修改）
		final Map<String, Object>[] configRef = new Map[1];
		// A one-element array lets the anonymous listener replace the map while the local
		// reference stays effectively final.
		configRef[0] = new HashMap<>();
		// Initial values mirror the trace set up above: blue, width 2, solid, so the dialog opens
		// showing the current state.
		configRef[0].put("traceColor", new RGB(0, 0, 255));
		configRef[0].put("lineWidth", 2);
		configRef[0].put("showGrid", true);
		configRef[0].put("showLegend", true);
		configRef[0].put("traceType", "Solid");

		// 弹出配置对话框
		cfgBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Map<String, Object> result = ChartConfigDialog.open(shell, configRef[0]);
				// A null result leaves both the stored map and the chart unchanged.
				if (result == null) return;
				// Stored so that the next dialog opens from the last applied settings.
				configRef[0] = result;
				applyConfig(result);
			}
		});

		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}

	/**
	 * 将对话框返回的配置应用到图表
	 */
	private void applyConfig(Map<String, Object> cfg) {
		// Trace 颜色
		Object colorVal = cfg.get("traceColor");
		if (colorVal instanceof RGB) {
			// Builds a Color on the default display from the returned RGB.
			trace.setTraceColor(new Color(
					Display.getDefault(), (RGB) colorVal));
		}

		// 线宽
		Object width = cfg.get("lineWidth");
		if (width instanceof Integer) {
			trace.setLineWidth((Integer) width);
		}

		// X 轴网格
		Object showGrid = cfg.get("showGrid");
		if (showGrid instanceof Boolean) {
			// Only the primary X axis major grid follows this flag; the Y axis grid is not
			// touched.
			xyGraph.getPrimaryXAxis().setShowMajorGrid((Boolean) showGrid);
		}

		// 图例
		Object showLegend = cfg.get("showLegend");
		if (showLegend instanceof Boolean) {
			xyGraph.setShowLegend((Boolean) showLegend);
		}

		// 线型
		Object traceType = cfg.get("traceType");
		if (traceType instanceof String) {
			// Any string other than these five names leaves the trace type unchanged.
			switch ((String) traceType) {
			case "Solid":      trace.setTraceType(Trace.TraceType.SOLID_LINE); break;
			case "Dash":       trace.setTraceType(Trace.TraceType.DASH_LINE); break;
			case "Dot":        trace.setTraceType(Trace.TraceType.DOT_LINE); break;
			case "Dash-Dot":   trace.setTraceType(Trace.TraceType.DASHDOT_LINE); break;
			case "Dash-Dot-Dot": trace.setTraceType(Trace.TraceType.DASHDOTDOT_LINE); break;
			}
		}
	}
}
