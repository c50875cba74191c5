// Stand-in for Nebula XYGraph's org.eclipse.nebula.visualization.xygraph.figures.XYGraph.
package org.eclipse.nebula.visualization.xygraph.figures;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.nebula.visualization.xygraph.linearscale.AbstractScale.LabelSide;
import org.eclipse.nebula.visualization.xygraph.linearscale.Range;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * A chart: title on top, legend at the bottom, the plot in the middle with X axes below (primary
 * label side) or above it, Y axes left (primary) or right of it, the primary axes nearest.
 */
public class XYGraph extends Figure {
	/** Colours given in turn to traces added without one. */
	private static final int[] TRACE_COLORS = { SWT.COLOR_BLUE, SWT.COLOR_RED, SWT.COLOR_DARK_GREEN,
			SWT.COLOR_MAGENTA, SWT.COLOR_DARK_CYAN, SWT.COLOR_DARK_YELLOW, SWT.COLOR_BLACK };
	private static final int LEGEND_LINE = 24;

	private final PlotArea plotArea = new PlotArea(this);
	private final List<Axis> xAxisList = new ArrayList<>();
	private final List<Axis> yAxisList = new ArrayList<>();
	private final Axis primaryXAxis;
	private final Axis primaryYAxis;
	private final OperationsManager operationsManager = new OperationsManager();
	private String title;
	private boolean showLegend = true;
	private int tracesColored;
	private Rectangle titleArea = new Rectangle();
	private Rectangle legendArea = new Rectangle();

	public XYGraph() {
		this(null);
	}

	public XYGraph(IAxesFactory axesFactory) {
		setOpaque(true);
		setBackgroundColor(ColorConstants.white);
		add(plotArea);
		primaryXAxis = axesFactory != null ? axesFactory.createXAxis() : new Axis("X-Axis", false);
		primaryYAxis = axesFactory != null ? axesFactory.createYAxis() : new Axis("Y-Axis", true);
		addAxis(primaryXAxis);
		addAxis(primaryYAxis);
	}

	public void setTitle(String title) {
		this.title = title;
		revalidate();
	}

	public String getTitle() {
		return title;
	}

	public Axis getPrimaryXAxis() {
		return primaryXAxis;
	}

	public Axis getPrimaryYAxis() {
		return primaryYAxis;
	}

	/** Adds an X axis if it is horizontal, a Y axis if vertical. */
	public void addAxis(Axis axis) {
		(axis.isHorizontal() ? xAxisList : yAxisList).add(axis);
		add(axis);
	}

	public List<Axis> getYAxisList() {
		return yAxisList;
	}

	List<Axis> getAxes() {
		List<Axis> axes = new ArrayList<>(xAxisList);
		axes.addAll(yAxisList);
		return axes;
	}

	Map<Axis, Range> getRanges() {
		Map<Axis, Range> ranges = new LinkedHashMap<>();
		for (Axis axis : getAxes())
			ranges.put(axis, axis.getRange());
		return ranges;
	}

	public void addTrace(Trace trace) {
		if (trace.getTraceColor() == null)
			trace.setTraceColor(Display.getDefault().getSystemColor(TRACE_COLORS[tracesColored++ % TRACE_COLORS.length]));
		trace.getXAxis().addTrace(trace);
		trace.getYAxis().addTrace(trace);
		plotArea.addTrace(trace);
		revalidate();
	}

	public void removeTrace(Trace trace) {
		trace.getXAxis().removeTrace(trace);
		trace.getYAxis().removeTrace(trace);
		plotArea.removeTrace(trace);
		revalidate();
	}

	public void addAnnotation(Annotation annotation) {
		plotArea.addAnnotation(annotation);
	}

	public void removeAnnotation(Annotation annotation) {
		plotArea.removeAnnotation(annotation);
	}

