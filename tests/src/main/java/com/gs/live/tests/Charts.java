package com.gs.live.tests;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IViewPart;

import com.gs.live.view.expression.ExpressionNode;
import com.gs.live.view.expression.LiveExpressionView;
import com.gs.live.view.xychart.XYChartView;

/** Drives the Graph button, the Add Variable dialog and the chart views' toolbar as a user does. */
public class Charts {
	public static final String ADD = "Add Variable to Chart";

	/**
	 * Runs act once cond holds, polling every 100 ms on the UI thread, so that a step of a
	 * blocking dialog runs inside the dialog's own event loop; after 20 s the open shells close.
	 */
	public static void when(BooleanSupplier cond, Runnable act) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 20000;
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				if (cond.getAsBoolean())
					act.run();
				else if (System.currentTimeMillis() < end)
					display.timerExec(100, this);
				else
					for (Shell s : display.getShells())
						if (s.getParent() != null)
							s.close();
			}
		});
	}

	public static Shell shell(String title) {
		for (Shell s : Display.getCurrent().getShells())
			if (!s.isDisposed() && s.isVisible() && title.equals(s.getText()))
				return s;
		return null;
	}

	/** The first control of the type whose text starts with prefix (any text if prefix is null). */
	public static <T extends Control> T find(Composite parent, Class<T> type, String prefix) {
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c) && (prefix == null || text(c).startsWith(prefix)))
				return type.cast(c);
			if (c instanceof Composite) {
				T found = find((Composite) c, type, prefix);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static String text(Control c) {
		return c instanceof Button b ? b.getText() : c instanceof Label l ? l.getText() : c instanceof Text t ? t.getText() : "";
	}

	public static void click(Button b) {
		if ((b.getStyle() & SWT.RADIO) != 0) {
			for (Control c : b.getParent().getChildren())
				if (c instanceof Button other && (other.getStyle() & SWT.RADIO) != 0)
					other.setSelection(other == b);
		}
		b.notifyListeners(SWT.Selection, null);
	}

	/** The Graph button of the live view's side toolbar. */
	public static ToolItem graphButton(LiveExpressionView view) {
		for (Composite c = view.factory.fTreeViewer.getTree().getParent(); c != null; c = c.getParent()) {
			ToolItem item = toolItem(c, "Open graph");
			if (item != null)
				return item;
		}
		throw new AssertionError("no Graph button");
	}

	private static ToolItem toolItem(Composite parent, String tip) {
		for (Control c : parent.getChildren()) {
			if (c instanceof ToolBar bar)
				for (ToolItem item : bar.getItems())
					if (item.getToolTipText() != null && item.getToolTipText().startsWith(tip))
						return item;
			ToolItem found = c instanceof Composite comp ? toolItem(comp, tip) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** The action of the view's toolbar named text. */
	public static IAction action(IViewPart view, String text) {
		for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems())
			if (item instanceof ActionContributionItem a && text.equals(a.getAction().getText()))
				return a.getAction();
		throw new AssertionError("no action " + text);
	}

	/** A click on a toolbar action: a check box toggles first. */
	public static void press(IAction action) {
		if (action.getStyle() == IAction.AS_CHECK_BOX)
			action.setChecked(!action.isChecked());
		action.runWithEvent(null);
	}

	/**
	 * Selects the row, presses Graph, checks the expression in the Add Variable dialog, takes the
	 * chart radio named target (or Create New Chart) and OK; the chart the view lists last.
	 */
	public static XYChartView graph(LiveExpressionView view, ExpressionNode row, String target) {
		AtomicBoolean ok = new AtomicBoolean();
		int traces = traces(view);
		view.factory.fTreeViewer.setSelection(new StructuredSelection(row));
		graphButton(view).notifyListeners(SWT.Selection, null);
		when(() -> shell(ADD) != null, () -> click(find(shell(ADD), Button.class, "Check")));
		when(() -> radio(target) != null, () -> {
			click(radio(target));
			click(shell(ADD).getDefaultButton());
			ok.set(true);
		});
		assertTrue(UI.waitFor(() -> ok.get() && shell(ADD) == null && traces(view) > traces, 20000));
		return view.factory.xyChartList.get(view.factory.xyChartList.size() - 1);
	}

	private static int traces(LiveExpressionView view) {
		return view.factory.xyChartList.stream().mapToInt(c -> c.factory.getNodes().size()).sum();
	}

	/** After a passed check, the chart radio named target (or Create New Chart). */
	private static Button radio(String target) {
		Shell s = shell(ADD);
		return s == null || find(s, Label.class, "Expression OK") == null ? null
				: find(s, Button.class, target != null ? target : "Create New Chart");
	}
}
