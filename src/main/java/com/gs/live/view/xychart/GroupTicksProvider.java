/*
 * Produces X-axis ticks labelled "Grp n" at whole-number group indices within the visible range,
 * spaced so that at most ten appear. Each update call from the scale recomputes parallel lists of
 * pixel positions, labels and visibility flags, and the index getters read those lists. getValue
 * recovers the group number by parsing the label back. Positions are offset by the scale's margin,
 * and label width and height come from measuring sample text through the same scale.
 */
package com.gs.live.view.xychart;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.visualization.xygraph.linearscale.IScaleProvider;
import org.eclipse.nebula.visualization.xygraph.linearscale.ITicksProvider;
import org.eclipse.nebula.visualization.xygraph.linearscale.Range;

/**
 * Provides custom tick marks for the X-axis to represent data groups.
 * <p>
 * This provider calculates the visible range of groups and generates labels and positions
 * for the ticks.
 */
public class GroupTicksProvider implements ITicksProvider {

    private List<Integer> positions = new ArrayList<>();
    private List<String> labels = new ArrayList<>();
    private List<Boolean> visibilities = new ArrayList<>();
    
    private IScaleProvider scale;
    private boolean showMaxLabel = true;
    private boolean showMinLabel = true;

    private static final int MAX_TICKS = 10;

    public GroupTicksProvider(IScaleProvider scale) {
        this.scale = scale;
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
        // Out-of-range indices and labels that do not parse both give 0 instead of throwing.
        if (index < 0 || index >= labels.size()) {
            return 0;
        }
        try {
            // Extract group number from "Grp X"
            return Double.parseDouble(labels.get(index).replace("Grp ", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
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
        // Indices past the end of the list count as hidden rather than throwing.
        if ( index < visibilities.size() && visibilities.get(index)) {
            return true;
        }
        return false;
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
        // Because the lists are cleared first, an early return leaves them empty. Lists obtained
        // earlier from the getters are emptied here and no longer receive ticks after the
        // reassignment below.
        positions.clear();
        labels.clear();
        visibilities.clear();

        // Spans narrower than 0.01 produce no ticks, which also keeps the later division by range
        // away from zero.
        if (length <= 0 || maximum - minimum < 0.01) {
            return null;
        }

        // Generate ticks for integer group numbers
        int min = (int) Math.ceil(minimum);
        int max = (int) Math.floor(maximum);

        if (min > max) {
            return null;
        }

        positions = new ArrayList<>();
        labels = new ArrayList<>();
        visibilities = new ArrayList<>();

        double range = maximum - minimum;
        // Example: minimum 0.5 and maximum 25.3 give groups 1 to 25, a step of ceil(25/10) = 3,
        // and ticks at 1, 4, 7 up to 25. No last tick is forced, so the upper group gets a tick
        // only when the step lands on it.
        int step = Math.max(1, (int) Math.ceil((max - min + 1) / (double) MAX_TICKS));

        for (int i = min; i <= max; i += step) {
            double ratio = (i - minimum) / range;
            // Linear map with half-up rounding. With length 400, group 4 sits at (3.5 / 24.8) *
            // 400 + 0.5 = 56.95, which truncates to 56 before the margin is added.
            int pos = (int) (ratio * length + 0.5) + scale.getMargin();
            positions.add(pos);
            labels.add("Grp " + i);
            visibilities.add(true);
        }

        return null;
    }

    @Override
    public int getMaxWidth() {
        // Width is measured from a sample label with a five-digit number and padded by 4 pixels.
        return scale.getDimension("Grp 88888").width + 4;
    }

    @Override
    public int getMaxHeight() {
        return scale.getDimension("Grp 8").height + 2;
    }

    @Override
    public String getDefaultFormatPattern(double minimum, double maximum) {
        return "0";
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
        return showMaxLabel;
    }

    @Override
    public void setShowMaxLabel(boolean showMaxLabel) {
        this.showMaxLabel = showMaxLabel;
    }

    @Override
    public boolean isShowMinLabel() {
        return showMinLabel;
    }

    @Override
    public void setShowMinLabel(boolean showMinLabel) {
        this.showMinLabel = showMinLabel;
    }
}
