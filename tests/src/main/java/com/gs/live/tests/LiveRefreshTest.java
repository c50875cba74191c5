/*
 * One long test of the refresh controls on a bound Turbo session with thirteen roots. It covers
 * Once Refresh filling every root and re-reading a changing counter, and a typed rate of 100
 * reaching refreshRate. Auto Refresh must keep values moving, show a non-zero rate as ddd,ddd and
 * turn a changed cell green. Updata Model Change must set isNeedMode while a gdb-read row keeps
 * moving, and stopping Auto Refresh must reset the rate text to 000,000. The test also checks that
 * rows out of sight are read only after a scroll, and that hiding the view during Auto Refresh
 * logs no error.
 */
package com.gs.live.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.gs.live.view.expression.ExpressionNode;
import com.gs.live.view.expression.LiveExpressionView;

/** Job 5: Once Refresh, Auto Refresh at the rate typed, the real rate, changed values marked, Updata Model Change, scrolling. */
public class LiveRefreshTest {

	@Test
	public void onceAutoModelChangeAndScrollRefreshTheShownRows() throws Exception {
		LiveExpressionView view = LiveViews.show("Turbo", true);
		ILaunch launch = LiveLaunch.start();
		try {
			assertTrue(UI.waitFor(() -> view.refreshAction.isEnabled(), 15000));
			LiveViews.add(view, "g_counter\ng_sine\ng_color\ng_flags\ng_mode\ng_settable\ng_u8\ng_char\ng_bool\n"
					+ "g_float\ng_i16\ng_u32\ng_counter*1\n", 0);
			ExpressionNode counter = LiveViews.root(view, "g_counter"), viaGdb = LiveViews.root(view, "g_counter*1");
			LiveViews.click(view, "Once Refresh");
			assertTrue(UI.waitFor(() -> view.factory.rootExprList.stream().allMatch(n -> !n.value.isEmpty()), 10000));
			String once = counter.value;
			LiveViews.click(view, "Once Refresh");
			assertTrue(UI.waitFor(() -> !counter.value.equals(once), 10000));

			// The rate field is found as the Text beside the real-rate text. refreshRate is
			// checked right after setText, with no wait, so the field's change updates it at once.
			LiveViews.find(view.realRatetext.getParent(), Text.class).setText("100");
			assertEquals(100, view.factory.refreshRate);
			LiveViews.click(view, "Auto Refresh");
			// Two moves in a row show repeated refreshing, not a single update.
			assertTrue(moves(view, counter) && moves(view, counter));
			assertTrue(UI.waitFor(() -> view.realRatetext.getText().matches("\\d{3},\\d{3}")
					&& !"000,000".equals(view.realRatetext.getText()), 5000));
			// Green is the background of the value column, column 2.
			assertTrue(UI.waitFor(() -> counter.isValueChanged && Display.getCurrent().getSystemColor(SWT.COLOR_GREEN)
					.equals(LiveViews.item(view, counter).getBackground(2)), 10000));

			LiveViews.click(view, "Updata Model Change");
			assertTrue(UI.waitFor(view.factory.isNeedMode::get, 2000));
			assertFalse(viaGdb.gdbName.isEmpty());
			assertTrue(moves(view, viaGdb) && moves(view, viaGdb));
			// The second click turns Updata Model Change off again before Auto Refresh is stopped.
			LiveViews.click(view, "Updata Model Change");
			LiveViews.click(view, "Auto Refresh");
			assertTrue(UI.waitFor(() -> "000,000".equals(view.realRatetext.getText()), 10000));

			// rows scrolled into sight are read once the scrolling pauses
			LiveViews.add(view, "g_big\n", 0);
			ExpressionNode big = LiveViews.root(view, "g_big");
			assertTrue(UI.waitFor(() -> big.isValid, 10000));
			LiveViews.expand(view, big);
			assertTrue(UI.waitFor(() -> big.isChildParsed && LiveViews.item(view, big.children.get(0)) != null, 10000));
			ExpressionNode group = big.children.get(0);
			LiveViews.expand(view, group);
			assertTrue(UI.waitFor(() -> LiveViews.item(view, group.children.get(99)) != null, 10000));
			ExpressionNode last = group.children.get(99);
			// After a second of no activity, the 100th child is still empty: the rows below the
			// visible area were not read.
			UI.spin(1000);
			assertEquals("", last.value);
			Tree tree = view.factory.fTreeViewer.getTree();
			tree.setTopItem(LiveViews.item(view, group.children.get(90)));
			// setTopItem sends no scroll event by itself, so a Selection on the vertical bar is
			// sent by hand to play the part of the user's scroll.
			tree.getVerticalBar().notifyListeners(SWT.Selection, new Event());
			// Matches a signed decimal value.
			assertTrue(UI.waitFor(() -> last.value.matches("-?\\d+"), 10000));

			// closed while Auto Refresh runs, its refresh loop and queued tasks end with no exception
			LiveViews.click(view, "Auto Refresh");
			assertTrue(UI.waitFor(() -> !"000,000".equals(view.realRatetext.getText()), 5000));
			try (UI.LoggedErrors errors = new UI.LoggedErrors()) {
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().hideView(view);
				UI.spin(1500);
				assertEquals(List.of(), errors.seen);
			}
		} finally {
			LiveLaunch.terminate(launch);
			LiveViews.show("Turbo", false);
		}
	}

	/** True once the value shown in the node's row changes with no action taken. */
	private static boolean moves(LiveExpressionView view, ExpressionNode node) {
		// The node must already have a tree item; this first read is not guarded against a missing
		// one.
		String before = LiveViews.item(view, node).getText(2);
		return UI.waitFor(() -> !LiveViews.item(view, node).getText(2).equals(before), 5000);
	}
}
