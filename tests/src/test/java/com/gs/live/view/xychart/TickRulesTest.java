/*
 * Checks element and group tick labels and the Y axis number format against one horizontal Axis,
 * whose margin m offsets each expected pixel position.
 */
package com.gs.live.view.xychart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.visualization.xygraph.figures.Axis;
import org.junit.Test;

/** The rules of the array chart's element and group tick labels and of the Y axis' number format. */
public class TickRulesTest {
	private final Axis scale = new Axis("x", false);
	private final int m = scale.getMargin();

	@Test
	public void elementTicksRestartInEachGroupAndEndOnTheUpperBound() {
		ArrayLabelTicksProvider ticks = new ArrayLabelTicksProvider(scale, 100, 10);
		ticks.update(0, 299, 600);
		// Ticks step by 30 over 0..299 and show the value modulo 100, so 120 reads 20; the last
		// tick is the bound 299, read 99.
		assertEquals(List.of("0", "30", "60", "90", "20", "50", "80", "10", "40", "99"), ticks.getLabels());
		assertEquals(m, ticks.getPosition(0));
		// Tick 5 is value 150, and 150 × 600 / 299 rounds to 301 pixels.
		assertEquals(m + 301, ticks.getPosition(5));
		assertEquals(m + 600, ticks.getPosition(9));
		ticks.update(0.2, 0.8, 600);
		assertEquals(0, ticks.getMajorCount());
	}

	@Test
	public void groupTicksNameTheWholeGroupsOfTheRange() {
		GroupTicksProvider ticks = new GroupTicksProvider(scale);
		ticks.update(1.5, 4.5, 300);
		assertEquals(List.of("Grp 2", "Grp 3", "Grp 4"), ticks.getLabels());
		// Ticks sit on whole values 2, 3, 4 at 100 pixels per unit from 1.5, giving 50, 150, 250.
		assertEquals(List.of(m + 50, m + 150, m + 250), ticks.getPositions());
		assertEquals(3, ticks.getValue(1), 0);
		assertFalse(ticks.isVisible(3));
		ticks.update(1, 25, 500);
		// Over 1..25 the ticks step by three groups from 1, so tick 7 is group 22.
		assertEquals("Grp 22", ticks.getLabel(7));
		ticks.update(1, 1.005, 300);
		assertEquals(0, ticks.getMajorCount());
	}

	@Test
	public void yLabelsArePlainBetweenOrdersMinus5And5AndScientificOutside() {
		ReadableYAxis axis = new ReadableYAxis("y");
		List<String> labels = new ArrayList<>();
		for (double v : new double[] { 0, 13060, 999999, 1000000, 13060000, 0.00001, 0.000009, 0.0000123, -2500000, Double.NaN })
			labels.add(axis.format(v, false));
		// Order 6 and above, or below -5, turns scientific; 0.0000123 keeps six decimals.
		assertEquals(List.of("0", "13060", "999999", "1E6", "1.306E7", "0.00001", "9E-6", "0.000012", "-2.5E6", "NaN"), labels);
	}
}
