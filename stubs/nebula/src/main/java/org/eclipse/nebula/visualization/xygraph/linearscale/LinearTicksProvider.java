// Part of the stand-in for Nebula XYGraph's linear scale: the ticks a scale has until callers set others.
package org.eclipse.nebula.visualization.xygraph.linearscale;

import java.util.ArrayList;
import java.util.List;

/** Ticks at round values (1, 2 or 5 times a power of ten) apart, labelled by the scale's format. */
class LinearTicksProvider implements ITicksProvider {
	private final LinearScale scale;
	private List<Integer> positions = new ArrayList<>();
	private List<Double> values = new ArrayList<>();
	private List<String> labels = new ArrayList<>();
	private List<Boolean> visibilities = new ArrayList<>();
	private List<Integer> minorPositions = new ArrayList<>();

	LinearTicksProvider(LinearScale scale) {
		this.scale = scale;
	}

	@Override
	public Range update(double minimum, double maximum, int length) {
		positions = new ArrayList<>();
		values = new ArrayList<>();
		labels = new ArrayList<>();
		visibilities = new ArrayList<>();
		minorPositions = new ArrayList<>();
		double span = maximum - minimum;
		if (length <= 0 || !(span > 0) || Double.isInfinite(span))
			return null;
		// Room one label needs along the scale decides how many ticks fit.
		int room = scale.isHorizontal()
				? Math.max(scale.getDimension(scale.format(minimum, true)).width,
						scale.getDimension(scale.format(maximum, true)).width) + 20
				: scale.getDimension("0").height * 3;
		double raw = span / Math.max(1, length / room);
		double power = Math.pow(10, Math.floor(Math.log10(raw)));
		double f = raw / power;
		double step = (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10) * power;
		for (long i = (long) Math.ceil(minimum / step); i * step <= maximum + step * 1e-9; i++) {
			values.add(i * step);
			positions.add(position(i * step, minimum, span, length));
			labels.add(scale.format(i * step, false));
			visibilities.add(true);
		}
		double minor = step / 5;
		for (long i = (long) Math.ceil(minimum / minor); i * minor <= maximum; i++)
			if (i % 5 != 0)
				minorPositions.add(position(i * minor, minimum, span, length));
		return null;
	}

	private int position(double value, double minimum, double span, int length) {
		return scale.getMargin() + (int) Math.round((value - minimum) / span * length);
	}

	@Override
	public List<Integer> getPositions() {
		return positions;
	}

	@Override
	public int getPosition(int index) {
		return positions.get(index);
	}

	@Override
	public double getValue(int index) {
		return values.get(index);
	}

	@Override
	public String getLabel(int index) {
		return labels.get(index);
	}

	@Override
	public int getLabelPosition(int index) {
		return positions.get(index);
	}

	@Override
	public boolean isVisible(int index) {
		return visibilities.get(index);
	}

	@Override
	public List<Boolean> getVisibilities() {
		return visibilities;
	}

	@Override
	public List<String> getLabels() {
		return labels;
	}

	@Override
	public int getMajorCount() {
		return positions.size();
	}

	@Override
	public int getMinorPosition(int index) {
		return minorPositions.get(index);
	}

	@Override
	public int getMinorCount() {
		return minorPositions.size();
	}

	@Override
	public int getMaxWidth() {
		int w = 0;
		for (String l : labels)
			w = Math.max(w, scale.getDimension(l).width);
		return w;
	}

	@Override
	public int getMaxHeight() {
		return scale.getDimension("0").height;
	}

	/** Enough fraction digits to tell apart values a hundredth of the span apart. */
	@Override
	public String getDefaultFormatPattern(double minimum, double maximum) {
		double span = Math.abs(maximum - minimum);
		int digits = span > 0 ? Math.max(0, Math.min(9, 3 - (int) Math.ceil(Math.log10(span)))) : 2;
		return digits == 0 ? "0" : "0." + "#".repeat(digits);
	}

	@Override
	public int getHeadMargin() {
		return 0;
	}

	@Override
	public int getTailMargin() {
		return 0;
	}

	@Override
	public boolean isShowMaxLabel() {
		return true;
	}

	/**
	 * The flag is ignored here, and isShowMaxLabel and isShowMinLabel always give true, unlike
	 * Nebula's own ticks providers, which keep the value set.
	 */
	@Override
	public void setShowMaxLabel(boolean showMaxLabel) {
	}

	@Override
	public boolean isShowMinLabel() {
		return true;
	}

	@Override
	public void setShowMinLabel(boolean showMinLabel) {
	}
}
