/*
 * Checks that a value typed into the Value cell after a double-click reaches the target and that
 * an invalid entry changes nothing, with the view shown in Turbo mode and a launch started. It
 * adds g_settable and g_settable*1: the second row's value comes from gdb's own evaluation, so
 * each edit is confirmed by a read other than the edited row.
 */
package com.gs.live.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.debug.core.ILaunch;
import org.junit.Test;

import com.gs.live.view.expression.ExpressionNode;
import com.gs.live.view.expression.LiveExpressionView;

/** Job 13: a value entered after a double-click on the Value cell reaches the target; an invalid one changes nothing. */
public class LiveEditValueTest {

	@Test
	public void theTargetTakesAValidValueAndKeepsItsOwnOnAnInvalidOne() throws Exception {
		LiveExpressionView view = LiveViews.show("Turbo", true);
		ILaunch launch = LiveLaunch.start();
		try {
			assertTrue(UI.waitFor(() -> view.refreshAction.isEnabled(), 15000));
			LiveViews.add(view, "g_settable\ng_settable*1\n", 0);
			ExpressionNode settable = LiveViews.root(view, "g_settable"), viaGdb = LiveViews.root(view, "g_settable*1");
			// Both rows must first show 42, so the later checks start from a known value.
			assertTrue(UI.waitFor(() -> "42".equals(settable.value) && "42".equals(viaGdb.value), 10000));

			// The text is queued before the double-click because the double-click may not return
			// until the edit prompt it opens is answered.
			LiveViews.typeLater("1234");
			LiveViews.doubleClick(view, settable, 2);
			// Column 2 is the Value cell; the wait reads the tree item's text, not the node.
			assertTrue(UI.waitFor(() -> "1234".equals(LiveViews.item(view, settable).getText(2)), 10000));
			assertEquals("Edit Value", LiveViews.answered);
			// gdb reads the target's variable on its own
			LiveViews.click(view, "Once Refresh");
			assertTrue(UI.waitFor(() -> "1234".equals(viaGdb.value), 10000));

			// abc is not a valid value; the spins give a write and then Once Refresh time to show,
			// and both rows must still read 1234.
			LiveViews.typeLater("abc");
			LiveViews.doubleClick(view, settable, 2);
			assertTrue(UI.waitFor(() -> "Edit Value".equals(LiveViews.answered), 10000));
			UI.spin(1000);
			LiveViews.click(view, "Once Refresh");
			UI.spin(1000);
			assertEquals("1234", settable.value);
			assertEquals("1234", viaGdb.value);
		} finally {
			LiveLaunch.terminate(launch);
			LiveViews.show("Turbo", false);
		}
	}
}
