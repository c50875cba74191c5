// Stand-in for Nebula Opal's org.eclipse.nebula.widgets.opal.preferencewindow.widgets.PWSpinner.
package org.eclipse.nebula.widgets.opal.preferencewindow.widgets;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Spinner;

/** An Integer from min to max. */
public class PWSpinner extends PWWidget {
	private final int min;
	private final int max;

	public PWSpinner(String label, String key, int min, int max) {
		super(label, key);
		this.min = min;
		this.max = max;
	}

	@Override
	public void build(Composite parent, Map<String, Object> values) {
		addLabel(parent);
		Spinner s = new Spinner(parent, SWT.BORDER);
		s.setValues(values.get(key) instanceof Integer ? (Integer) values.get(key) : min, min, max, 0, 1, 10);
		s.addListener(SWT.Modify, e -> values.put(key, s.getSelection()));
	}
}
