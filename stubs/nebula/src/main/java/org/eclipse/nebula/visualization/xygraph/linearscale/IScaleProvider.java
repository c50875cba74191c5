// Stand-in for Nebula XYGraph's org.eclipse.nebula.visualization.xygraph.linearscale.IScaleProvider.
package org.eclipse.nebula.visualization.xygraph.linearscale;

import org.eclipse.draw2d.geometry.Dimension;

/** What a ticks provider asks of its scale. */
public interface IScaleProvider {

	/** Pixels between the scale's edge and the pixel of its lower (and of its upper) value. */
	int getMargin();

	/** Size of a text drawn in the scale's font. */
	Dimension getDimension(String text);
}
