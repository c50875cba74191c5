package com.gs.live.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.cdt.dsf.debug.service.IExpressions.IExpressionDMData.BasicType;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.visualization.xygraph.dataprovider.CircularBufferDataProvider;
import org.eclipse.nebula.visualization.xygraph.linearscale.Range;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.gs.live.view.expression.ExpressionNode;
import com.gs.live.view.expression.LiveExpressionView;
import com.gs.live.view.expression.LiveView1;
import com.gs.live.view.xychart.AddVariableDialog;
import com.gs.live.view.xychart.XYChartNode;
import com.gs.live.view.xychart.XYChartView;

/** Job 17: Graph from a scalar and an array row through the Add Variable dialog; the charts follow the target. */
public class GraphTest {

	@Test
	public void graphedRowsFollowTheTargetInNewAndExistingCharts() throws Throwable {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		LiveExpressionView view = (LiveExpressionView) page.showView(LiveView1.ID);
		view.factory.rootExprList.clear();
		ILaunch launch = LiveLaunch.start();
		try {
			assertTrue(UI.waitFor(() -> view.refreshAction.isEnabled(), 15000));
			LiveViews.add(view, "g_sine\ng_array\ng_motor\n", 0);
			List<ExpressionNode> rows = view.factory.rootExprList;
			assertTrue(UI.waitFor(() -> rows.stream().allMatch(n -> n.isValid && !n.value.isEmpty() && n.fBasicType != BasicType.unknown), 15000));
			UI.spin(1000); // the parse selects each parsed row in turn

			// a struct row cannot be graphed
			view.factory.fTreeViewer.setSelection(new StructuredSelection(rows.get(2)));
			assertFalse(Charts.graphButton(view).isEnabled());

			XYChartView simple = Charts.graph(view, rows.get(0), null);
			assertEquals(XYChartView.ChartType.SIMPLE, simple.chartType);
			assertEquals(LiveView1.ID, simple.liveViewId);

			// the dialog refuses what gdb cannot parse, then adds g_counter to the open scalar chart
			AtomicBoolean refused = new AtomicBoolean();
			Charts.when(() -> Charts.shell(Charts.ADD) != null, () -> {
				Shell s = Charts.shell(Charts.ADD);
				Charts.find(s, Text.class, null).setText("no_such_var");
				Charts.click(Charts.find(s, Button.class, "Check"));
				Charts.when(() -> Charts.find(s, Label.class, "Error: ") != null, () -> {
					refused.set(!s.getDefaultButton().isEnabled());
					Charts.find(s, Text.class, null).setText("g_counter");
					Charts.click(Charts.find(s, Button.class, "Check"));
				});
			});
			Charts.graph(view, rows.get(1), "Chart#" + simple.chartId + "##g_sine");
			assertTrue(refused.get());
			assertEquals(2, simple.xyGraph.getPlotArea().getTraceList().size());
			assertEquals("g_counter", simple.xyGraph.getPlotArea().getTraceList().get(1).getName());

			// an array goes to a new chart: the scalar chart is not offered
			AtomicBoolean offered = new AtomicBoolean(true);
			Charts.when(() -> Charts.shell(Charts.ADD) != null && Charts.find(Charts.shell(Charts.ADD), Label.class, "Expression OK") != null,
					() -> offered.set(Charts.find(Charts.shell(Charts.ADD), Button.class, "Chart#") != null));
			XYChartView array = Charts.graph(view, rows.get(1), null);
			assertFalse(offered.get());
			assertEquals(XYChartView.ChartType.ARRAY, array.chartType);
			assertEquals(8, array.factory.getMaxElemCount());

			try (UI.LoggedErrors errors = new UI.LoggedErrors()) {
				latestCheckOnly(view, rows.get(0));
				assertEquals(List.of(), errors.seen);
			}

			Charts.press(Charts.action(simple, "Auto Refresh"));
			Charts.press(Charts.action(array, "Auto Refresh"));
			CircularBufferDataProvider counter = simple.factory.getProviderMap().values().toArray(new CircularBufferDataProvider[0])[1];
			CircularBufferDataProvider elements = array.factory.getProviderMap().values().iterator().next();
			assertTrue(UI.waitFor(() -> counter.getSize() >= 3 && elements.getSize() >= 24, 15000));
			int n = counter.getSize();
			assertTrue(y(counter, n - 1) > y(counter, n - 3));
			// the last refresh read g_array[i] = g_counter + i
			int e = elements.getSize() - 8;
			for (int i = 1; i < 8; i++)
				assertEquals(y(elements, e) + i, y(elements, e + i), 0);
			assertTrue(y(elements, e) > y(elements, e - 8));
			// the array chart shows the last refresh
			Range shown = array.xyGraph.getPrimaryYAxis().getRange();
			assertTrue(shown.getLower() <= y(elements, e) && y(elements, e + 7) <= shown.getUpper());
		} finally {
			LiveLaunch.terminate(launch);
		}
		for (XYChartView chart : view.factory.xyChartList.toArray(new XYChartView[0]))
			page.hideView(chart);
		page.hideView(view);
	}

