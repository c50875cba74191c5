package com.gs.live.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.swtchart.ISeries;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.gs.live.view.chart.ChartNode;
import com.gs.live.view.chart.LiveChartView;
import com.gs.live.view.expression.LiveExpressionView;
import com.gs.live.view.expression.LiveView1;

/** Job 19: the live chart view charts the node its caller hands it, a scalar and an array, over time, and closes with no error. */
public class LiveChartViewTest {

	@Test
	public void chartsAScalarAndAnArrayNodeOverTime() throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		LiveExpressionView live = (LiveExpressionView) page.showView(LiveView1.ID);
		ILaunch launch = LiveLaunch.start();
		try {
			assertTrue(UI.waitFor(() -> live.refreshAction.isEnabled(), 15000));
			IMICommandControl cc = live.getLiveService().getService(IMICommandControl.class);

			double[] counter = chart(page, live, cc, "g_counter", 4);
			assertEquals(4, counter.length);
			for (int i = 1; i < 4; i++)
				assertTrue(counter[i] > counter[i - 1]);

			// an array shows its elements of the last refresh: g_array[i] = g_counter + i
			double[] array = chart(page, live, cc, "g_array", 3);
			assertEquals(8, array.length);
			for (int i = 1; i < 8; i++)
				assertEquals(array[0] + i, array[i], 50); // the elements are read one by one
			assertTrue(array[0] > counter[3]);

			// a struct is neither an array nor a scalar: its parse still ends
			chart(page, live, cc, "g_motor", 0);
		} finally {
			LiveLaunch.terminate(launch);
		}
		// the ended session's tasks and the chart view's check, run after their views closed, log nothing
		try (UI.LoggedErrors errors = new UI.LoggedErrors()) {
			page.hideView(live);
			page.hideView(page.showView(LiveChartView.ID));
			UI.spin(1000);
			assertEquals(List.of(), errors.seen);
		}

		// opened with no node, it hides itself
		try (UI.LoggedErrors errors = new UI.LoggedErrors()) {
			page.showView(LiveChartView.ID);
			assertTrue(UI.waitFor(() -> page.findView(LiveChartView.ID) == null, 5000));
			assertEquals(List.of(), errors.seen);
		}
	}

	/** Opens the view, hands it a node of the expression, parses it, refreshes it; the points drawn. */
	private static double[] chart(IWorkbenchPage page, LiveExpressionView live, IMICommandControl cc, String expr,
			int refreshes) throws Exception {
		LiveChartView view = (LiveChartView) page.showView(LiveChartView.ID);
		ChartNode node = new ChartNode();
		node.name = node.fullExpression = expr;
		view.setChartTitle(expr, node, "Sample", "Value");
		view.lFactory = live.factory;
		AtomicBoolean parsed = new AtomicBoolean();
		view.factory.parseNode(cc, new ImmediateRequestMonitor() {
			@Override
			protected void handleCompleted() {
				parsed.set(true);
			}
		});
		assertTrue(UI.waitFor(parsed::get, 10000));
		assertTrue(view.factory.checkNodeValid());
		ISeries<?> line = view.factory.chart.getSeriesSet().getSeries("line series");
		for (int i = 1; i <= refreshes; i++) {
			double[] before = line.getYSeries();
			view.factory.refreshOnce(false, cc, new ImmediateRequestMonitor());
			assertTrue(UI.waitFor(() -> !Arrays.equals(before, line.getYSeries()), 10000));
		}
		double[] points = line.getYSeries();
		// every axis label can be drawn (SWTChart draws a null label with a NullPointerException)
		for (int axis : view.factory.chart.getAxisSet().getXAxisIds()) {
			String[] labels = view.factory.chart.getAxisSet().getXAxis(axis).getCategorySeries();
			assertFalse(labels != null && Arrays.asList(labels).contains(null));
		}
		try (UI.LoggedErrors errors = new UI.LoggedErrors()) {
			page.hideView(view);
			assertEquals(List.of(), errors.seen);
		}
		return points;
	}
}
