// Stand-in for Nebula XYGraph's org.eclipse.nebula.visualization.xygraph.dataprovider.IDataProvider.
package org.eclipse.nebula.visualization.xygraph.dataprovider;

import org.eclipse.nebula.visualization.xygraph.linearscale.Range;

/** The points a trace draws, oldest first. */
public interface IDataProvider {

	int getSize();

	ISample getSample(int index);

	/** Smallest and largest x, or null when there is none. */
	Range getXDataMinMax();

	/** Runs listener after every change of the points. */
	void addDataChangeListener(Runnable listener);
}
