package com.gs.live.view.expression;

import java.util.ArrayList;

import org.eclipse.embedcdt.debug.gdbjtag.core.live.ILiveService;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Add dialog: expressions one a line and one format for all of them. On OK expList holds the whole
 * text as its only entry and format the chosen format word.
 */
public class ExpressionDialog extends Dialog {
	// Labels and words of the view's Format menu, in the same order.
	private static final String[] FORMAT_LABELS = { "Default", "Hex", "Binary", "Decimal", "Octal", "ZeroHex" };
	private static final String[] FORMAT_WORDS = { "natural", "hexadecimal", "binary", "decimal", "octal", "zero" };

	private final ArrayList<String> expList;
	private final ArrayList<String> format;
	private Text exprText;
	private Combo formatCombo;

	public ExpressionDialog(Shell parent, ArrayList<String> expList, ArrayList<String> format, ILiveService liveService) {
		super(parent);
		this.expList = expList;
		this.format = format;
		setShellStyle(SWT.RESIZE | getShellStyle());
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Add Expression");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(2, false));

		Label exprLabel = new Label(container, SWT.NONE);
		exprLabel.setText("Expressions (one a line):");
		exprLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		exprText = new Text(container, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd.widthHint = 360;
		gd.heightHint = 160;
		exprText.setLayoutData(gd);
		// A double-clicked row comes in as the one expression to start from.
		if (!expList.isEmpty()) {
			exprText.setText(expList.get(0));
			exprText.selectAll();
		}

		Label formatLabel = new Label(container, SWT.NONE);
		formatLabel.setText("Format:");
		formatCombo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
		formatCombo.setItems(FORMAT_LABELS);
		formatCombo.select(0);
		applyDialogFont(container);
		return container;
	}

	@Override
	protected void okPressed() {
		// Read before super.okPressed(), which disposes the widgets.
		expList.clear();
		expList.add(exprText.getText());
		format.clear();
		format.add(FORMAT_WORDS[formatCombo.getSelectionIndex()]);
		super.okPressed();
	}
}
