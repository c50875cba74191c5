// Stand-in for Nebula Opal's org.eclipse.nebula.widgets.opal.preferencewindow.PWTab.
package org.eclipse.nebula.widgets.opal.preferencewindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.nebula.widgets.opal.preferencewindow.widgets.PWWidget;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/** One tab of a preference window: its widgets, one a row. */
public class PWTab {
	private final Image image;
	private final String text;
	private final List<PWWidget> widgets = new ArrayList<>();

	PWTab(Image image, String text) {
		this.image = image;
		this.text = text;
	}

	public void add(PWWidget widget) {
		widgets.add(widget);
	}

	void build(TabFolder folder, Map<String, Object> values) {
		TabItem item = new TabItem(folder, SWT.NONE);
		item.setText(text);
		item.setImage(image);
		Composite c = new Composite(folder, SWT.NONE);
		c.setLayout(new GridLayout(2, false));
		for (PWWidget w : widgets)
			w.build(c, values);
		item.setControl(c);
	}
}
