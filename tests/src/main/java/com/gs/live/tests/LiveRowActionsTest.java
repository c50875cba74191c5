/*
 * Tests for the row actions of the view. All tests share one view and one bound Turbo session,
 * opened in @BeforeClass and ended in @AfterClass. Each test starts with fill, which empties the
 * root list and adds fresh rows, then waits until every row is valid with a value and an address,
 * so test order does not matter. Native GTK message boxes are answered by answerQuestion through a
 * polling timer, and copy results are read back through an SWT Clipboard.
 */
package com.gs.live.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.gs.live.view.expression.ExpressionNode;
import com.gs.live.view.expression.LiveExpressionView;

/** Jobs 6, 7, 8, 9, 11 and 14 on a Turbo session: remove, enable/disable, reparse, up/down, copy, sort. */
public class LiveRowActionsTest {
	private static LiveExpressionView view;
	private static ILaunch launch;

	@BeforeClass
	public static void bind() throws Exception {
		view = LiveViews.show("Turbo", true);
		launch = LiveLaunch.start();
		assertTrue(UI.waitFor(() -> view.refreshAction.isEnabled(), 15000));
	}

	@AfterClass
	public static void unbind() throws Exception {
		LiveLaunch.terminate(launch);
		LiveViews.show("Turbo", false);
	}

	@Test
	public void removeWarnsOnAChildThenRemovesOneThenAllAnsweredNoAndYes() {
		List<ExpressionNode> rows = fill("g_settable\ng_array\ng_counter\n");
		LiveViews.expand(view, rows.get(1));
		// g_array has eight elements; the first child's tree item must exist before the menu is
		// opened on it.
		assertTrue(UI.waitFor(() -> rows.get(1).children.size() == 8 && item(rows.get(1).children.get(0)) != null, 10000));
		// a child row is not removed: a warning says so
		answerQuestion(SWT.OK, () -> LiveViews.menu(view, rows.get(1).children.get(0), "Remove"));
		assertEquals(rows, view.factory.rootExprList);
		assertEquals(8, rows.get(1).children.size());
		LiveViews.menu(view, rows.get(1), "Remove");
		// Removing the middle root keeps the other two in order and moves the selection to
		// rows.get(0), the row that was above it.
		assertTrue(UI.waitFor(() -> view.factory.rootExprList.equals(Arrays.asList(rows.get(0), rows.get(2)))
				&& view.factory.getSelectNode() == rows.get(0), 5000));

		// Answering NO to Remove All keeps both roots; only YES empties the list.
		answerQuestion(SWT.NO, view.removeAllAction::run);
		assertEquals(2, view.factory.rootExprList.size());
		answerQuestion(SWT.YES, view.removeAllAction::run);
		assertTrue(UI.waitFor(view.factory.rootExprList::isEmpty, 5000));
		// With no roots left, the tree still holds four items: the blank rows that shownRows
		// expects after the roots.
		assertEquals(4, view.factory.fTreeViewer.getTree().getItemCount());
	}

	@Test
	public void disabledRowsShowDisabledAndComeBackParsed() {
		ExpressionNode node = fill("g_settable\ng_counter\n").get(0);
		LiveViews.menu(view, node, "Disable");
		// A disabled row shows "(disabled)" as its value and has its type and address cleared.
		assertTrue(UI.waitFor(() -> "(disabled)".equals(item(node).getText(2)) && node.type.isEmpty()
				&& node.address.isEmpty(), 5000));
		LiveViews.menu(view, node, "Enable");
		// Enable parses the row again: type int in column 1 and a value starting with 42.
		assertTrue(UI.waitFor(() -> node.isParsed && node.isValid && "int".equals(item(node).getText(1))
				&& item(node).getText(2).startsWith("42"), 10000));
	}

	@Test
	public void reparseRebuildsTheSelectedExpression() {
		ExpressionNode array = fill("g_array\n").get(0);
		LiveViews.expand(view, array);
		assertTrue(UI.waitFor(() -> array.isChildParsed && array.children.size() == 8
				&& view.factory.fTreeViewer.getExpandedState(array), 10000));
		ExpressionNode first = array.children.get(0);
		LiveViews.menu(view, array, "Reparse");
		// Reparse builds new child objects, which is why the first child is compared by identity.
		// It also leaves the array collapsed and still selected.
		assertTrue(UI.waitFor(() -> array.isValid && array.isChildParsed && array.children.size() == 8
				&& array.children.get(0) != first && !view.factory.fTreeViewer.getExpandedState(array)
				&& array == view.factory.getSelectNode(), 10000));
		assertEquals("g_array[0]", array.children.get(0).name);
	}

