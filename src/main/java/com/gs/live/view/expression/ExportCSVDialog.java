/*
 * Exports the expression tree under the factory's selected node to a CSV file. The user gives a
 * path, typed or chosen in a save dialog named after the selected node, and may tick the Address
 * and Size columns. okPressed checks the path, the selection and the debug session, then starts
 * LiveExportUtil.exportHierarchy with a progress callback and a completion callback. Both
 * callbacks run on the UI thread, where completion writes the CSV, refreshes the factory's tree
 * and offers to open the file. OK is disabled while the export runs and enabled again after
 * success or failure, and the dialog stays open throughout.
 */
package com.gs.live.view.expression;

import java.io.IOException;

import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Export CSV dialog: column selection + file path + progress display.
 * Uses LiveExportUtil for tree building and CSV writing.
 */
public class ExportCSVDialog extends Dialog {

	/**
	 * Supplies the selected node, the view's live service that yields the debug command control,
	 * and the tree refresh done after a successful export.
	 */
	private LiveFactory	factory;

	/**
	 * Name, Level and Value are always ticked and disabled; only the Address and Size states are
	 * read, and they are passed to writeCSV.
	 */
	private Button		nameChk;
	private Button		levelChk;
	private Button		valueChk;
	private Button		addressChk;
	private Button		sizeChk;

	private Text		pathText;
	private ProgressBar	progressBar;
	private Label		progressLabel;
	/**
	 * Set only in okPressed, so it is null until the first press.
	 */
	private Button		okBtn;

	public ExportCSVDialog(Shell parentShell, LiveFactory factory) {
		super(parentShell);
		this.factory = factory;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Export CSV");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// The base Dialog gives the container GridData, which the next line casts in order to set
		// a 420-pixel width hint.
		container.setLayout(new GridLayout(1, false));
		((GridData) container.getLayoutData()).widthHint = 420;

		createColumnsGroup(container);
		createPathRow(container);
		createProgressRow(container);

		return container;
	}

	private void createColumnsGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Columns");
		group.setLayout(new GridLayout(3, true));
		group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		nameChk = new Button(group, SWT.CHECK);
		nameChk.setText("Name");
		nameChk.setSelection(true);
		nameChk.setEnabled(false);

		levelChk = new Button(group, SWT.CHECK);
		levelChk.setText("Level");
		levelChk.setSelection(true);
		levelChk.setEnabled(false);

		valueChk = new Button(group, SWT.CHECK);
		valueChk.setText("Value");
		valueChk.setSelection(true);
		valueChk.setEnabled(false);

		addressChk = new Button(group, SWT.CHECK);
		addressChk.setText("Address");

		sizeChk = new Button(group, SWT.CHECK);
		sizeChk.setText("Size");

