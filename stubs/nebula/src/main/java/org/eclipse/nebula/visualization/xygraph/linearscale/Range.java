// Stand-in for Nebula XYGraph's org.eclipse.nebula.visualization.xygraph.linearscale.Range.
package org.eclipse.nebula.visualization.xygraph.linearscale;

/** The lower and upper value of a scale or of a set of data. */
public class Range {
	private final double lower;
	private final double upper;

	public Range(double lower, double upper) {
		this.lower = lower;
		this.upper = upper;
	}

	public double getLower() {
		return lower;
	}

	public double getUpper() {
		return upper;
	}
}