	@Test
	public void aBlockOfRootsMovesUpAndDown() {
		List<ExpressionNode> r = fill("g_settable\ng_array\ng_motor\ng_counter\n");
		// Selects r1 and r2 together so the two move as one block.
		view.factory.fTreeViewer.setSelection(new StructuredSelection(Arrays.asList(r.get(1), r.get(2))));
		view.factory.upAction();
		// Up moves the block above r0, from r0 r1 r2 r3 to r1 r2 r0 r3.
		assertTrue(UI.waitFor(() -> order(r, 1, 2, 0, 3), 5000));
		view.factory.upAction();
		// The block is already at the top, so there is no change to wait for; a short spin and
		// then a direct check show the second Up did nothing.
		UI.spin(300);
		assertTrue(order(r, 1, 2, 0, 3));
		view.factory.downAction();
		view.factory.downAction();
		// The first Down gives r0 r1 r2 r3 and the second gives r0 r3 r1 r2.
		assertTrue(UI.waitFor(() -> order(r, 0, 3, 1, 2), 5000));
		// The tree follows the list, with r3 as item 1, and the moved block stays selected.
		assertEquals(r.get(3), item(1).getData());
		assertEquals(Arrays.asList(r.get(1), r.get(2)), view.factory.getSelectNodes());
	}

	@Test
	public void copyNamesFromTheMenuAndCtrlCAndLinesFromTheMenu() {
		List<ExpressionNode> rows = fill("g_settable\ng_counter\n");
		view.factory.fTreeViewer.setSelection(new StructuredSelection(rows));
		view.copyExpNameAction.run();
		// Copy Expression Name writes one name per line, each followed by a newline.
		assertTrue(UI.waitFor(() -> "g_settable\ng_counter\n".equals(clipboard()), 5000));

		view.copyAction.run();
		assertTrue(UI.waitFor(() -> clipboard().startsWith("g_settable\tint\t42"), 5000));
		String[] lines = clipboard().split("\n");
		assertEquals(2, lines.length);
		// A copied line is tab-separated. The -1 limit keeps trailing empty fields, so all ten
		// cells, including the two empty ones, are compared.
		assertEquals(Arrays.asList("g_settable", "int", "42", rows.get(0).address, "4", "g_settable", "natural", "", "", "EM"),
				Arrays.asList(lines[0].split("\t", -1)));
		assertTrue(lines[1].startsWith("g_counter\tvolatile unsigned int\t"));

		Event ctrlC = new Event();
		ctrlC.stateMask = SWT.CTRL;
		ctrlC.keyCode = 'c';
		// Ctrl+C is sent straight to the tree's KeyDown listeners and must copy names only, like
		// the copy-name action.
		view.factory.fTreeViewer.getTree().notifyListeners(SWT.KeyDown, ctrlC);
		assertTrue(UI.waitFor(() -> "g_settable\ng_counter\n".equals(clipboard()), 5000));
	}

	@Test
	public void eachColumnHeaderSortsBothWaysWithBlankRowsLast() {
		List<ExpressionNode> rows = fill("g_settable\ng_big\ng_array\ng_motor\n");
		// One key per sortable column, in the tree's column order 0 to 4: name, type, value,
		// address and size.
		List<Function<ExpressionNode, String>> keys = Arrays.asList(n -> n.name, n -> n.type, n -> n.value,
				n -> n.address, n -> n.size);
		Tree tree = view.factory.fTreeViewer.getTree();
		try {
			for (int c = 0; c < 5; c++) {
				List<ExpressionNode> expected = new ArrayList<>(rows);
				// The expected order is a case-insensitive sort on the column's string. The first
				// header click sorts ascending (SWT.UP), and the second reverses it (SWT.DOWN).
				expected.sort(Comparator.comparing(keys.get(c), String.CASE_INSENSITIVE_ORDER));
				tree.getColumn(c).notifyListeners(SWT.Selection, new Event());
				assertEquals(tree.getColumn(c).getText(), expected, shownRows());
				assertEquals(SWT.UP, tree.getSortDirection());
				tree.getColumn(c).notifyListeners(SWT.Selection, new Event());
				Collections.reverse(expected);
				assertEquals(tree.getColumn(c).getText(), expected, shownRows());
				assertEquals(SWT.DOWN, tree.getSortDirection());
			}
		} finally {
			// Removes the sort in finally so later tests see the tree in list order.
			view.factory.fTreeViewer.setComparator(null);
		}
	}