		// Five checkboxes in a three-column grid leave the second row one cell short, and this
		// empty label fills it.
		new Label(group, SWT.NONE);
	}

	private void createPathRow(Composite parent) {
		Composite row = new Composite(parent, SWT.NONE);
		row.setLayout(new GridLayout(3, false));
		row.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		Label lbl = new Label(row, SWT.NONE);
		lbl.setText("Export:");

		pathText = new Text(row, SWT.BORDER | SWT.SINGLE);
		pathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Button fileBtn = new Button(row, SWT.PUSH);
		fileBtn.setText("File");
		fileBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dlg = new FileDialog(getShell(), SWT.SAVE);
				dlg.setFilterExtensions(new String[] { "*.csv", "*.*" });
				// Set default file name based on selected variable
				String defaultName = "export.csv";
				ExpressionNode sel = factory.getSelectNode();
				if (sel != null && !sel.name.isEmpty()) {
					// Backslash, slash, colon, star, question mark, quote, angle brackets and pipe
					// become underscores, so a node named a/b suggests a_b.csv.
					String varName = sel.name.replaceAll("[\\\\/:*?\"<>|]", "_");
					defaultName = varName + ".csv";
				}
				dlg.setFileName(defaultName);
				String p = dlg.open();
				// A cancelled file dialog returns null, which leaves the typed path unchanged.
				if (p != null) pathText.setText(p);
			}
		});
	}

	private void createProgressRow(Composite parent) {
		progressBar = new ProgressBar(parent, SWT.SMOOTH);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		progressBar.setMinimum(0);
		// Matches the 0 to 100 percentages that the progress callback reports.
		progressBar.setMaximum(100);

		progressLabel = new Label(parent, SWT.WRAP);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.widthHint = 400;
		progressLabel.setLayoutData(gd);
	}

	@Override
	protected void okPressed() {
		// Each early return below leaves the dialog open and OK enabled, with the reason shown in
		// the progress label.
		String path = pathText.getText().trim();
		if (path.isEmpty()) {
			progressLabel.setText("Please select an export path.");
			return;
		}

		ExpressionNode sel = factory.getSelectNode();
		if (sel == null) {
			progressLabel.setText("No variable selected.");
			return;
		}

		var fCommandControl = factory.fView.getLiveService()
			.getService(IMICommandControl.class);
		if (fCommandControl == null) {
			progressLabel.setText("No active debug session.");
			return;
		}

		// Kept in the field so that the completion callback can enable it again.
		okBtn = getButton(IDialogConstants.OK_ID);
		if (okBtn != null) okBtn.setEnabled(false);
		progressBar.setSelection(0);
		progressLabel.setText("Building tree...");

		// Both callbacks go through asyncExec so widgets are touched only on the UI thread. The
		// display is taken now: once the dialog is closed it has no shell.
		Display display = getShell().getDisplay();
		// The first lambda receives percentages and the second the built root, where null means
		// the expression could not be resolved.
		LiveExportUtil.exportHierarchy(factory, fCommandControl, -1, pct ->
			display.asyncExec(() -> {
				if (!progressBar.isDisposed()) {
					progressBar.setSelection(pct);
					progressLabel.setText("Reading memory... " + pct + "%");
				}
			}),
			root -> display.asyncExec(() -> {
				// A dialog closed (cancelled) while the export ran takes no result.
				if (progressBar.isDisposed())
					return;
				// On failure the bar is reset and OK is enabled again so that the user can retry.
				if (root == null) {
					progressBar.setSelection(0);
					progressLabel.setText("Export failed: unable to resolve expression.");
					if (okBtn != null) okBtn.setEnabled(true);
					MessageDialog.openError(getShell(), "Export CSV",
						"Unable to resolve expression.");
					return;
				}
				progressBar.setSelection(100);
				progressLabel.setText("Writing file...");
				try {
					// The Address and Size boxes are read when the export finishes, not when OK
					// was pressed, so toggling them during the export changes the file.
					LiveExportUtil.writeCSV(root, path, addressChk.getSelection(), sizeChk.getSelection());
					// The freshly built root also replaces the factory's displayed tree.
					factory.refreshTree(root, true);
					progressLabel.setText("Export completed.");
					okBtn.setEnabled(true);
					// Button index 1, OK, is the default, so open returns 0 only when "Open CSV
					// File" is chosen, and the file is then launched with the system's program for
					// it.
					MessageDialog success = new MessageDialog(getShell(), "Export CSV", null, "Export completed successfully.", MessageDialog.INFORMATION,
							new String[] { "Open CSV File", "OK" }, 1);
					if (success.open() == 0) {
						Program.launch(path);
					}
				} catch (IOException e) {
					// A write error resets the bar, enables OK again and shows the exception
					// message in both the label and an error box.
					progressBar.setSelection(0);
					progressLabel.setText("Write failed: " + e.getMessage());
					okBtn.setEnabled(true);
					MessageDialog.openError(getShell(), "Export CSV",
						"Write failed: " + e.getMessage());
				}
			}));
	}
}
