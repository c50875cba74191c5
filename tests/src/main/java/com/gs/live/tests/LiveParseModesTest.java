package com.gs.live.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.debug.core.ILaunch;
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
			assertTrue(UI.waitFor(() -> "42".equals(settable.value) && !settable.gdbName.isEmpty(), 10000));
			assertFalse(settable.isElfParsed);

			// bound: a click on Turbo changes nothing
			LiveViews.click(view, "Turbo");
			assertFalse(view.factory.elfParseEnabled);
			assertTrue(view.getContentDescription().startsWith("[Normal]"));
		} finally {
			LiveLaunch.terminate(launch);
		}
		assertTrue(UI.waitFor(() -> view.getContentDescription().startsWith("Version:"), 15000));
		LiveViews.click(view, "Turbo");
		assertTrue(view.factory.elfParseEnabled);

		launch = LiveLaunch.start();
		try {
			assertTrue(UI.waitFor(() -> view.getContentDescription().startsWith("[Turbo] Project:["), 15000));
			ExpressionNode settable = LiveViews.root(view, "g_settable"), counter = LiveViews.root(view, "g_counter");
			assertTrue(UI.waitFor(() -> "42".equals(settable.value) && !counter.value.isEmpty(), 10000));
			assertTrue(settable.isElfParsed && counter.isElfParsed);
			assertEquals("", counter.gdbName);
			assertEquals("volatile unsigned int", counter.type);
			assertEquals("0x00404040".length(), settable.address.length());
			String before = counter.value;
			LiveViews.click(view, "Once Refresh");
			assertTrue(UI.waitFor(() -> !counter.value.equals(before) && counter.value.matches("\\d+"), 10000));
		} finally {
			LiveLaunch.terminate(launch);
		}
	}
}