	public PlotArea getPlotArea() {
		return plotArea;
	}

	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
		revalidate();
	}

	/** Fits every axis to its data. */
	public void performAutoScale() {
		for (Axis axis : getAxes())
			axis.performAutoScale(true);
	}

	public void setZoomType(ZoomType zoomType) {
		plotArea.setZoomType(zoomType);
	}

	public OperationsManager getOperationsManager() {
		return operationsManager;
	}

	/** A picture of the graph as drawn now; the caller disposes it. */
	public Image getImage() {
		Rectangle b = getBounds();
		Image image = new Image(Display.getDefault(), Math.max(1, b.width), Math.max(1, b.height));
		GC gc = new GC(image);
		SWTGraphics g = new SWTGraphics(gc);
		g.translate(-b.x, -b.y);
		if (getFont() != null)
			g.setFont(getFont());
		paint(g);
		g.dispose();
		gc.dispose();
		return image;
	}

	@Override
	protected void layout() {
		Rectangle r = getClientArea().getCopy().crop(new Insets(6));
		int line = textSize("Ag").height;
		titleArea = new Rectangle(r.x, r.y, r.width, title == null || title.isEmpty() ? 0 : line + 6);
		r.crop(new Insets(titleArea.height, 0, 0, 0));
		// All traces share one legend below the plot here, unlike Nebula's XYGraph, which keeps a
		// separate legend for each Y axis.
		int legendHeight = showLegend ? legend(null, r) : 0;
		legendArea = new Rectangle(r.x, r.bottom() - legendHeight, r.width, legendHeight);
		r.crop(new Insets(0, 0, legendHeight, 0));
		// Room of each side: its axes' thickness, at least the scale margin where tick labels end.
		int[] side = new int[4]; // left, top, right, bottom
		for (Axis axis : getAxes()) {
			axis.updateTicks(axis.isHorizontal() ? r.width : r.height);
			side[sideOf(axis)] += axis.getThickness();
		}
		Insets room = new Insets(Math.max(side[1], primaryYAxis.getMargin()), Math.max(side[0], primaryXAxis.getMargin()),
				Math.max(side[3], primaryYAxis.getMargin()), Math.max(side[2], primaryXAxis.getMargin()));
		Rectangle plot = r.getCropped(room);
		plotArea.setBounds(plot);
		int[] at = { plot.x, plot.y, plot.right(), plot.bottom() };
		for (Axis axis : getAxes()) {
			int s = sideOf(axis), t = axis.getThickness(), m = axis.getMargin();
			int from = s < 2 ? at[s] - t : at[s];
			at[s] += s < 2 ? -t : t;
			axis.setBounds(axis.isHorizontal() ? new Rectangle(plot.x - m, from, plot.width + 2 * m, t)
					: new Rectangle(from, plot.y - m, t, plot.height + 2 * m));
			axis.updateTicks(axis.getLength());
		}
		repaint();
	}

	private static int sideOf(Axis axis) {
		boolean primary = axis.getTickLabelSide() == LabelSide.Primary;
		return axis.isHorizontal() ? (primary ? 3 : 1) : (primary ? 0 : 2);
	}

	private Dimension textSize(String text) {
		return primaryXAxis.getDimension(text);
	}

	@Override
	protected void paintFigure(Graphics g) {
		super.paintFigure(g);
		g.setForegroundColor(getForegroundColor());
		if (titleArea.height > 0) {
			Dimension d = textSize(title);
			g.drawText(title, titleArea.x + (titleArea.width - d.width) / 2, titleArea.y + 2);
		}
		if (showLegend)
			legend(g, legendArea);
	}

	/** Lays out the legend's rows of line and name in area, draws them if g is set; its height. */
	private int legend(Graphics g, Rectangle area) {
		List<Trace> traces = plotArea.getTraceList();
		int line = textSize("Ag").height, y = area.y + 4, i = 0;
		while (i < traces.size()) {
			int end = i, width = 0;
			while (end < traces.size()) {
				int w = LEGEND_LINE + 16 + textSize(traces.get(end).getName()).width;
				if (end > i && width + w > area.width)
					break;
				width += w;
				end++;
			}
			for (int x = area.x + (area.width - width) / 2; g != null && i < end; i++) {
				Trace t = traces.get(i);
				g.pushState();
				t.setLine(g);
				g.drawLine(x, y + line / 2, x + LEGEND_LINE, y + line / 2);
				g.popState();
				g.drawText(t.getName(), x + LEGEND_LINE + 4, y);
				x += LEGEND_LINE + 16 + textSize(t.getName()).width;
			}
			i = end;
			y += line + 2;
		}
		return traces.isEmpty() ? 0 : y - area.y;
	}
}
