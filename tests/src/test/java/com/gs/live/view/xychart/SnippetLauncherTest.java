/*
 * Starts the snippet launcher, or a single snippet, through MainProgram so that it runs on its own
 * UI thread, and drives its widgets from the test through sync. open selects a launcher item,
 * fires a default selection and polls until a visible shell with the expected title appears. graph
 * reads each snippet's private xyGraph field by reflection so that traces, data providers and axis
 * ranges can be checked. The timing tests sample a trace's size with pauses between to see whether
 * data is still arriving.
 */
package com.gs.live.view.xychart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.IntSupplier;

import org.eclipse.nebula.visualization.xygraph.dataprovider.IDataProvider;
import org.eclipse.nebula.visualization.xygraph.figures.Trace;
import org.eclipse.nebula.visualization.xygraph.figures.XYGraph;
import org.eclipse.nebula.visualization.xygraph.linearscale.Range;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import com.gs.live.MainProgram;
import com.gs.live.view.xychart.test.MultiTraceDynamicSnippet;
import com.gs.live.view.xychart.test.SnippetLauncher;
import com.gs.live.view.xychart.test.ZoomPanSnippet;

public class SnippetLauncherTest {

	@Test
	public void opensASnippetWhoseGraphHoldsItsTracesAndButtonsActOnIt() throws Exception {
		try (MainProgram p = MainProgram.start(SnippetLauncher.class)) {
			org.eclipse.swt.widgets.List list = list(p);
			Shell s = open(p, list, 3, "Freeze Trace Test");
			p.sync(() -> {
				// The list item's data under "3" is the snippet object, whose graph is read by
				// reflection.
				XYGraph g = graph(list.getData("3"));
				List<Trace> traces = g.getPlotArea().getTraceList();
				assertEquals("Trace A (Freezable)", traces.get(0).getName());
				assertEquals("Trace B (Always Live)", traces.get(1).getName());
				// Both traces start from the same ten seed values.
				double[] seed = { 5, 7, 4, 8, 6, 9, 3, 7, 5, 6 };
				assertArrayEquals(seed, ys(traces.get(0).getDataProvider()), 0);
				assertArrayEquals(seed, ys(traces.get(1).getDataProvider()), 0);

				ChartConfigDialogTest.press(s, "Next Point");
				Button freeze = ChartConfigDialogTest.button(s, "Freeze Trace A");
				freeze.setSelection(true);
				freeze.notifyListeners(SWT.Selection, new Event());
				// The first Next Point gives both traces 11 points. With A frozen, the second
				// press adds only to B, so the sizes become 11 and 12 and the x axis ends at 11.
				ChartConfigDialogTest.press(s, "Next Point");
				assertEquals(11, traces.get(0).getDataProvider().getSize());
				assertEquals(12, traces.get(1).getDataProvider().getSize());
				assertEquals(11, g.getPrimaryXAxis().getRange().getUpper(), 0);
				return null;
			});
		}
	}

	@Test
	public void multiTraceDynamicRunningTogglePausesAndResumesTheFeed() throws Exception {
		MultiTraceDynamicSnippet snippet = new MultiTraceDynamicSnippet();
		// The snippet is created here so that graph can read its field; run is called on the
		// MainProgram thread, which makes that thread its UI thread.
		try (MainProgram p = MainProgram.start("MultiTraceDynamic", () -> {
			snippet.run();
			return null;
		})) {
			// Widgets may be touched only on their UI thread, so every read and click goes through
			// p.sync.
			Button toggle = p.sync(() -> ChartConfigDialogTest.button(p.shell(), "Running"));
			IntSupplier samples = () -> p.sync(() -> graph(snippet).getPlotArea().getTraceList().get(0).getDataProvider().getSize());
			Runnable click = () -> p.sync(() -> {
				toggle.setSelection(!toggle.getSelection());
				toggle.notifyListeners(SWT.Selection, new Event());
				return null;
			});
			click.run();
			assertEquals("Paused", p.sync(toggle::getText));
			// The first wait lets any sample already in progress land before the paused count is
			// taken; the next 500 ms must then add nothing.
			Thread.sleep(200);
			int paused = samples.getAsInt();
			Thread.sleep(500);
			assertEquals(paused, samples.getAsInt());
			click.run();
			assertEquals("Running", p.sync(toggle::getText));
			Thread.sleep(500);
			assertTrue(samples.getAsInt() > paused);
		}
	}

