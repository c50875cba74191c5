// Stand-in for Nebula Opal's org.eclipse.nebula.widgets.opal.preferencewindow.widgets.PWCheckbox.
package org.eclipse.nebula.widgets.opal.preferencewindow.widgets;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/** A Boolean, as a check box across both columns. */
public class PWCheckbox extends PWWidget {

	public PWCheckbox(String label, String key) {
		super(label, key);
	}

	@Override
	public void build(Composite parent, Map<String, Object> values) {
		Button b = new Button(parent, SWT.CHECK);
		b.setText(label);
		b.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		b.setSelection(Boolean.TRUE.equals(values.get(key)));
		b.addListener(SWT.Selection, e -> values.put(key, b.getSelection()));
	}
}
