// Stand-in for CDT UI's C/C++ perspective (org.eclipse.cdt.ui.CPerspective): the editor area with
// the Project Explorer on its left and the Console below it.
package org.eclipse.cdt.ui;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class CPerspectiveFactory implements IPerspectiveFactory {
	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.addView(IPageLayout.ID_PROJECT_EXPLORER, IPageLayout.LEFT, 0.25f, layout.getEditorArea());
		layout.addView("org.eclipse.ui.console.ConsoleView", IPageLayout.BOTTOM, 0.7f, layout.getEditorArea());
	}
}
