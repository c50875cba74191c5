/*
 * Builds axis ticks at whole-number values between the axis minimum and maximum. Each tick is
 * labelled with its value modulo a group size, so the numbering restarts at every group. The scale
 * calls update with the visible range and pixel length, and update rebuilds three parallel lists
 * of pixel positions, label strings and visibility flags. The index getters read those lists, so
 * they reflect only the latest update.
 */
package com.gs.live.view.xychart;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.visualization.xygraph.linearscale.IScaleProvider;
import org.eclipse.nebula.visualization.xygraph.linearscale.ITicksProvider;
import org.eclipse.nebula.visualization.xygraph.linearscale.Range;

public class ArrayLabelTicksProvider implements ITicksProvider {
    private IScaleProvider scale;
    private final int groupSize;
    private final int maxTicks;

    private List<Integer> positions = new ArrayList<>();
    private List<String> labels = new ArrayList<>();
    private List<Boolean> visibilities = new ArrayList<>();

    /**
     * maxTicks is raised to at least 2 so the tick list can hold both the first value and the
     * forced upper bound. groupSize must be nonzero, because every label is a remainder by it.
     */
    public ArrayLabelTicksProvider(IScaleProvider scale, int groupSize, int maxTicks) {
        this.scale = scale;
        this.groupSize = groupSize;
        this.maxTicks = Math.max(2, maxTicks);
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
        // Unlike getPosition, an index past the end yields 0 here instead of throwing.
        return positions.size() > index ? positions.get(index) : 0;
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
        return 0;
    }

    @Override
    public int getMinorCount() {
        return 0;
    }

    @Override
    public Range update(double minimum, double maximum, int length) {
        // Fresh lists are built on each call, so lists handed out by earlier getter calls keep the
        // previous ticks. An early return leaves all three new lists empty.
        this.positions = new ArrayList<>();
        this.labels = new ArrayList<>();
        this.visibilities = new ArrayList<>();

        if (length <= 0 || maximum <= minimum) {
            return null;
        }

        int min = (int) Math.ceil(minimum);
        int max = (int) Math.floor(maximum);
        if (min > max) {
            return null;
        }

        // The step spreads the count of whole values over maxTicks. Example: minimum 0, maximum
        // 250 and maxTicks 10 give a step of ceil(251/10) = 26, so the values run 0, 26 up to 234.
        // The list is then full, so 234 is replaced by 250.
        int step = Math.max(1, (int) Math.ceil((double) (max - min + 1) / maxTicks));
        List<Integer> tickValues = new ArrayList<>();
        for (int value = min; value <= max; value += step) {
            tickValues.add(value);
        }
        // Make sure the last tick lands on the upper bound
        if (!tickValues.isEmpty() && tickValues.get(tickValues.size() - 1) != max) {
            if (tickValues.size() < maxTicks) {
                tickValues.add(max);
            } else {
                tickValues.set(tickValues.size() - 1, max);
            }
        }

        double range = maximum - minimum;
        for (int value : tickValues) {
            // Maps the value linearly onto the pixel length, rounding half up, and shifts it by
            // the scale margin. With length 500, value 26 lands at 52 plus the margin, and with
            // groupSize 100, value 104 is labelled 4.
            positions.add((int) (((value - minimum) / range) * length + 0.5) + scale.getMargin());
            labels.add(String.valueOf(value % groupSize));
            visibilities.add(true);
        }
        return null;
    }

    @Override
    public int getMaxWidth() {
        // Measures both groupSize - 1 and groupSize as text and pads the wider one by 4 pixels.
        int maxLen = scale.getDimension(String.valueOf(groupSize - 1)).width;
        int maxLen2 = scale.getDimension(String.valueOf(groupSize)).width;
        return Math.max(maxLen, maxLen2) + 4;
    }

    @Override
    public int getMaxHeight() {
        return scale.getDimension(String.valueOf(groupSize - 1)).height + 2;
    }

    @Override
    public String getDefaultFormatPattern(double minimum, double maximum) {
        return "000000";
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
