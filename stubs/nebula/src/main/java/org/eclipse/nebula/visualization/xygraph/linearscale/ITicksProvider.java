// Stand-in for Nebula XYGraph's org.eclipse.nebula.visualization.xygraph.linearscale.ITicksProvider.
package org.eclipse.nebula.visualization.xygraph.linearscale;

import java.util.List;

/**
 * Places and names the ticks of a scale. Positions are pixels along the scale from its edge at the
 * lower value, the scale margin included.
 */
public interface ITicksProvider {

	List<Integer> getPositions();

	int getPosition(int index);

	double getValue(int index);

	String getLabel(int index);

	int getLabelPosition(int index);

	boolean isVisible(int index);

	List<Boolean> getVisibilities();

	List<String> getLabels();

	int getMajorCount();

	int getMinorPosition(int index);

	int getMinorCount();

	/** Computes the ticks of minimum..maximum spread over length pixels. */
	Range update(double minimum, double maximum, int length);

	int getMaxWidth();

	int getMaxHeight();

	String getDefaultFormatPattern(double minimum, double maximum);

	int getHeadMargin();

	int getTailMargin();

	boolean isShowMaxLabel();

	void setShowMaxLabel(boolean showMaxLabel);

	boolean isShowMinLabel();

	void setShowMinLabel(boolean showMinLabel);
}
