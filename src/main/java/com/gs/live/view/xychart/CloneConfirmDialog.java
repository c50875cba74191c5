/*
 * Asks the user which of two live views should receive a cloned chart, with the suggested one
 * preselected. The constructor stores the suggested view id, and createDialogArea turns it into a
 * checked radio button. okPressed replaces the stored id with the id of the checked button. As a
 * result, getSelectedLiveViewId, read after the dialog closes, holds the user's choice on OK and
 * the original suggestion on cancel.
 */
package com.gs.live.view.xychart;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class CloneConfirmDialog extends Dialog {
    private Button liveView1Radio;
    private Button liveView2Radio;
    private String selectedLiveViewId;

    public CloneConfirmDialog(Shell parentShell, String defaultLiveViewId) {
        super(parentShell);
        this.selectedLiveViewId = defaultLiveViewId;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Clone Chart");
        newShell.setSize(300, 160);

        // 居中显示
        Shell parent = getParentShell();
        if (parent != null) {
            Rectangle b = parent.getBounds();
            Point s = newShell.getSize();
            // Centers the fixed 300 by 160 shell over the parent. For a parent at x 100 with width
            // 800, the dialog starts at x 350.
            newShell.setLocation(b.x + (b.width - s.x) / 2, b.y + (b.height - s.y) / 2);
        }
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new GridLayout(1, false));

        Group group = new Group(container, SWT.NONE);
        group.setText("Target Live View");
        group.setLayout(new GridLayout(1, false));
        group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        liveView1Radio = new Button(group, SWT.RADIO);
        liveView1Radio.setText("Live View 1");

        liveView2Radio = new Button(group, SWT.RADIO);
        liveView2Radio.setText("Live View 2");

        // 默认选择建议的 View
        if ("com.gs.live.expression1".equals(selectedLiveViewId)) {
            liveView1Radio.setSelection(true);
        } else {
            liveView2Radio.setSelection(true);
        }

        return container;
    }

    @Override
    protected void okPressed() {
        // The radio is read here, before super.okPressed closes the dialog and disposes its
        // widgets.
        selectedLiveViewId = liveView1Radio.getSelection() ? 
            "com.gs.live.expression1" : "com.gs.live.expression2";
        super.okPressed();
    }

    public String getSelectedLiveViewId() {
        return selectedLiveViewId;
    }
}
