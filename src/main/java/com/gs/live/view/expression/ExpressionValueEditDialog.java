/*
 * A resizable JFace dialog that shows a node's full expression and current value, with a text
 * field prefilled with that value. On OK the typed text is captured for getValue; on cancel
 * getValue stays null. The node's fields are read only when the dialog area is built and are never
 * written.
 */
package com.gs.live.view.expression;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ExpressionValueEditDialog extends Dialog {
	private final ExpressionNode node;
	private Text valueText;
	private String newValue;

	public ExpressionValueEditDialog(Shell parent, ExpressionNode node) {
		super(parent);
		this.node = node;
		// Adds resizing on top of the default dialog style.
		setShellStyle(SWT.RESIZE | getShellStyle());
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Edit Value");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		container.setLayout(layout);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		container.setLayoutData(gd);

		Label exprLabel = new Label(container, SWT.NONE);
		exprLabel.setText("Expression:");
		Label exprValue = new Label(container, SWT.NONE);
		exprValue.setText(node.fullExpression == null ? "" : node.fullExpression);
		exprValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label curLabel = new Label(container, SWT.NONE);
		curLabel.setText("Current Value:");
		Label curValue = new Label(container, SWT.NONE);
		curValue.setText(node.value == null ? "" : node.value);
		curValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label newLabel = new Label(container, SWT.NONE);
		newLabel.setText("New Value:");
		valueText = new Text(container, SWT.BORDER);
		valueText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		valueText.setText(node.value == null ? "" : node.value);
		// Selecting all means the first keystroke replaces the old value.
		valueText.selectAll();
		applyDialogFont(container);
		return container;
	}

	@Override
	protected void okPressed() {
		// The text must be read before super.okPressed() closes the dialog and disposes the
		// widget.
		newValue = valueText.getText();
		super.okPressed();
	}

	/**
	 * Returns null unless OK was pressed.
	 */
	public String getValue() {
		return newValue;
	}
}
