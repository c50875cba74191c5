package com.gs.live.view.xychart.test;

import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.nebula.visualization.xygraph.figures.XYGraph;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 独立窗口测试 Snippet 基类
 * <p>
 * 每个子类实现 {@link #configure(XYGraph, Shell)} 方法完成图表参数配置。
 * 基类负责：获取 Display、Shell 设置、LightweightSystem 包裹、运行 SWT 事件循环。
 * </p>
 */
public abstract class BaseSnippet {

	private final String title;

	protected BaseSnippet(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * 标准运行入口，另起 Shell 显示图表
	 */
	public void run() {
		// getDefault returns the existing Display if one exists. It is not disposed at the end of
		// run.
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setText(title);
		shell.setSize(800, 600);

		XYGraph xyGraph = new XYGraph();
		// configure runs before setContents, so subclasses can set the shell layout and add
		// widgets before the graph is attached.
		configure(xyGraph, shell);
		// The graph gets a canvas of its own after those widgets, in the rest of the shell, so
		// they do not cover it.
		if (shell.getLayout() == null)
			shell.setLayout(new FillLayout());
		Canvas canvas = new Canvas(shell, SWT.NONE);
		canvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		LightweightSystem lws = new LightweightSystem(canvas);
		lws.setContents(xyGraph);

		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		shell.dispose();
	}

	/**
	 * 子类实现图表配置：轴、数据源、Trace 等
	 *
	 * @param xyGraph 图表对象
	 * @param shell   所属窗口
	 */
	protected abstract void configure(XYGraph xyGraph, Shell shell);
}