	@Test
	public void categoryAxisGraphIsBesideItsBarAndFillStopsAtTheBuffer() throws Exception {
		try (MainProgram p = MainProgram.start(SnippetLauncher.class)) {
			org.eclipse.swt.widgets.List list = list(p);
			Shell s = open(p, list, 5, "Dual Axis \u2014 10pts/50ms (Numerical + Custom Ticks)");
			// The wait gives the snippet's feed time to run before the layout and fill checks.
			Thread.sleep(500);
			p.sync(() -> {
				XYGraph g = graph(list.getData("5"));
				Button fill = ChartConfigDialogTest.button(s, "Fill 5 groups");
				// The graph and the button bar together must fit within the shell's client area.
				assertTrue(g.getBounds().height + fill.getParent().getSize().y <= s.getClientArea().height);
				// eleven presses would pass the 5000-point buffer
				for (int i = 0; i < 11; i++)
					fill.notifyListeners(SWT.Selection, new Event());
				IDataProvider data = g.getPlotArea().getTraceList().get(0).getDataProvider();
				// However much the buffer kept, the x axis must end at its last index, size - 1.
				assertEquals(data.getSize() - 1, g.getPrimaryXAxis().getRange().getUpper(), 0);
				return null;
			});
		}
	}

	@Test
	public void realtimeWindowTimerEndsWithItsWindow() throws Exception {
		try (MainProgram p = MainProgram.start(SnippetLauncher.class)) {
			org.eclipse.swt.widgets.List list = list(p);
			Shell s = open(p, list, 4, "Realtime Sliding Window + Dual Y Axis");
			IntSupplier samples = () -> p.sync(() -> graph(list.getData("4")).getPlotArea().getTraceList().get(0).getDataProvider().getSize());
			p.sync(() -> {
				// Closing the window must stop its feed: two samples taken 500 ms apart after the
				// close must be equal.
				s.close();
				return null;
			});
			Thread.sleep(300);
			int closed = samples.getAsInt();
			Thread.sleep(500);
			assertEquals(closed, samples.getAsInt());
		}
	}

	@Test
	public void zoomPanKeepsAWheelZoomWhilePanning() throws Exception {
		ZoomPanSnippet snippet = new ZoomPanSnippet();
		try (MainProgram p = MainProgram.start("ZoomPan", () -> {
			snippet.run();
			return null;
		})) {
			// The wait gives the snippet's data time to scroll before the zoom is applied.
			Thread.sleep(1000);
			Range zoomed = p.sync(() -> {
				Button panning = ChartConfigDialogTest.button(p.shell(), "Panning");
				panning.setSelection(true);
				panning.notifyListeners(SWT.Selection, new Event());
				Event up = new Event();
				// In SWT a positive count is a wheel turn upward; the event goes to the shell's
				// second child.
				up.count = 1;
				p.shell().getChildren()[1].notifyListeners(SWT.MouseWheel, up);
				return graph(snippet).getPrimaryXAxis().getRange();
			});
			Thread.sleep(500);
			Range now = p.sync(() -> graph(snippet).getPrimaryXAxis().getRange());
			// The range 500 ms later must equal the zoomed range exactly, so with panning selected
			// the incoming data must not move the axis.
			assertArrayEquals(new double[] { zoomed.getLower(), zoomed.getUpper() }, new double[] { now.getLower(), now.getUpper() }, 0);
		}
	}

	private static org.eclipse.swt.widgets.List list(MainProgram p) {
		return p.sync(() -> (org.eclipse.swt.widgets.List) p.shell().getChildren()[0]);
	}

	/** Double-clicks the launcher's item index, whose snippet stays in its own loop, and waits for its shell. */
	private static Shell open(MainProgram p, org.eclipse.swt.widgets.List list, int index, String title) throws InterruptedException {
		// Posted with asyncExec rather than sync, because the default selection opens a snippet
		// that stays in its own loop and would not return to the test.
		p.display().asyncExec(() -> {
			list.select(index);
			list.notifyListeners(SWT.DefaultSelection, new Event());
		});
		Shell snippet = null;
		// Polls every 50 ms for up to 10 seconds, and each check runs on the UI thread through
		// sync.
		for (long end = System.currentTimeMillis() + 10000; snippet == null && System.currentTimeMillis() < end; Thread.sleep(50))
			snippet = p.sync(() -> shell(title));
		assertNotNull(snippet);
		return snippet;
	}

	private static Shell shell(String text) {
		// Display.getCurrent is the calling thread's display, so this must run on the UI thread,
		// as it does inside sync.
		for (Shell s : Display.getCurrent().getShells())
			if (s.isVisible() && text.equals(s.getText()))
				return s;
		return null;
	}

	private static XYGraph graph(Object snippet) {
		try {
			// getDeclaredField looks only at the snippet's own class, so xyGraph must be declared
			// there and not inherited.
			Field f = snippet.getClass().getDeclaredField("xyGraph");
			f.setAccessible(true);
			return (XYGraph) f.get(snippet);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static double[] ys(IDataProvider data) {
		double[] ys = new double[data.getSize()];
		for (int i = 0; i < ys.length; i++)
			ys[i] = data.getSample(i).getYValue();
		return ys;
	}
}
