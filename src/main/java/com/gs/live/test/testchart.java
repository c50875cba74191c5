/*
 * Opens a standalone SWT window containing an SWTChart line chart of five fixed points, then runs
 * the event loop until the window is closed.
 */
package com.gs.live.test;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swtchart.Chart;
import org.eclipse.swtchart.IAxisSet;
import org.eclipse.swtchart.ISeries;

public class testchart {

	/**
	 * Launch the application.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		Display display = Display.getDefault();
		Shell shell = new Shell();
		shell.setSize(827, 551);
		shell.setText("SWT Application");
		shell.setLayout(new FillLayout(SWT.HORIZONTAL));

		Composite composite = new Composite(shell, SWT.NONE);
        composite.setLayout(new FillLayout(SWT.HORIZONTAL));
        
		// The chart fills the composite, which fills the shell, so it resizes with the window.
		Chart chart = new Chart(composite, SWT.NONE);

        // Set chart title
        chart.getTitle().setText("Sample Line Chart");

        // Set x and y axis titles
        IAxisSet axisSet = chart.getAxisSet();
        axisSet.getXAxis(0).getTitle().setText("X Axis");
        axisSet.getYAxis(0).getTitle().setText("Y Axis");

        // Create data
        double[] xSeries =         { 1, 2, 3, 4, 5 };
        double[] ySeries = { 10, 20, 15, 25, 30 };

        // Create line series
		ISeries<?> lineSeries = chart.getSeriesSet()
                .createSeries(ISeries.SeriesType.LINE, "line series 2");
        lineSeries.setXSeries(xSeries);
        lineSeries.setYSeries(ySeries);
        // adjustRange fits both axes to the series just set, so all five points are in view.
        axisSet.adjustRange();

		shell.open();
		shell.layout();
		// readAndDispatch returns false when no events are queued; sleep then blocks until one
		// arrives, so the loop does not spin.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
}
