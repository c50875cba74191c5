// Stand-in for Nebula XYGraph's org.eclipse.nebula.visualization.xygraph.dataprovider.ISample.
package org.eclipse.nebula.visualization.xygraph.dataprovider;

/** One point of a trace. */
public interface ISample {

	double getXValue();

	double getYValue();
}
