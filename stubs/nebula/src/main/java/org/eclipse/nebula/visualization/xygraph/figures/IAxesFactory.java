// Stand-in for Nebula XYGraph's org.eclipse.nebula.visualization.xygraph.figures.IAxesFactory.
package org.eclipse.nebula.visualization.xygraph.figures;

/** Makes the primary axes of a graph. */
public interface IAxesFactory {

	Axis createXAxis();

	Axis createYAxis();
}
