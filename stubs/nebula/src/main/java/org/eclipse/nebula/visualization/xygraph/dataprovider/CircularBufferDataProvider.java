// Stand-in for Nebula XYGraph's org.eclipse.nebula.visualization.xygraph.dataprovider.CircularBufferDataProvider.
package org.eclipse.nebula.visualization.xygraph.dataprovider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.visualization.xygraph.linearscale.Range;

/**
 * The last bufferSize y values appended; each is drawn at its index in the buffer (the callers all
 * ask for chronological x), so once the buffer is full the oldest point drops off at x 0.
 */
public class CircularBufferDataProvider implements IDataProvider {

	/** Y: every new y value is a new point (the one mode the callers use). */
	public enum UpdateMode {
		Y
	}

	private double[] buffer = new double[100];
	private int head;
	private int size;
	private final List<Runnable> listeners = new ArrayList<>();

	public CircularBufferDataProvider(boolean chronological) {
	}

	public void setUpdateMode(UpdateMode mode) {
	}

	/** Keeps the newest points that fit. */
	public void setBufferSize(int bufferSize) {
		double[] b = new double[bufferSize];
		int keep = Math.min(size, bufferSize);
		for (int i = 0; i < keep; i++)
			b[i] = y(size - keep + i);
		buffer = b;
		head = 0;
		size = keep;
		changed();
	}

	public void setCurrentYData(double y) {
		append(y);
		changed();
	}

	/** Appends every value, in order. */
	public void setCurrentYDataArray(double[] ys) {
		for (double y : ys)
			append(y);
		changed();
	}

	public void clearTrace() {
		head = 0;
		size = 0;
		changed();
	}

	private void append(double y) {
		buffer[(head + size) % buffer.length] = y;
		if (size < buffer.length)
			size++;
		else
			head = (head + 1) % buffer.length;
	}

	private double y(int index) {
		return buffer[(head + index) % buffer.length];
	}

	private void changed() {
		for (Runnable l : listeners)
			l.run();
	}

	@Override
	public int getSize() {
		return size;
	}

	@Override
	public ISample getSample(int index) {
		double y = y(index);
		return new ISample() {
			@Override
			public double getXValue() {
				return index;
			}

			@Override
			public double getYValue() {
				return y;
			}
		};
	}

	@Override
	public Range getXDataMinMax() {
		return size == 0 ? null : new Range(0, size - 1);
	}

	@Override
	public void addDataChangeListener(Runnable listener) {
		listeners.add(listener);
	}
}
