/*
 * Checks the value column of the live expression view as the Format menu is applied during a bound
 * session. After both roots show 42, each menu entry is applied in turn to the root read from
 * memory and to the root read through gdb, and the row text is compared with the table. Then Hex
 * is set on a structure root and Binary on one of its children, and the node format fields are
 * checked. After the session ends, a format chosen while unbound is stored on the node, and
 * nothing is logged as an error.
 */
package com.gs.live.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.eclipse.debug.core.ILaunch;
import org.junit.Test;

import com.gs.live.view.expression.ExpressionNode;
import com.gs.live.view.expression.LiveExpressionView;

/** Job 10: the Format menu changes the shown value and its suffix, on roots (memory and gdb read) and on children; unbound it keeps the format. */
public class LiveFormatTest {

	@Test
	public void eachFormatOnARootAndOnChildren() throws Exception {
		LiveExpressionView view = LiveViews.show("Turbo", true);
		ILaunch launch = LiveLaunch.start();
		try {
			assertTrue(UI.waitFor(() -> view.refreshAction.isEnabled(), 15000));
			LiveViews.add(view, "g_settable\ng_settable*1\ng_motor\n", 0);
			ExpressionNode settable = LiveViews.root(view, "g_settable"), viaGdb = LiveViews.root(view, "g_settable*1");
			assertTrue(UI.waitFor(() -> "42".equals(shown(view, settable)) && "42".equals(shown(view, viaGdb)), 10000));
			// Each row holds the menu entry, the text expected for the memory-read root, and the
			// text expected for the gdb-read root. The two differ only in the case of the hex
			// digits. Default drops the suffix and shows the bare 42.
			String[][] formats = { { "Hex", "0x2A (Hex)", "0x2a (Hex)" }, { "Binary", "101010 (Binary)", "101010 (Binary)" },
					{ "Decimal", "42 (Decimal)", "42 (Decimal)" }, { "Octal", "052 (Octal)", "052 (Octal)" },
					{ "ZeroHex", "0x0000002A (ZeroHex)", "0x0000002a (ZeroHex)" }, { "Default", "42", "42" } };
			for (String[] f : formats) {
				LiveViews.menu(view, settable, "Format", f[0]);
				// The wait's result is ignored on purpose: the assertEquals below reports the
				// actual text if the wait timed out.
				UI.waitFor(() -> f[1].equals(shown(view, settable)), 10000);
				assertEquals(f[1], shown(view, settable));
				LiveViews.menu(view, viaGdb, "Format", f[0]);
				UI.waitFor(() -> f[2].equals(shown(view, viaGdb)), 10000);
				assertEquals(f[2], shown(view, viaGdb));
			}

			ExpressionNode motor = LiveViews.root(view, "g_motor");
			LiveViews.expand(view, motor);
			// The fourth child's tree item must exist before it is read through shown, so the wait
			// checks the item as well as the child count of 6.
			assertTrue(UI.waitFor(() -> motor.children.size() == 6 && LiveViews.item(view, motor.children.get(3)) != null, 10000));
			ExpressionNode enabled = motor.children.get(0), fault = motor.children.get(2), speed = motor.children.get(3);
			LiveViews.menu(view, motor, "Format", "Hex");
			assertTrue(UI.waitFor(() -> "0x1 (Hex)".equals(shown(view, enabled))
					&& shown(view, speed).matches("0x[0-9A-F]{1,8} \\(Hex\\)"), 10000));
			// Hex chosen on the parent also sets a child's format field, even though only the
			// enabled and speed rows are checked on screen.
			assertEquals("hexadecimal", fault.format);
			LiveViews.menu(view, fault, "Format", "Binary");
			assertTrue(UI.waitFor(() -> shown(view, fault).matches("[01]{1,4} \\(Binary\\)"), 10000));
			// Binary set on one child leaves its sibling at the format it got from the parent.
			assertEquals("hexadecimal", speed.format);
		} finally {
			LiveLaunch.terminate(launch);
		}
		// unbound: the format is kept for the next session, with no error
		assertTrue(UI.waitFor(() -> view.getContentDescription().startsWith("Version:"), 15000));
		ExpressionNode settable = LiveViews.root(view, "g_settable");
		try (UI.LoggedErrors errors = new UI.LoggedErrors()) {
			LiveViews.menu(view, settable, "Format", "Octal");
			// Gives any asynchronous work started by the menu time to log an error before
			// errors.seen is checked.
			UI.spin(300);
			assertEquals("octal", settable.format);
			assertEquals(List.of(), errors.seen);
		} finally {
			LiveViews.show("Turbo", false);
		}
	}

	/**
	 * Returns an empty string while the node has no tree item, so callers polling inside waitFor
	 * keep waiting instead of throwing. Column 2 is the value column.
	 */
	private static String shown(LiveExpressionView view, ExpressionNode node) {
		return LiveViews.item(view, node) == null ? "" : LiveViews.item(view, node).getText(2);
	}
}
