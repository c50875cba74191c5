// Stand-in for Nebula XYGraph's org.eclipse.nebula.visualization.xygraph.figures.PlotArea.
package org.eclipse.nebula.visualization.xygraph.figures;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.nebula.visualization.xygraph.linearscale.ITicksProvider;
import org.eclipse.nebula.visualization.xygraph.linearscale.Range;
import org.eclipse.swt.SWT;

/**
 * The plot: grid, traces and annotations inside the axes. A drag with the first button zooms or
 * pans the axes as the zoom type says; each such change can be undone.
 */
public class PlotArea extends Figure {
	private final XYGraph graph;
	private final List<Trace> traces = new ArrayList<>();
	private final List<Annotation> annotations = new ArrayList<>();
	private ZoomType zoomType = ZoomType.NONE;
	private Point start;
	private Point end;
	private Map<Axis, Range> rangesBefore;

	PlotArea(XYGraph graph) {
		this.graph = graph;
		setOpaque(true);
		setBackgroundColor(ColorConstants.white);
		addMouseListener(new MouseListener.Stub() {
			@Override
			public void mousePressed(MouseEvent me) {
				if (zoomType == ZoomType.NONE || me.button != 1)
					return;
				start = end = me.getLocation();
				rangesBefore = graph.getRanges();
				me.consume();
			}

			@Override
			public void mouseReleased(MouseEvent me) {
				if (start == null)
					return;
				end = me.getLocation();
				Rectangle r = new Rectangle(start, end);
				if (zoomType == ZoomType.PANNING ? !start.equals(end) : r.width > 2 || r.height > 2) {
					if (zoomType != ZoomType.PANNING)
						zoomTo(r);
					// The ranges from before the drag go onto the undo history as a plain map,
					// whereas Nebula records a zoom command through its operations manager's
					// addCommand.
					graph.getOperationsManager().push(rangesBefore);
				}
				start = null;
				repaint();
			}
		});
		addMouseMotionListener(new MouseMotionListener.Stub() {
			@Override
			public void mouseDragged(MouseEvent me) {
				if (start == null)
					return;
				end = me.getLocation();
				if (zoomType == ZoomType.PANNING)
					rangesBefore.forEach((axis, r) -> {
						double perPixel = (r.getUpper() - r.getLower()) / axis.getLength();
						double shift = axis.isHorizontal() ? (start.x - end.x) * perPixel : (end.y - start.y) * perPixel;
						setRange(axis, r.getLower() + shift, r.getUpper() + shift);
					});
				else
					repaint();
			}
		});
	}

	private void zoomTo(Rectangle r) {
		for (Axis axis : graph.getAxes()) {
			if (axis.isHorizontal() ? zoomType == ZoomType.VERTICAL_ZOOM : zoomType == ZoomType.HORIZONTAL_ZOOM)
				continue;
			if (axis.isHorizontal())
				setRange(axis, axis.getPositionValue(r.x), axis.getPositionValue(r.right()));
			else
				setRange(axis, axis.getPositionValue(r.bottom()), axis.getPositionValue(r.y));
		}
	}

	/** A range the user chose: the axis no longer follows its data by itself. */
	private static void setRange(Axis axis, double lower, double upper) {
		axis.setAutoScale(false);
		axis.setRange(lower, upper);
	}

	void setZoomType(ZoomType zoomType) {
		this.zoomType = zoomType;
		// The cursor is one of draw2d's stock cursors here, whereas Nebula takes it from the zoom
		// type's own getCursor().
		setCursor(zoomType == ZoomType.NONE ? null : zoomType == ZoomType.PANNING ? Cursors.HAND : Cursors.CROSS);
	}

	public List<Trace> getTraceList() {
		return traces;
	}

	public List<Annotation> getAnnotationList() {
		return annotations;
	}

	void addTrace(Trace trace) {
		traces.add(trace);
		add(trace);
	}

	void removeTrace(Trace trace) {
		traces.remove(trace);
		remove(trace);
	}

	void addAnnotation(Annotation annotation) {
		annotations.add(annotation);
		add(annotation);
	}

	void removeAnnotation(Annotation annotation) {
		annotations.remove(annotation);
		remove(annotation);
	}

	@Override
	protected void layout() {
		for (Object child : getChildren())
			((IFigure) child).setBounds(getBounds());
	}

	@Override
	protected void paintFigure(Graphics g) {
		super.paintFigure(g);
		Rectangle b = getBounds();
		g.setForegroundColor(ColorConstants.lightGray);
		g.setLineStyle(SWT.LINE_DOT);
		for (Axis axis : graph.getAxes()) {
			if (!axis.isShowMajorGrid())
				continue;
			ITicksProvider ticks = axis.getScaleTickLabels().getTicksProvider();
			for (int i = 0; i < ticks.getMajorCount(); i++) {
				int p = axis.positionToPixel(ticks.getPosition(i));
				if (axis.isHorizontal())
					g.drawLine(p, b.y, p, b.bottom());
				else
					g.drawLine(b.x, p, b.right(), p);
			}
		}
		g.setLineStyle(SWT.LINE_SOLID);
		g.setForegroundColor(ColorConstants.gray);
		g.drawRectangle(b.x, b.y, b.width - 1, b.height - 1);
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		if (start == null || zoomType == ZoomType.PANNING)
			return;
		Rectangle b = getBounds(), r = new Rectangle(start, end);
		if (zoomType == ZoomType.HORIZONTAL_ZOOM)
			r = new Rectangle(r.x, b.y, r.width, b.height);
		else if (zoomType == ZoomType.VERTICAL_ZOOM)
			r = new Rectangle(b.x, r.y, b.width, r.height);
		g.setForegroundColor(ColorConstants.black);
		g.setLineStyle(SWT.LINE_DASH);
		g.drawRectangle(r);
	}
}
