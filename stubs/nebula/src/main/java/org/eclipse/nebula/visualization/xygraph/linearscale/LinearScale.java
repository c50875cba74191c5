// Stand-in for Nebula XYGraph's org.eclipse.nebula.visualization.xygraph.linearscale.LinearScale.
package org.eclipse.nebula.visualization.xygraph.linearscale;

import java.text.DecimalFormat;

import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;

/**
 * A linear scale drawn as a line with ticks and tick labels. Its figure reaches getMargin() pixels
 * past both ends of the range, so that the end labels fit; value pixels run left to right, or bottom
 * to top.
 */
public class LinearScale extends AbstractScale implements IScaleProvider {

	public enum Orientation {
		HORIZONTAL, VERTICAL
	}

	protected static final int TICK = 6;
	private Orientation orientation = Orientation.HORIZONTAL;
	private Range range = new Range(0, 100);
	private String formatPattern = "0.##";
	private boolean autoFormat = true;
	private boolean minorTicksVisible = true;
	private final LinearScaleTickLabels tickLabels = new LinearScaleTickLabels(this);

	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
		revalidate();
	}

	public boolean isHorizontal() {
		return orientation == Orientation.HORIZONTAL;
	}

	public Range getRange() {
		return range;
	}

	public void setRange(Range range) {
		this.range = range;
		revalidate();
	}

	public void setRange(double lower, double upper) {
		setRange(new Range(lower, upper));
	}

	/** Only a linear scale is drawn; callers only ever switch the log scale off. */
	public void setLogScale(boolean logScale) {
	}

	public void setMinorTicksVisible(boolean visible) {
		minorTicksVisible = visible;
		repaint();
	}

	public void setFormatPattern(String formatPattern) {
		this.formatPattern = formatPattern;
		revalidate();
	}

	/** On: labels use the ticks provider's default pattern for the range; off: the set pattern. */
	public void setAutoFormat(boolean autoFormat) {
		this.autoFormat = autoFormat;
		revalidate();
	}

	/** This stand-in draws no date scales. */
	public boolean isDateEnabled() {
		return false;
	}

	/** The tick label of a value. */
	public String format(Object obj, boolean minOrMaxDate) {
		ITicksProvider ticks = tickLabels.getTicksProvider();
		return new DecimalFormat(autoFormat ? ticks.getDefaultFormatPattern(range.getLower(), range.getUpper())
				: formatPattern).format(obj);
	}

	public LinearScaleTickLabels getScaleTickLabels() {
		return tickLabels;
	}

	@Override
	public int getMargin() {
		return isHorizontal() ? 30 : 10;
	}

	@Override
	public Dimension getDimension(String text) {
		Font font = getFont();
		return FigureUtilities.getTextExtents(text, font != null ? font : Display.getDefault().getSystemFont());
	}

	/** Pixels between the lower and the upper value. */
	public int getLength() {
		return (isHorizontal() ? getBounds().width : getBounds().height) - 2 * getMargin();
	}

	/** Recomputes the ticks for the range spread over length pixels. */
	public void updateTicks(int length) {
		tickLabels.getTicksProvider().update(range.getLower(), range.getUpper(), length);
	}

	/** Width (vertical scale) or height (horizontal) the scale needs across its line. */
	public int getThickness() {
		ITicksProvider ticks = tickLabels.getTicksProvider();
		return TICK + 4 + (isHorizontal() ? ticks.getMaxHeight() : ticks.getMaxWidth());
	}

	/** The x (horizontal) or y (vertical) pixel of a position along the scale. */
	public int positionToPixel(int position) {
		Rectangle b = getBounds();
		return isHorizontal() ? b.x + position : b.bottom() - position;
	}

	/** The pixel of a value, on the line across the plot. */
	public int getValuePosition(double value) {
		double span = range.getUpper() - range.getLower();
		double p = span == 0 ? 0 : (value - range.getLower()) / span * getLength();
		return positionToPixel(getMargin() + (int) Math.round(Math.max(-1e6, Math.min(1e6, p))));
	}

	/** The value at a pixel. */
	public double getPositionValue(int pixel) {
		Rectangle b = getBounds();
		int position = isHorizontal() ? pixel - b.x : b.bottom() - pixel;
		return range.getLower() + (position - getMargin()) * (range.getUpper() - range.getLower()) / getLength();
	}

	@Override
	protected void paintFigure(Graphics g) {
		Rectangle b = getBounds();
		ITicksProvider ticks = tickLabels.getTicksProvider();
		boolean primary = getTickLabelSide() == LabelSide.Primary;
		// The line runs along the plot's edge; ticks and labels point away from the plot.
		int line = isHorizontal() ? (primary ? b.y : b.bottom() - 1) : (primary ? b.right() - 1 : b.x);
		int out = primary != isHorizontal() ? -1 : 1;
		g.setForegroundColor(getForegroundColor());
		g.setBackgroundColor(getForegroundColor());
		int lo = positionToPixel(getMargin()), hi = positionToPixel(getMargin() + getLength());
		drawAcross(g, lo, hi, line, line);
		if (minorTicksVisible)
			for (int i = 0; i < ticks.getMinorCount(); i++) {
				int p = positionToPixel(ticks.getMinorPosition(i));
				drawAcross(g, p, p, line, line + out * TICK / 2);
			}
		for (int i = 0; i < ticks.getMajorCount(); i++) {
			int p = positionToPixel(ticks.getPosition(i));
			drawAcross(g, p, p, line, line + out * TICK);
			if (!ticks.isVisible(i))
				continue;
			String label = ticks.getLabel(i);
			Dimension d = getDimension(label);
			int at = positionToPixel(ticks.getLabelPosition(i));
			int away = line + out * (TICK + 2) - (out < 0 ? (isHorizontal() ? d.height : d.width) : 0);
			if (isHorizontal())
				g.drawText(label, at - d.width / 2, away);
			else
				g.drawText(label, away, at - d.height / 2);
		}
	}

	/** A line from along1 to along2 on the scale's axis, from across1 to across2 across it. */
	private void drawAcross(Graphics g, int along1, int along2, int across1, int across2) {
		if (isHorizontal())
			g.drawLine(along1, across1, along2, across2);
		else
			g.drawLine(across1, along1, across2, along2);
	}
}
