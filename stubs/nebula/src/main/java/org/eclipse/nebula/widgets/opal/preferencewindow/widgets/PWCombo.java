// Stand-in for Nebula Opal's org.eclipse.nebula.widgets.opal.preferencewindow.widgets.PWCombo.
package org.eclipse.nebula.widgets.opal.preferencewindow.widgets;

import java.util.Arrays;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/** One of the given strings. */
public class PWCombo extends PWWidget {
	private final String[] items;

	public PWCombo(String label, String key, String... items) {
		super(label, key);
		this.items = items;
	}

	@Override
	public void build(Composite parent, Map<String, Object> values) {
		addLabel(parent);
		Combo c = new Combo(parent, SWT.READ_ONLY);
		c.setItems(items);
		c.select(Arrays.asList(items).indexOf(values.get(key)));
		c.addListener(SWT.Selection, e -> values.put(key, items[c.getSelectionIndex()]));
	}
}
