/*
 * Drives one XY chart of g_sine, opened from Live View 1, through its toolbar actions, fields and
 * dialogs, mostly by sending SWT events straight to its controls, then clones it to Live View 2
 * under a second launch and terminates the first launch. Dialogs that would block are answered by
 * callbacks set up before the action that opens them: Charts.when for SWT dialogs, saveAsLater
 * with OS events for the native file dialog. The helpers at the end turn axis fractions into
 * pixels and build wheel, mouse and key events.
 */
package com.gs.live.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.eclipse.cdt.dsf.debug.service.IExpressions.IExpressionDMData.BasicType;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.jface.action.IAction;
import org.eclipse.nebula.visualization.xygraph.dataprovider.CircularBufferDataProvider;
import org.eclipse.nebula.visualization.xygraph.figures.Axis;
import org.eclipse.nebula.visualization.xygraph.linearscale.Range;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.gs.live.view.expression.ExpressionNode;
import com.gs.live.view.expression.LiveExpressionView;
import com.gs.live.view.expression.LiveView1;
import com.gs.live.view.expression.LiveView2;
import com.gs.live.view.xychart.XYChartView;

/** Job 18: the XY chart view's info bar, toolbar and dialogs, its clone to Live View 2, its stop at session end. */
public class XYChartViewTest {

