// Stand-in for Nebula XYGraph's org.eclipse.nebula.visualization.xygraph.figures.Axis.
package org.eclipse.nebula.visualization.xygraph.figures;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.nebula.visualization.xygraph.dataprovider.IDataProvider;
import org.eclipse.nebula.visualization.xygraph.dataprovider.ISample;
import org.eclipse.nebula.visualization.xygraph.linearscale.LinearScale;
import org.eclipse.nebula.visualization.xygraph.linearscale.Range;

/** An X (horizontal) or Y (vertical) axis of a graph: a scale with a title and grid lines. */
public class Axis extends LinearScale {
	private String title;
	private boolean showMajorGrid = true;
	private boolean autoScale;
	private final List<Trace> traces = new ArrayList<>();

	public Axis(String title, boolean yFlag) {
		this.title = title;
		setOrientation(yFlag ? Orientation.VERTICAL : Orientation.HORIZONTAL);
	}

	public void setTitle(String title) {
		this.title = title;
		revalidate();
	}

	public void setShowMajorGrid(boolean showMajorGrid) {
		this.showMajorGrid = showMajorGrid;
		revalidate();
	}

	boolean isShowMajorGrid() {
		return showMajorGrid;
	}

	/** On: the range follows the data of the axis' traces whenever it changes. */
	public void setAutoScale(boolean autoScale) {
		this.autoScale = autoScale;
		if (autoScale)
			performAutoScale(false);
	}

	void addTrace(Trace trace) {
		traces.add(trace);
	}

	void removeTrace(Trace trace) {
		traces.remove(trace);
	}

	void dataChanged() {
		if (autoScale)
			performAutoScale(false);
	}

	/** A Y axis fits the points in its traces' X range, so it follows a new range of this X axis. */
	@Override
	public void setRange(Range range) {
		super.setRange(range);
		if (isHorizontal())
			for (Trace t : traces)
				t.getYAxis().dataChanged();
	}

	/**
	 * Fits the range to the finite data of the axis' traces: an X axis to all their points, a Y axis
	 * to those in their X range, with 5% room each side. Unless forced, a range that holds the data
	 * and is under twice its span is kept.
	 */
	public void performAutoScale(boolean force) {
		double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
		for (Trace t : traces) {
			IDataProvider data = t.getDataProvider();
			Range x = isHorizontal() ? data.getXDataMinMax() : t.getXAxis().getRange();
			if (isHorizontal() && x != null) {
				lo = Math.min(lo, x.getLower());
				hi = Math.max(hi, x.getUpper());
			}
			for (int i = 0; !isHorizontal() && i < data.getSize(); i++) {
				ISample s = data.getSample(i);
				boolean inX = (s.getXValue() - x.getLower()) * (s.getXValue() - x.getUpper()) <= 0;
				if (inX && Double.isFinite(s.getYValue())) {
					lo = Math.min(lo, s.getYValue());
					hi = Math.max(hi, s.getYValue());
				}
			}
		}
		if (lo > hi)
			return;
		double room = hi > lo ? (isHorizontal() ? 0 : (hi - lo) * 0.05) : Math.max(1, Math.abs(lo) * 0.1);
		Range cur = getRange();
		double curLo = Math.min(cur.getLower(), cur.getUpper()), curHi = Math.max(cur.getLower(), cur.getUpper());
		if (force || lo < curLo || hi > curHi || hi - lo < (curHi - curLo) / 2)
			setRange(lo - room, hi + room);
	}

	@Override
	public int getThickness() {
		return super.getThickness() + (hasTitle() ? getDimension(title).height + 2 : 0);
	}

	private boolean hasTitle() {
		return title != null && !title.isEmpty();
	}

	@Override
	protected void paintFigure(Graphics g) {
		super.paintFigure(g);
		if (!hasTitle())
			return;
		Rectangle b = getBounds();
		Dimension d = getDimension(title);
		boolean primary = getTickLabelSide() == LabelSide.Primary;
		if (isHorizontal()) {
			g.drawText(title, b.x + (b.width - d.width) / 2, primary ? b.bottom() - d.height : b.y);
			return;
		}
		// Vertical titles read bottom to top on the left, top to bottom on the right.
		g.pushState();
		g.translate(primary ? b.x : b.right(), b.y + (b.height + (primary ? d.width : -d.width)) / 2);
		g.rotate(primary ? -90 : 90);
		g.drawText(title, 0, 0);
		g.popState();
	}
}
