// Stand-in for Nebula XYGraph's org.eclipse.nebula.visualization.internal.xygraph.toolbar.RemoveAnnotationDialog.
package org.eclipse.nebula.visualization.internal.xygraph.toolbar;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.nebula.visualization.xygraph.figures.Annotation;
import org.eclipse.nebula.visualization.xygraph.figures.XYGraph;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/** Asks which annotation of the graph to remove; none when the graph has none. */
public class RemoveAnnotationDialog extends Dialog {
	private final XYGraph xyGraph;
	private Combo names;
	private Annotation annotation;

	public RemoveAnnotationDialog(Shell parentShell, XYGraph xyGraph) {
		super(parentShell);
		this.xyGraph = xyGraph;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Remove Annotation");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite c = (Composite) super.createDialogArea(parent);
		c.setLayout(new GridLayout(2, false));
		new Label(c, SWT.NONE).setText("Annotation:");
		names = new Combo(c, SWT.READ_ONLY);
		for (Annotation a : xyGraph.getPlotArea().getAnnotationList())
			names.add(a.getName());
		names.select(0);
		return c;
	}

	@Override
	protected void okPressed() {
		List<Annotation> annotations = xyGraph.getPlotArea().getAnnotationList();
		int i = names.getSelectionIndex();
		annotation = i >= 0 ? annotations.get(i) : null;
		super.okPressed();
	}

	public Annotation getAnnotation() {
		return annotation;
	}
}
