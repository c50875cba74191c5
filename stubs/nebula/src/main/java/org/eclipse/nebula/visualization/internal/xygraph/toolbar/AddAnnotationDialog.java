// Stand-in for Nebula XYGraph's org.eclipse.nebula.visualization.internal.xygraph.toolbar.AddAnnotationDialog.
package org.eclipse.nebula.visualization.internal.xygraph.toolbar;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.nebula.visualization.xygraph.figures.Annotation;
import org.eclipse.nebula.visualization.xygraph.figures.Axis;
import org.eclipse.nebula.visualization.xygraph.figures.Trace;
import org.eclipse.nebula.visualization.xygraph.figures.XYGraph;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** Asks for a new annotation: its name, the trace it sits on (or none: free) and its x and y. */
public class AddAnnotationDialog extends Dialog {
	private final XYGraph xyGraph;
	private Text name;
	private Combo trace;
	private Text x;
	private Text y;
	private Annotation annotation;

	public AddAnnotationDialog(Shell parentShell, XYGraph xyGraph) {
		super(parentShell);
		this.xyGraph = xyGraph;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Add Annotation");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite c = (Composite) super.createDialogArea(parent);
		c.setLayout(new GridLayout(2, false));
		name = field(c, "Name:", "Annotation " + (xyGraph.getPlotArea().getAnnotationList().size() + 1));
		new Label(c, SWT.NONE).setText("Trace:");
		trace = new Combo(c, SWT.READ_ONLY);
		for (Trace t : xyGraph.getPlotArea().getTraceList())
			trace.add(t.getName());
		trace.add("(free)");
		trace.select(0);
		x = field(c, "X:", middle(xyGraph.getPrimaryXAxis()));
		y = field(c, "Y (free):", middle(xyGraph.getPrimaryYAxis()));
		return c;
	}

	private static Text field(Composite c, String label, String value) {
		new Label(c, SWT.NONE).setText(label);
		Text t = new Text(c, SWT.BORDER);
		t.setText(value);
		t.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return t;
	}

	private static String middle(Axis axis) {
		return String.valueOf((axis.getRange().getLower() + axis.getRange().getUpper()) / 2);
	}

	@Override
	protected void okPressed() {
		List<Trace> traces = xyGraph.getPlotArea().getTraceList();
		Trace on = trace.getSelectionIndex() < traces.size() ? traces.get(trace.getSelectionIndex()) : null;
		try {
			double at = Double.parseDouble(x.getText().trim());
			// A free annotation always takes the primary X and Y axes in this stub, whereas
			// Nebula's dialog lets the user pick the axes it sits on.
			annotation = on != null ? new Annotation(name.getText(), on, at)
					: new Annotation(name.getText(), xyGraph.getPrimaryXAxis(), xyGraph.getPrimaryYAxis(), at,
							Double.parseDouble(y.getText().trim()));
		} catch (NumberFormatException e) {
			return;
		}
		super.okPressed();
	}

	public Annotation getAnnotation() {
		return annotation;
	}
}
