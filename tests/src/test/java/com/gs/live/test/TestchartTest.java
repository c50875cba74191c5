/*
 * Starts testchart's main on its own UI thread, then checks its chart's title, series data and
 * axis ranges on that thread.
 */
package com.gs.live.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swtchart.Chart;
import org.eclipse.swtchart.ISeries;
import org.eclipse.swtchart.Range;
import org.junit.Test;

import com.gs.live.MainProgram;

public class TestchartTest {

	@Test
	public void showsItsLineSeries() throws Exception {
		try (MainProgram p = MainProgram.start(testchart.class)) {
			p.sync(() -> {
				// The chart is the first child of the shell's first child.
				Chart chart = (Chart) ((Composite) p.shell().getChildren()[0]).getChildren()[0];
				assertEquals("Sample Line Chart", chart.getTitle().getText());
				ISeries<?> s = chart.getSeriesSet().getSeries("line series 2");
				assertEquals(ISeries.SeriesType.LINE, s.getType());
				assertArrayEquals(new double[] { 10, 20, 15, 25, 30 }, s.getYSeries(), 0);
				assertArrayEquals(new double[] { 1, 2, 3, 4, 5 }, s.getXSeries(), 0);
				Range x = chart.getAxisSet().getXAxis(0).getRange(), y = chart.getAxisSet().getYAxis(0).getRange();
				// The axes need only cover the data: x from 1 to 5 and y from 10 to 30, so each
				// lower bound is at most the minimum and each upper bound at least the maximum.
				assertTrue("x axis " + x, x.lower <= 1 && x.upper >= 5);
				assertTrue("y axis " + y, y.lower <= 10 && y.upper >= 30);
				return null;
			});
		}
	}
}
