// Stand-in for Nebula XYGraph's org.eclipse.nebula.visualization.xygraph.figures.Trace.
package org.eclipse.nebula.visualization.xygraph.figures;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.nebula.visualization.xygraph.dataprovider.IDataProvider;
import org.eclipse.nebula.visualization.xygraph.dataprovider.ISample;
import org.eclipse.nebula.visualization.xygraph.linearscale.Range;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

/**
 * The points of a data provider drawn as a line on the plot against an X and a Y axis. A NaN or
 * infinite point leaves a gap; points outside the X range are skipped.
 */
public class Trace extends Figure {

	public enum TraceType {
		SOLID_LINE(SWT.LINE_SOLID), DASH_LINE(SWT.LINE_DASH), DOT_LINE(SWT.LINE_DOT),
		DASHDOT_LINE(SWT.LINE_DASHDOT), DASHDOTDOT_LINE(SWT.LINE_DASHDOTDOT);

		final int lineStyle;

		TraceType(int lineStyle) {
			this.lineStyle = lineStyle;
		}
	}

	/** NONE: no marks on the points (the one style the callers use). */
	public enum PointStyle {
		NONE
	}

	private String name;
	private final Axis xAxis;
	private final Axis yAxis;
	private final IDataProvider dataProvider;
	private Color traceColor;
	private TraceType traceType = TraceType.SOLID_LINE;
	private int lineWidth = 1;

	public Trace(String name, Axis xAxis, Axis yAxis, IDataProvider dataProvider) {
		this.name = name;
		this.xAxis = xAxis;
		this.yAxis = yAxis;
		this.dataProvider = dataProvider;
		dataProvider.addDataChangeListener(() -> {
			xAxis.dataChanged();
			yAxis.dataChanged();
			repaint();
		});
	}

	public String getName() {
		return name;
	}

	/** Renames the trace in the legend. */
	public void setName(String name) {
		this.name = name;
		revalidate();
	}

	public Color getTraceColor() {
		return traceColor;
	}

	public void setTraceColor(Color traceColor) {
		this.traceColor = traceColor;
		revalidate();
	}

	public void setTraceType(TraceType traceType) {
		this.traceType = traceType;
		revalidate();
	}

	public void setPointStyle(PointStyle pointStyle) {
	}

	public void setLineWidth(int lineWidth) {
		this.lineWidth = lineWidth;
		revalidate();
	}

	public IDataProvider getDataProvider() {
		return dataProvider;
	}

	Axis getXAxis() {
		return xAxis;
	}

	Axis getYAxis() {
		return yAxis;
	}

	/** Sets up g to draw in the trace's colour, width and line style. */
	void setLine(Graphics g) {
		g.setForegroundColor(traceColor != null ? traceColor : getForegroundColor());
		g.setLineWidth(lineWidth);
		g.setLineStyle(traceType.lineStyle);
	}

	@Override
	protected void paintFigure(Graphics g) {
		int n = dataProvider.getSize();
		double[] xs = new double[n], ys = new double[n];
		for (int i = 0; i < n; i++) {
			ISample s = dataProvider.getSample(i);
			xs[i] = s.getXValue();
			ys[i] = s.getYValue();
		}
		Range r = xAxis.getRange();
		double lo = Math.min(r.getLower(), r.getUpper()), hi = Math.max(r.getLower(), r.getUpper());
		g.setAntialias(SWT.ON);
		setLine(g);
		PointList line = new PointList();
		for (int i = 0; i < n; i++) {
			// A point is drawn if it or a neighbour is in the X range, so lines reach the edges.
			boolean shown = false;
			for (int j = Math.max(0, i - 1); j <= Math.min(n - 1, i + 1); j++)
				shown |= xs[j] >= lo && xs[j] <= hi;
			if (shown && Double.isFinite(xs[i]) && Double.isFinite(ys[i])) {
				line.addPoint(xAxis.getValuePosition(xs[i]), yAxis.getValuePosition(ys[i]));
				continue;
			}
			draw(g, line);
			line = new PointList();
		}
		draw(g, line);
	}

	private static void draw(Graphics g, PointList line) {
		if (line.size() == 1)
			g.drawPoint(line.getFirstPoint().x, line.getFirstPoint().y);
		else if (line.size() > 1)
			g.drawPolyline(line);
	}
}
