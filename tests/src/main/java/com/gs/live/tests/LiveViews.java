package com.gs.live.tests;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

import com.gs.live.view.expression.ExpressionNode;
import com.gs.live.view.expression.LiveExpressionView;
import com.gs.live.view.expression.LiveView1;

/** Drives a live view as a user does: its dialogs, toolbar, context menu and tree rows. */
public class LiveViews {

	/** Shows Live View 1 with no rows, in the parse mode named (while unbound), maximized or restored. */
	public static LiveExpressionView show(String mode, boolean maximized) throws PartInitException {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		LiveExpressionView view = (LiveExpressionView) page.showView(LiveView1.ID);
		page.setPartState(page.getReference(view), maximized ? IWorkbenchPage.STATE_MAXIMIZED : IWorkbenchPage.STATE_RESTORED);
		if (view.factory.elfParseEnabled != mode.equals("Turbo"))
			click(view, mode);
		view.factory.rootExprList.clear();
		view.factory.fTreeViewer.refresh();
		return view;
	}

	/**
	 * Opens Add... (blocks in its own event loop), types the lines, picks a format by index, OK;
	 * then waits until the view has selected the last row it added, as it does for each new row.
	 */
	public static void add(LiveExpressionView view, String lines, int formatIndex) {
		okLater(shell -> {
			find(shell, Text.class).setText(lines);
			find(shell, Combo.class).select(formatIndex);
		});
		view.factory.addAction("");
		List<ExpressionNode> roots = view.factory.rootExprList;
		ExpressionNode last = roots.isEmpty() ? null : roots.get(roots.size() - 1);
		UI.waitFor(() -> last == null || view.factory.getSelectNode() == last, 5000);
	}

	/** The next dialog that opens gets its text field set to the text and is closed with OK. */
	public static void typeLater(String text) {
		okLater(shell -> find(shell, Text.class).setText(text));
	}

	/** The title of the dialog the last typeLater or add closed. */
	public static volatile String answered;

	private static void okLater(Consumer<Shell> fill) {
		Display display = Display.getCurrent();
		answered = null;
		display.timerExec(500, () -> {
			Shell shell = display.getActiveShell();
			fill.accept(shell);
			String title = shell.getText();
			shell.getDefaultButton().notifyListeners(SWT.Selection, null);
			answered = title;
		});
	}

	/** Runs the view toolbar's action of that text as its button does (a check box flips first). */
	public static void click(LiveExpressionView view, String text) {
		for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems()) {
			if (item instanceof ActionContributionItem a && text.equals(a.getAction().getText())) {
				IAction action = a.getAction();
				if (action.getStyle() == IAction.AS_CHECK_BOX)
					action.setChecked(!action.isChecked());
				action.run();
				return;
			}
		}
		throw new AssertionError(text + " is not on the toolbar");
	}

	/** Selects the node and picks the context menu's items along the path. */
	public static void menu(LiveExpressionView view, ExpressionNode node, String... path) {
		view.factory.fTreeViewer.setSelection(new StructuredSelection(node));
		Menu menu = view.fMenu;
		for (String text : path) {
			menu.notifyListeners(SWT.Show, new Event());
			MenuItem hit = null;
			for (MenuItem i : menu.getItems())
				if (text.equals(i.getText()))
					hit = i;
			if (hit.getMenu() != null)
				menu = hit.getMenu();
			else
				hit.notifyListeners(SWT.Selection, new Event());
		}
	}

	/** Expands the node's row, once it is shown, as a click on its expander does. */
	public static void expand(LiveExpressionView view, ExpressionNode node) {
		UI.waitFor(() -> item(view, node) != null, 5000);
		TreeItem item = item(view, node);
		Event e = new Event();
		e.item = item;
		item.getParent().notifyListeners(SWT.Expand, e);
		item.setExpanded(true);
	}

	/** Double-clicks the node's cell in that column. */
	public static void doubleClick(LiveExpressionView view, ExpressionNode node, int column) {
		Rectangle r = item(view, node).getBounds(column);
		Event e = new Event();
		e.button = 1;
		e.x = r.x + r.width / 2;
		e.y = r.y + r.height / 2;
		view.factory.fTreeViewer.getTree().notifyListeners(SWT.MouseDoubleClick, e);
	}

	/** The node's row, or null while it is not shown. */
	public static TreeItem item(LiveExpressionView view, ExpressionNode node) {
		return (TreeItem) view.factory.fTreeViewer.testFindItem(node);
	}

	/** The root expression of that name. */
	public static ExpressionNode root(LiveExpressionView view, String name) {
		for (ExpressionNode n : view.factory.rootExprList)
			if (n.name.equals(name))
				return n;
		throw new AssertionError(name + " is not a root");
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
