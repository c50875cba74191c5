// Stand-in for Nebula XYGraph's org.eclipse.nebula.visualization.xygraph.figures.Annotation.
package org.eclipse.nebula.visualization.xygraph.figures;

import java.text.DecimalFormat;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.nebula.visualization.xygraph.dataprovider.IDataProvider;
import org.eclipse.swt.graphics.Color;

/**
 * A named mark on the plot with its label "name (x, y)". On a trace it sits on the trace's point
 * nearest its x, and follows that point's value; otherwise at its own x and y.
 */
public class Annotation extends Figure {
	private final String name;
	private final Trace trace;
	private final Axis xAxis;
	private final Axis yAxis;
	private final double x;
	private final double y;
	private Color annotationColor;

	/** On trace, at its point nearest x. */
	public Annotation(String name, Trace trace, double x) {
		this(name, trace, trace.getXAxis(), trace.getYAxis(), x, Double.NaN);
	}

	/** Free, at x and y of the axes. */
	public Annotation(String name, Axis xAxis, Axis yAxis, double x, double y) {
		this(name, null, xAxis, yAxis, x, y);
	}

	private Annotation(String name, Trace trace, Axis xAxis, Axis yAxis, double x, double y) {
		this.name = name;
		this.trace = trace;
		this.xAxis = xAxis;
		this.yAxis = yAxis;
		this.x = x;
		this.y = y;
		annotationColor = trace != null && trace.getTraceColor() != null ? trace.getTraceColor() : ColorConstants.black;
	}

	public String getName() {
		return name;
	}

	public Color getAnnotationColor() {
		return annotationColor;
	}

	public void setAnnotationColor(Color annotationColor) {
		this.annotationColor = annotationColor;
		repaint();
	}

	@Override
	protected void paintFigure(Graphics g) {
		double px = x, py = y;
		if (trace != null) {
			IDataProvider data = trace.getDataProvider();
			int nearest = -1;
			double best = Double.POSITIVE_INFINITY;
			for (int i = 0; i < data.getSize(); i++) {
				double dx = Math.abs(data.getSample(i).getXValue() - x);
				if (dx < best) {
					best = dx;
					nearest = i;
				}
			}
			if (nearest < 0)
				return;
			px = data.getSample(nearest).getXValue();
			py = data.getSample(nearest).getYValue();
		}
		if (!Double.isFinite(px) || !Double.isFinite(py))
			return;
		int ax = xAxis.getValuePosition(px), ay = yAxis.getValuePosition(py);
		DecimalFormat f = new DecimalFormat("0.###");
		String label = name + " (" + f.format(px) + ", " + f.format(py) + ")";
		Dimension d = FigureUtilities.getTextExtents(label, getFont());
		g.setForegroundColor(annotationColor);
		g.drawLine(ax - 4, ay, ax + 4, ay);
		g.drawLine(ax, ay - 4, ax, ay + 4);
		// The label leans right, or left where it would leave the plot.
		int side = ax + 12 + d.width > getBounds().right() ? -1 : 1;
		g.drawLine(ax, ay, ax + side * 10, ay - 10);
		g.drawText(label, side > 0 ? ax + 12 : ax - 12 - d.width, ay - 12 - d.height);
	}
}