	/**
	 * The Add Variable dialog opened on row takes only the reply of its latest check: not one
	 * for an edited text, a timed-out check or a closed dialog, and a scalar passes with its address.
	 */
	private static void latestCheckOnly(LiveExpressionView view, ExpressionNode row) throws Throwable {
		AtomicReference<Throwable> failed = new AtomicReference<>();
		AtomicBoolean done = new AtomicBoolean();
		Executor dsf = view.getLiveService().getService(IMICommandControl.class).getSession().getExecutor();
		view.factory.fTreeViewer.setSelection(new StructuredSelection(row));
		Charts.when(() -> Charts.shell(Charts.ADD) != null, () -> {
			Shell s = Charts.shell(Charts.ADD);
			AddVariableDialog dialog = (AddVariableDialog) s.getData();
			Text text = Charts.find(s, Text.class, null);
			Button check = Charts.find(s, Button.class, "Check");
			try {
				// the text edited while its check is pending: the old reply passes nothing
				Charts.click(check);
				text.setText("g_count");
				UI.spin(1500);
				assertNull(Charts.find(s, Label.class, "Expression OK"));
				assertTrue(check.isEnabled());
				// a scalar that only gdb resolves passes once gdb gave its address
				text.setText("*g_ptr");
				Charts.click(check);
				holdAfterReply(dsf, dialog.getResultNode(), 1000);
				assertTrue(UI.waitFor(() -> Charts.find(s, Label.class, "Expression OK") != null, 5000));
				assertNotNull(dialog.getResultNode().address);
				// an array check timed out while gdb's replies wait stays timed out
				text.setText("g_array");
				Charts.click(check);
				holdAfterReply(dsf, dialog.getResultNode(), 5500);
				assertTrue(UI.waitFor(() -> Charts.find(s, Label.class, "Error: Check timed out") != null, 7000));
				UI.spin(2000);
				assertNotNull(Charts.find(s, Label.class, "Error: Check timed out"));
				// cancelled while gdb's reply waits
				Charts.click(check);
				dsf.execute(() -> sleep(500));
				Charts.click(Charts.find(s, Button.class, "Cancel"));
			} catch (Throwable t) {
				failed.set(t);
				if (!s.isDisposed())
					s.close();
			}
			done.set(true);
		});
		Charts.graphButton(view).notifyListeners(SWT.Selection, null);
		assertTrue(UI.waitFor(done::get, 40000));
		UI.spin(2000);
		if (failed.get() != null)
			throw failed.get();
	}

	/** Holds the session's executor for ms once it has handled gdb's reply to the check of node. */
	private static void holdAfterReply(Executor dsf, XYChartNode node, long ms) {
		long end = System.currentTimeMillis() + 5000;
		dsf.execute(new Runnable() {
			@Override
			public void run() {
				if (node.type == null && System.currentTimeMillis() < end)
					dsf.execute(this);
				else
					sleep(ms);
			}
		});
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static double y(CircularBufferDataProvider p, int i) {
		return p.getSample(i).getYValue();
	}
}
