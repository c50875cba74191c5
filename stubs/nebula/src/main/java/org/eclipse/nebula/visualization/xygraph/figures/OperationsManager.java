// Stand-in for Nebula XYGraph's operations manager (the undo history of zooms and pans).
package org.eclipse.nebula.visualization.xygraph.figures;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import org.eclipse.nebula.visualization.xygraph.linearscale.Range;

/** The axis ranges before each zoom or pan, newest first. */
public class OperationsManager {
	private final Deque<Map<Axis, Range>> undoRanges = new ArrayDeque<>();

	void push(Map<Axis, Range> rangesBefore) {
		undoRanges.push(rangesBefore);
	}

	/** Gives the axes back the ranges they had before the last zoom or pan. */
	public void undo() {
		Map<Axis, Range> ranges = undoRanges.poll();
		if (ranges != null)
			ranges.forEach(Axis::setRange);
	}
}
