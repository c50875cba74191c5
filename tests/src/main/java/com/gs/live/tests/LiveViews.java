package com.gs.live.tests;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.gs.live.view.expression.LiveExpressionView;

/** Drives a live view's dialogs as a user does. */
public class LiveViews {

	/** Opens Add... (blocks in its own event loop), types the lines, picks a format by index, OK. */
	public static void add(LiveExpressionView view, String lines, int formatIndex) {
		Display display = Display.getCurrent();
		display.timerExec(500, () -> {
			Shell shell = display.getActiveShell();
			find(shell, Text.class).setText(lines);
			find(shell, Combo.class).select(formatIndex);
			shell.getDefaultButton().notifyListeners(SWT.Selection, null);
		});
		view.factory.addAction("");
	}

	public static <T extends Control> T find(Composite parent, Class<T> type) {
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c))
				return type.cast(c);
			if (c instanceof Composite) {
				T found = find((Composite) c, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