	@Test
	public void chartToolbarInfoBarCloneAndSessionEnd() throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		LiveExpressionView view1 = (LiveExpressionView) page.showView(LiveView1.ID);
		LiveExpressionView view2 = (LiveExpressionView) page.showView(LiveView2.ID);
		// Emptied so that the g_sine row added below is at index 0.
		view1.factory.rootExprList.clear();
		ILaunch first = LiveLaunch.start(), second = null;
		try {
			assertTrue(UI.waitFor(() -> view1.refreshAction.isEnabled(), 15000));
			LiveViews.add(view1, "g_sine\n", 0);
			ExpressionNode sine = view1.factory.rootExprList.get(0);
			assertTrue(UI.waitFor(() -> sine.isValid && sine.fBasicType == BasicType.basic && !sine.value.isEmpty(), 15000));
			UI.spin(1000);
			XYChartView chart = Charts.graph(view1, sine, null);
			page.setPartState(page.getReference(chart), IWorkbenchPage.STATE_MAXIMIZED);
			Axis x = chart.xyGraph.getPrimaryXAxis(), y = chart.xyGraph.getPrimaryYAxis();
			// The first provider in the map is taken as the data of the g_sine trace.
			CircularBufferDataProvider points = chart.factory.getProviderMap().values().iterator().next();

			// X Axis Size: typed, then one wheel notch (10 points a notch)
			Text size = Charts.find(chart.canvas.getParent(), Text.class, "100");
			size.setText("10");
			Charts.press(Charts.action(chart, "Auto Refresh"));
			// With a size of 10 the x range holds the last 10 samples, n−10 to n−1, a span of 9;
			// one wheel notch then takes the size from 10 to 20.
			assertTrue(UI.waitFor(() -> points.getSize() > 22, 20000));
			UI.spin(200);
			assertEquals(9, span(x), 0);
			wheel(size, 1);
			assertEquals("20", size.getText());

			// Auto Refresh off: no new points
			Charts.press(Charts.action(chart, "Auto Refresh"));
			// The first second lets points already on their way arrive before n is taken; the
			// count must then stay at n for 1.5 seconds.
			UI.spin(1000);
			int n = points.getSize();
			UI.spin(1500);
			assertEquals(n, points.getSize());

			// None ignores the wheel, Horizontal Zoom takes it; a rubberband, undone; Reset Zoom
			Range x0 = x.getRange();
			wheel(chart.canvas, 1);
			same(x0, x.getRange());
			Charts.press(Charts.action(chart, "Horizontal Zoom"));
			wheel(chart.canvas, 1);
			// One notch in Horizontal Zoom leaves 85% of the span: 19 becomes 16.15.
			assertEquals(span(x0) * 0.85, span(x), 0.001);
			Range x1 = x.getRange(), y1 = y.getRange();
			Charts.press(Charts.action(chart, "Rubberband Zoom"));
			// A drag from a quarter to half of each axis range cuts both spans to about a quarter,
			// below the third that is asserted.
			drag(chart, 0.25, 0.25, 0.5, 0.5);
			assertTrue(span(x) < span(x1) / 3 && span(y) < span(y1) / 3);
			Charts.press(Charts.action(chart, "Undo"));
			same(x1, x.getRange());
			same(y1, y.getRange());
			Charts.press(Charts.action(chart, "Panning"));
			// Dragging the plot left by a quarter of its width raises the lower bound by span/4,
			// within span/20 for pixel rounding.
			drag(chart, 0.5, 0.5, 0.25, 0.5);
			assertEquals(span(x1) / 4, x.getRange().getLower() - x1.getLower(), span(x1) / 20);
			Charts.press(Charts.action(chart, "Reset Zoom"));
			// With the X size at 20 and no new points, Reset Zoom returns to the last 20 samples,
			// n−20 to n−1.
			same(new Range(n - 20, n - 1), x.getRange());

			// an annotation added and removed through their dialogs
			okLater("Add Annotation");
			Charts.press(Charts.action(chart, "Add Annotation"));
			assertEquals(1, chart.xyGraph.getPlotArea().getAnnotationList().size());

			// Configure: X size 30, no legend, annotation font 20
			int plotHeight = y.getLength();
			Charts.when(() -> Charts.shell("Preferences") != null, () -> {
				Shell s = Charts.shell("Preferences");
				// The spinners are taken by their position in the widget tree, so a change in the
				// dialog's layout changes which fields indices 1 and 4 set.
				List<Spinner> spinners = all(s, Spinner.class);
				set(spinners.get(1), 30);
				set(spinners.get(4), 20);
				Button legend = Charts.find(s, Button.class, "Show Legend");
				// setSelection sends no event in SWT, so the Selection listeners are notified by
				// hand; set below does the same with Modify for spinners.
				legend.setSelection(false);
				legend.notifyListeners(SWT.Selection, null);
				Charts.click(Charts.find(s, Button.class, "OK"));
			});
			Charts.press(Charts.action(chart, "Configure"));
			UI.spin(500);
			assertEquals("30", size.getText());
			assertEquals(20, chart.xyGraph.getPlotArea().getAnnotationList().get(0).getFont().getFontData()[0].getHeight());
			assertTrue(y.getLength() > plotHeight);

			okLater("Remove Annotation");
			Charts.press(Charts.action(chart, "Remove Annotation"));
			assertTrue(chart.xyGraph.getPlotArea().getAnnotationList().isEmpty());

			// Snapshot and Export CSV through the file dialog
			File dir = Files.createTempDirectory("xychart").toFile();
			File png = new File(dir, "chart.png"), csv = new File(dir, "chart.csv");
			saveAsLater(chart, png.getPath());
			Charts.press(Charts.action(chart, "Snapshot"));
			assertTrue(UI.waitFor(png::exists, 10000));
			UI.spin(500);
			assertEquals(chart.canvas.getSize().x, new ImageData(png.getPath()).width);
			saveAsLater(chart, csv.getPath());
			// a decimal comma in the default locale does not split a value in two
			Locale locale = Locale.getDefault();
			// The German locale writes 0.5 as "0,5", which would clash with the comma between
			// columns; the old default is restored in finally.
			Locale.setDefault(Locale.GERMANY);
			try {
				Charts.press(Charts.action(chart, "Export CSV"));
			} finally {
				Locale.setDefault(locale);
			}
			assertTrue(UI.waitFor(csv::exists, 10000));
			UI.spin(500);
			List<String> rows = Files.readAllLines(csv.toPath());
			assertEquals("Sample,g_sine", rows.get(0));
			assertEquals(n + 1, rows.size());
			// A header plus one row per sample, so row n holds sample n−1, its value with three
			// decimals and a dot, as in "41,0.707".
			assertEquals(String.format(Locale.ROOT, "%d,%.3f", n - 1, points.getSample(n - 1).getYValue()), rows.get(n));

			// Clone Chart: both live views are bound, so it asks which one
			second = LiveLaunch.start();
			assertTrue(UI.waitFor(() -> view2.refreshAction.isEnabled(), 15000));
			Charts.when(() -> Charts.shell("Clone Chart") != null, () -> {
				Shell s = Charts.shell("Clone Chart");
				Charts.click(Charts.find(s, Button.class, "Live View 2"));
				Charts.click(s.getDefaultButton());
			});
			Charts.press(Charts.action(chart, "Clone Chart"));
			// The clone must appear as the first entry of Live View 2's chart list, bound to that
			// view.
			XYChartView clone = view2.factory.xyChartList.get(0);
			assertEquals(LiveView2.ID, clone.liveViewId);
			assertTrue(UI.waitFor(() -> clone.xyGraph.getPlotArea().getTraceList().size() == 1, 5000));
			CircularBufferDataProvider clonePoints = clone.factory.getProviderMap().values().iterator().next();
			Charts.press(Charts.action(clone, "Auto Refresh"));
			assertTrue(UI.waitFor(() -> clonePoints.getSize() > 3, 15000));

			// the first session ends: its chart stops, the clone goes on
			Charts.press(Charts.action(chart, "Auto Refresh"));
			LiveLaunch.terminate(first);
			IAction refresh = Charts.action(chart, "Auto Refresh");
			assertTrue(UI.waitFor(() -> !refresh.isEnabled() && !refresh.isChecked() && !chart.enableChartRefresh, 10000));
			int stopped = points.getSize(), going = clonePoints.getSize();
			UI.spin(2000);
			assertEquals(stopped, points.getSize());
			assertNotEquals(going, clonePoints.getSize());
			assertFalse(view1.isBound());
		} finally {
			LiveLaunch.terminate(first);
			if (second != null)
				LiveLaunch.terminate(second);
		}
		// After both launches are terminated, each view's charts are hidden from a copy of its
		// list, then the view itself.
		for (LiveExpressionView v : new LiveExpressionView[] { view1, view2 }) {
			for (XYChartView c : v.factory.xyChartList.toArray(new XYChartView[0]))
				page.hideView(c);
			page.hideView(v);
		}
	}

	private static double span(Range r) {
		return r.getUpper() - r.getLower();
	}

	private static void same(Range want, Range got) {
		assertEquals(want.getLower(), got.getLower(), 1e-9);
		assertEquals(want.getUpper(), got.getUpper(), 1e-9);
	}

	private static double span(Axis a) {
		return span(a.getRange());
	}

	private static void wheel(Control c, int count) {
		Event e = new Event();
		e.count = count;
		c.notifyListeners(SWT.MouseWheel, e);
	}

	/** A left-button drag across the plot, between points given as fractions of the axes' ranges. */
	private static void drag(XYChartView chart, double fx0, double fy0, double fx1, double fy1) {
		int x0 = at(chart.xyGraph.getPrimaryXAxis(), fx0), y0 = at(chart.xyGraph.getPrimaryYAxis(), fy0);
		int x1 = at(chart.xyGraph.getPrimaryXAxis(), fx1), y1 = at(chart.xyGraph.getPrimaryYAxis(), fy1);
		mouse(chart, SWT.MouseDown, x0, y0, 0);
		// The midpoint move carries BUTTON1 in its state mask, as moves during a real drag do.
		mouse(chart, SWT.MouseMove, (x0 + x1) / 2, (y0 + y1) / 2, SWT.BUTTON1);
		mouse(chart, SWT.MouseMove, x1, y1, SWT.BUTTON1);
		mouse(chart, SWT.MouseUp, x1, y1, SWT.BUTTON1);
	}

	private static int at(Axis axis, double f) {
		// The fraction picks a value inside the axis's current range, which getValuePosition turns
		// into a pixel; on a range of 0 to 20, 0.25 gives the value 5.
		return axis.getValuePosition(axis.getRange().getLower() + f * span(axis));
	}

	private static void mouse(XYChartView chart, int type, int x, int y, int state) {
		Event e = new Event();
		e.x = x;
		e.y = y;
		// Moves carry no button; down and up report button 1.
		e.button = type == SWT.MouseMove ? 0 : 1;
		e.stateMask = state;
		chart.canvas.notifyListeners(type, e);
	}

	/** The next dialog titled title is closed with OK. */
	private static void okLater(String title) {
		Charts.when(() -> Charts.shell(title) != null, () -> Charts.click(Charts.shell(title).getDefaultButton()));
	}

	private static void set(Spinner s, int value) {
		s.setSelection(value);
		s.notifyListeners(SWT.Modify, null);
	}

	private static <T extends Control> List<T> all(org.eclipse.swt.widgets.Composite parent, Class<T> type) {
		List<T> found = new java.util.ArrayList<>();
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof org.eclipse.swt.widgets.Composite comp)
				found.addAll(all(comp, type));
		}
		return found;
	}

	/**
	 * Answers the native save dialog about to open: the pointer goes over it, the name field gets
	 * the path, Return saves.
	 */
	private static void saveAsLater(XYChartView chart, String path) {
		// The native dialog is not an SWT shell, so events are posted to the OS queue: after 1.5 s
		// the pointer moves to the middle of the workbench window, 0.5 s later Ctrl+A selects the
		// name field's text and the path is typed over it, and 1 s later Return is pressed.
		Display display = Display.getCurrent();
		org.eclipse.swt.graphics.Rectangle b = chart.getViewSite().getShell().getBounds();
		display.timerExec(1500, () -> {
			post(display, SWT.MouseMove, 0, b.x + b.width / 2, b.y + b.height / 2);
			display.timerExec(500, () -> {
				post(display, SWT.KeyDown, SWT.CTRL, 0, 0);
				key(display, 'a');
				post(display, SWT.KeyUp, SWT.CTRL, 0, 0);
				for (char ch : path.toCharArray())
					key(display, ch);
				display.timerExec(1000, () -> {
					post(display, SWT.KeyDown, SWT.CR, 0, 0);
					post(display, SWT.KeyUp, SWT.CR, 0, 0);
				});
			});
		});
	}

	private static void key(Display display, char ch) {
		for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
			Event e = new Event();
			e.type = type;
			e.character = ch;
			display.post(e);
		}
	}

	private static void post(Display display, int type, int keyCode, int x, int y) {
		Event e = new Event();
		e.type = type;
		e.keyCode = keyCode;
		e.x = x;
		e.y = y;
		display.post(e);
	}
}
