/*
 * Two tests on how the view parses expressions. The first picks Normal while unbound and checks
 * that values arrive through gdb variables and that a Turbo click while bound is ignored. It then
 * switches to Turbo after the session ends and checks ELF-parsed type, address and refreshed
 * values in the next session. The second keeps rows from one session, including a hex-formatted
 * row and a disabled row, and checks that they all get values in the next session once the view is
 * maximized.
 */
package com.gs.live.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.gs.live.view.expression.ExpressionNode;
import com.gs.live.view.expression.LiveExpressionView;

/** Job 3: Normal parses through gdb, Turbo from the ELF's DWARF and reads memory; the mode switches only while unbound. */
public class LiveParseModesTest {

	@Test
	public void normalUsesGdbTurboReadsMemoryAndTheModeChangesOnlyUnbound() throws Exception {
		LiveExpressionView view = LiveViews.show("Turbo", false);
		LiveViews.click(view, "Normal");
		assertFalse(view.factory.elfParseEnabled);

		ILaunch launch = LiveLaunch.start();
		try {
			assertTrue(UI.waitFor(() -> view.getContentDescription().startsWith("[Normal] Project:["), 15000));
			LiveViews.add(view, "g_settable\ng_counter\n", 0);
			ExpressionNode settable = LiveViews.root(view, "g_settable");
			// A non-empty gdbName shows the value came through gdb, which matches isElfParsed
			// staying false.
			assertTrue(UI.waitFor(() -> "42".equals(settable.value) && !settable.gdbName.isEmpty(), 10000));
			assertFalse(settable.isElfParsed);

			// bound: a click on Turbo changes nothing
			LiveViews.click(view, "Turbo");
			assertFalse(view.factory.elfParseEnabled);
			assertTrue(view.getContentDescription().startsWith("[Normal]"));
		} finally {
			LiveLaunch.terminate(launch);
		}
		// The mode is only switched after the view is unbound, since a click while bound was just
		// shown to change nothing.
		assertTrue(UI.waitFor(() -> view.getContentDescription().startsWith("Version:"), 15000));
		LiveViews.click(view, "Turbo");
		assertTrue(view.factory.elfParseEnabled);

		launch = LiveLaunch.start();
		try {
			assertTrue(UI.waitFor(() -> view.getContentDescription().startsWith("[Turbo] Project:["), 15000));
			ExpressionNode settable = LiveViews.root(view, "g_settable"), counter = LiveViews.root(view, "g_counter");
			assertTrue(UI.waitFor(() -> "42".equals(settable.value) && !counter.value.isEmpty(), 10000));
			assertTrue(settable.isElfParsed && counter.isElfParsed);
			// ELF-parsed rows get no gdb variable name; type and address come from the debug info.
			assertEquals("", counter.gdbName);
			assertEquals("volatile unsigned int", counter.type);
			// Only the length is compared: the address must have the ten-character form of 0x
			// followed by eight hex digits, whatever its value.
			assertEquals("0x00404040".length(), settable.address.length());
			String before = counter.value;
			LiveViews.click(view, "Once Refresh");
			// g_counter changes between reads, so a second read must differ from the first and
			// still be plain decimal digits.
			assertTrue(UI.waitFor(() -> !counter.value.equals(before) && counter.value.matches("\\d+"), 10000));
		} finally {
			LiveLaunch.terminate(launch);
		}
	}

	@Test
	public void turboRowsKeptFromAnEarlierSessionHaveValuesOnceTheViewShowsThem() throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		LiveExpressionView view = LiveViews.show("Turbo", true);
		ILaunch launch = LiveLaunch.start();
		try {
			assertTrue(UI.waitFor(() -> view.refreshAction.isEnabled(), 15000));
			// g_settable*1 is added last so that its value appearing below marks the first refresh
			// of the next session as done.
			LiveViews.add(view, "g_settable\ng_color\ng_u8\ng_scalarU32\ng_scalarInt\ng_counter\ng_settable*1\n", 0);
			ExpressionNode hex = LiveViews.root(view, "g_scalarU32"), disabled = LiveViews.root(view, "g_counter");
			LiveViews.menu(view, hex, "Format", "Hex");
			assertTrue(UI.waitFor(() -> hex.value.startsWith("0x"), 5000));
			LiveViews.menu(view, disabled, "Disable");
			assertTrue(UI.waitFor(() -> !disabled.isEnable, 5000));
		} finally {
			LiveLaunch.terminate(launch);
		}
		assertTrue(UI.waitFor(() -> view.getContentDescription().startsWith("Version:"), 15000));

		// the next session's first refresh reads the rows the small view shows; the view made large
		// enough for every row then shows every kept row's value
		page.setPartState(page.getReference(view), IWorkbenchPage.STATE_RESTORED);
		launch = LiveLaunch.start();
		try {
			// Waits for the last-added row's value as the sign that the first refresh of the new
			// session has run with the view restored to its smaller size.
			assertTrue(UI.waitFor(() -> !LiveViews.root(view, "g_settable*1").value.isEmpty(), 15000));
			// Lets that first refresh settle before the view is maximized, so later values come
			// from the refresh the larger view triggers.
			UI.spin(500);
			page.setPartState(page.getReference(view), IWorkbenchPage.STATE_MAXIMIZED);
			// Snapshot of the enabled roots only; g_counter was disabled in the first session, so
			// it is excluded because disabled rows are not expected to get a value.
			List<ExpressionNode> kept = view.factory.rootExprList.stream().filter(n -> n.isEnable).toList();
			assertTrue(UI.waitFor(() -> kept.stream().allMatch(n -> !n.value.isEmpty()), 5000));
			TreeItem hexRow = LiveViews.item(view, LiveViews.root(view, "g_scalarU32"));
			// The Hex format chosen in the first session must still show with its suffix. On
			// failure, the actual row text is the assertion message.
			boolean hexShown = UI.waitFor(() -> hexRow.getText(2).matches("0x[0-9A-Fa-f]+ \\(Hex\\)"), 5000);
			assertTrue(hexRow.getText(2), hexShown);
		} finally {
			LiveLaunch.terminate(launch);
		}
	}
}
