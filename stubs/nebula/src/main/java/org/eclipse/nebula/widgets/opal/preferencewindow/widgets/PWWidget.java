// Stand-in for Nebula Opal's org.eclipse.nebula.widgets.opal.preferencewindow.widgets.PWWidget.
package org.eclipse.nebula.widgets.opal.preferencewindow.widgets;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/** A labelled control that shows the value under its key and puts there what the user sets. */
public abstract class PWWidget {
	protected final String label;
	protected final String key;

	protected PWWidget(String label, String key) {
		this.label = label;
		this.key = key;
	}

	/** Adds the label and the control to a two-column parent. */
	public abstract void build(Composite parent, Map<String, Object> values);

	protected void addLabel(Composite parent) {
		new Label(parent, SWT.NONE).setText(label);
	}
}
