package com.gs.live.view.xychart;

import java.text.DecimalFormat;

import org.eclipse.nebula.visualization.xygraph.figures.Axis;

/**
 * A Y-axis that uses plain decimal notation without grouping (e.g., 13060000) for
 * common magnitudes and scientific notation for extremely large or small values.
 */
public class ReadableYAxis extends Axis {

    // Order bounds (inclusive lower, exclusive upper for plain format)
    private static final int SCI_ORDER_LOWER = -5;  // Allow plain for >= -5 (e.g., values >= 10^-5)
    private static final int SCI_ORDER_UPPER = 6;   // Use scientific when >= 10^6

    // Patterns used for formatting plain decimals or scientific notation
    private static final String PLAIN_PATTERN = "0.######";
    private static final String SCI_PATTERN = "0.######E0";

    private static final DecimalFormat PLAIN_FORMAT = new DecimalFormat(PLAIN_PATTERN);
    private static final DecimalFormat SCI_FORMAT = new DecimalFormat(SCI_PATTERN);

    public ReadableYAxis(String title) {
        super(title, true);
    }

    @Override
    public String format(Object obj, boolean minOrMaxDate) {
        // Date axes keep the base class formatting.
        if (isDateEnabled()) {
            return super.format(obj, minOrMaxDate);
        }
        if (!(obj instanceof Number)) {
            return String.valueOf(obj);
        }
        double value = ((Number) obj).doubleValue();
        // NaN and infinities are printed as Double's own text.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return String.valueOf(value);
        }

        // Use scientific notation only for extreme magnitudes
        if (value == 0.0) {
            return PLAIN_FORMAT.format(value);
        }

        // 0.00001 has order -5 and prints plain. 0.000009 has order -6 and prints in scientific
        // form. 999999 has order 5 and prints plain. 1000000 has order 6 and prints "1E6". Plain
        // output keeps six fraction digits, so 0.0000123 shows "0.000012".
        int order = (int) Math.floor(Math.log10(Math.abs(value)));
        if (order < SCI_ORDER_LOWER || order >= SCI_ORDER_UPPER) {
            return SCI_FORMAT.format(value);
        }

        // For normally sized values, use fixed decimal format without commas (e.g., 13060000)
        return PLAIN_FORMAT.format(value);
    }
}
