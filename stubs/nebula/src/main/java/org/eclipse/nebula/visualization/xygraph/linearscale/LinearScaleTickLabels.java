// Stand-in for Nebula XYGraph's org.eclipse.nebula.visualization.xygraph.linearscale.LinearScaleTickLabels.
package org.eclipse.nebula.visualization.xygraph.linearscale;

/** The tick labels of a scale: which ticks provider places and names them (public: callers set it). */
public class LinearScaleTickLabels {
	private final LinearScale scale;
	private ITicksProvider ticksProvider;

	LinearScaleTickLabels(LinearScale scale) {
		this.scale = scale;
		ticksProvider = new LinearTicksProvider(scale);
	}

	public ITicksProvider getTicksProvider() {
		return ticksProvider;
	}

	public void setTicksProvider(ITicksProvider ticksProvider) {
		this.ticksProvider = ticksProvider;
		scale.revalidate();
	}
}
