// Stands in for the probe vendor's launch configuration tabs: one tab, the program and its project.
package com.gs.live.stubs.gdb;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Shows one Main tab with a Program field, a Browse button that fills it from a file dialog, and a
 * Project field. It keeps them as the CDT program and project name attributes of the launch
 * configuration, and each edit refreshes the dialog.
 */
public class LiveLaunchTabGroup extends AbstractLaunchConfigurationTabGroup {
	@Override
	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		setTabs(new ILaunchConfigurationTab[] { new MainTab() });
	}

	/** The program (default: the system property live.target) and the project name. */
	static class MainTab extends AbstractLaunchConfigurationTab {
		private Text fProgram;
		private Text fProject;

		@Override
		public void createControl(Composite parent) {
			Composite c = new Composite(parent, SWT.NONE);
			c.setLayout(new GridLayout(3, false));
			new Label(c, SWT.NONE).setText("Program:");
			fProgram = text(c, 1);
			Button browse = new Button(c, SWT.PUSH);
			browse.setText("Browse...");
			browse.addListener(SWT.Selection, e -> {
				FileDialog d = new FileDialog(c.getShell(), SWT.OPEN);
				d.setFileName(fProgram.getText());
				String file = d.open();
				if (file != null)
					fProgram.setText(file);
			});
			new Label(c, SWT.NONE).setText("Project:");
			fProject = text(c, 2);
			setControl(c);
		}

		private Text text(Composite c, int span) {
			Text t = new Text(c, SWT.BORDER);
			t.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, span, 1));
			t.addListener(SWT.Modify, e -> updateLaunchConfigurationDialog());
			return t;
		}

		@Override
		public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
			configuration.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, System.getProperty("live.target", ""));
		}

		@Override
		public void initializeFrom(ILaunchConfiguration configuration) {
			try {
				fProgram.setText(configuration.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, ""));
				fProject.setText(configuration.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, ""));
			} catch (CoreException e) {
				setErrorMessage(e.getMessage());
			}
		}

		@Override
		public void performApply(ILaunchConfigurationWorkingCopy configuration) {
			configuration.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, fProgram.getText());
			configuration.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, fProject.getText());
		}

		@Override
		public String getName() {
			return "Main";
		}
	}
}
