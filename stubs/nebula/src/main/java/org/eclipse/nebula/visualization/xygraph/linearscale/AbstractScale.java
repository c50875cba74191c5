// Stand-in for Nebula XYGraph's org.eclipse.nebula.visualization.xygraph.linearscale.AbstractScale.
package org.eclipse.nebula.visualization.xygraph.linearscale;

import org.eclipse.draw2d.Figure;

/** A scale figure; the side of its line its tick labels are drawn on. */
public abstract class AbstractScale extends Figure {

	/** Primary: below a horizontal scale, left of a vertical one; Secondary: above, right. */
	public enum LabelSide {
		Primary, Secondary
	}

	private LabelSide tickLabelSide = LabelSide.Primary;

	public void setTickLabelSide(LabelSide side) {
		tickLabelSide = side;
		revalidate();
	}

	/** The same as setTickLabelSide, under the spelling some callers use. */
	public void setTickLableSide(LabelSide side) {
		setTickLabelSide(side);
	}

	public LabelSide getTickLabelSide() {
		return tickLabelSide;
	}
}