	/** The rows the tree shows in order; the four blank rows must come after them. */
	private static List<ExpressionNode> shownRows() {
		List<ExpressionNode> shown = new ArrayList<>();
		for (TreeItem it : view.factory.fTreeViewer.getTree().getItems()) {
			if (it.getData() instanceof ExpressionNode n) {
				// A node's item index must equal the number of nodes before it, so any non-node
				// item sitting above a node fails the test.
				assertEquals("a blank row above " + n.name, shown.size(), view.factory.fTreeViewer.getTree().indexOf(it));
				shown.add(n);
			}
		}
		return shown;
	}

	private static List<ExpressionNode> fill(String lines) {
		// The list is cleared and the viewer refreshed before adding, so the new lines become the
		// only roots. rows is a copy taken right after adding.
		view.factory.rootExprList.clear();
		view.factory.fTreeViewer.refresh();
		LiveViews.add(view, lines, 0);
		List<ExpressionNode> rows = new ArrayList<>(view.factory.rootExprList);
		assertTrue(UI.waitFor(() -> rows.stream().allMatch(n -> n.isValid && !n.value.isEmpty() && !n.address.isEmpty()), 15000));
		return rows;
	}

	/**
	 * True when the root list equals r picked in the given index order; for example, order(r, 1,
	 * 2, 0, 3) expects r1, r2, r0, r3.
	 */
	private static boolean order(List<ExpressionNode> r, int... idx) {
		List<ExpressionNode> want = new ArrayList<>();
		for (int i : idx)
			want.add(r.get(i));
		return view.factory.rootExprList.equals(want);
	}

	/**
	 * Index among the tree's top-level items.
	 */
	private static TreeItem item(int index) {
		return view.factory.fTreeViewer.getTree().getItem(index);
	}

	private static TreeItem item(ExpressionNode node) {
		return LiveViews.item(view, node);
	}

	private static String clipboard() {
		// A new Clipboard each call, disposed in finally; no text on the clipboard reads as an
		// empty string.
		Clipboard cb = new Clipboard(Display.getCurrent());
		try {
			Object text = cb.getContents(TextTransfer.getInstance());
			return text == null ? "" : (String) text;
		} finally {
			cb.dispose();
		}
	}

	/**
	 * Runs the action and answers the native message box it opens as its button does:
	 * the box is no SWT shell and blocks in GTK's own loop, so the answer is its dialog's response.
	 */
	private static void answerQuestion(int button, Runnable action) {
		Display display = Display.getCurrent();
		AtomicBoolean answered = new AtomicBoolean();
		// The one-slot array lets the lambda reschedule itself, which a lambda cannot do by name.
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			// Each poll walks GTK's toplevel windows and answers the first visible modal one by
			// emitting "response" with the SWT button constant as the response id. The list is
			// freed after every poll.
			long list = GTK.gtk_window_list_toplevels();
			for (long l = list; l != 0; l = OS.g_list_next(l)) {
				long window = OS.g_list_data(l);
				if (!answered.get() && GTK.gtk_window_get_modal(window) && GTK.gtk_widget_get_visible(window)) {
					// The signal name is passed as NUL-terminated bytes for the native call.
					OS.g_signal_emit_by_name(window, "response\0".getBytes(), button);
					answered.set(true);
				}
			}
			OS.g_list_free(list);
			if (!answered.get())
				display.timerExec(100, poll[0]);
		};
		// The timer is armed before the action because action.run() does not return until the box
		// is answered.
		display.timerExec(100, poll[0]);
		action.run();
		assertTrue(UI.waitFor(answered::get, 10000));
		// Gives the action time to finish its work after the answer before the caller checks the
		// result.
		UI.spin(300);
	}
}
