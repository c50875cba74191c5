// Stand-in for Nebula Opal's org.eclipse.nebula.widgets.opal.preferencewindow.PreferenceWindow.
package org.eclipse.nebula.widgets.opal.preferencewindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;

/**
 * A modal window of tabs whose widgets edit the values of a map, each under its key. The window
 * edits a copy of the map it was created with: getValues() is that copy.
 */
public class PreferenceWindow {
	private final Shell parentShell;
	private final Map<String, Object> values;
	private final List<PWTab> tabs = new ArrayList<>();
	private int selectedTab;
	private boolean ok;

	private PreferenceWindow(Shell parentShell, Map<String, Object> values) {
		this.parentShell = parentShell;
		this.values = values;
	}

	public static PreferenceWindow create(Shell parentShell, Map<String, Object> values) {
		return new PreferenceWindow(parentShell, new HashMap<>(values));
	}

	public PWTab addTab(Image image, String text) {
		PWTab tab = new PWTab(image, text);
		tabs.add(tab);
		return tab;
	}

	public void setSelectedTab(int index) {
		selectedTab = index;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	/** Shows the window until OK (true) or Cancel or close (false). */
	public boolean open() {
		Shell shell = new Shell(parentShell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		shell.setText("Preferences");
		shell.setLayout(new GridLayout(2, true));
		TabFolder folder = new TabFolder(shell, SWT.NONE);
		folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		for (PWTab tab : tabs)
			tab.build(folder, values);
		folder.setSelection(selectedTab);
		ok = false;
		button(shell, "OK", true);
		button(shell, "Cancel", false);
		shell.pack();
		shell.open();
		while (!shell.isDisposed())
			if (!shell.getDisplay().readAndDispatch())
				shell.getDisplay().sleep();
		return ok;
	}

	private void button(Shell shell, String text, boolean answer) {
		Button b = new Button(shell, SWT.PUSH);
		b.setText(text);
		b.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		b.addListener(SWT.Selection, e -> {
			ok = answer;
			shell.dispose();
		});
		if (answer)
			shell.setDefaultButton(b);
	}
}
