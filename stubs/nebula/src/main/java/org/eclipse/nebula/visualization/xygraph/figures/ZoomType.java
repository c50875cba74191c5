// Stand-in for Nebula XYGraph's org.eclipse.nebula.visualization.xygraph.figures.ZoomType.
package org.eclipse.nebula.visualization.xygraph.figures;

/** What a mouse drag on the plot does. */
public enum ZoomType {
	/** Shift every axis by the drag. */
	PANNING,
	/** Zoom the X axes to the dragged span. */
	HORIZONTAL_ZOOM,
	/** Zoom the Y axes to the dragged span. */
	VERTICAL_ZOOM,
	/** Zoom both to the dragged rectangle. */
	RUBBERBAND_ZOOM,
	/** Nothing. */
	NONE
}
