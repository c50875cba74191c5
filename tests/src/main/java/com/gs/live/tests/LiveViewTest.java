/*
 * One test with two live views. The first launch binds Live View 1 only, and the lines added there
 * become three rows: a good hex root, a row with an error and a counter that keeps refreshing
 * after Fix Refresh. A second launch binds Live View 2. Ending the first launch unbinds view 1 and
 * clears its row values while view 2 stays bound. Finally, hiding view 1 while it is bound, then
 * ending its launch, must log no error.
 */
package com.gs.live.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.gs.live.view.expression.ExpressionNode;
import com.gs.live.view.expression.LiveExpressionView;
import com.gs.live.view.expression.LiveView1;
import com.gs.live.view.expression.LiveView2;

/** Jobs 1, 2 and 12: the live views bind to live launches, parse what Add... enters, Fix Refresh, unbind. */
public class LiveViewTest {

	@Test
	public void viewsFollowTheirSessionsAndParseAddedExpressions() throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		LiveExpressionView view1 = (LiveExpressionView) page.showView(LiveView1.ID);
		LiveExpressionView view2 = (LiveExpressionView) page.showView(LiveView2.ID);
		view1.factory.rootExprList.clear();
		ILaunch first = LiveLaunch.start();
		ILaunch second = null;
		try {
			// the first session binds Live View 1 only
			assertTrue(UI.waitFor(() -> view1.refreshAction.isEnabled()
					&& view1.getContentDescription().contains("Project:["), 15000));
			assertTrue(view1.getContentDescription().contains("LinkType:[Live GDB (stand-in)]"));
			assertFalse(view2.isBound());

			// Five lines give three rows: the blank line and the repeated g_settable add nothing,
			// and the spaced bad name becomes the second row.
			LiveViews.add(view1, "g_settable\n no_such_var \n\ng_settable\ng_counter\n", 1);
			List<ExpressionNode> rows = view1.factory.rootExprList;
			assertEquals(3, rows.size());
			ExpressionNode good = rows.get(0), bad = rows.get(1), counter = rows.get(2);
			assertTrue(UI.waitFor(() -> good.value.startsWith("0x") && bad.errorInfo.contains("no_such_var"), 15000));
			assertEquals("int", good.type);
			assertEquals("4", good.size);
			// The root added here with 1 reads in hexadecimal, hence the 0x value checked above.
			assertEquals("hexadecimal", good.format);
			assertTrue(good.address.startsWith("0x"));

			// after Fix Refresh the values still refresh
			view1.fixAction.run();
			String before = counter.value;
			view1.refreshAction.run();
			assertTrue(UI.waitFor(() -> !counter.value.equals(before), 5000));

			// a second session binds Live View 2 and outlives the first
			second = LiveLaunch.start();
			assertTrue(UI.waitFor(view2::isBound, 15000));
			LiveLaunch.terminate(first);
			assertTrue(UI.waitFor(() -> !view1.refreshAction.isEnabled()
					&& view1.getContentDescription().startsWith("Version:"), 15000));
			assertFalse(view1.isBound());
			// Unbinding clears the address and value of view 1's rows.
			assertTrue(UI.waitFor(() -> good.address.isEmpty() && good.value.isEmpty(), 5000));
			assertTrue(view2.isBound());
		} finally {
			// The first launch may already have been terminated above; it is terminated again here
			// regardless.
			LiveLaunch.terminate(first);
			if (second != null)
				LiveLaunch.terminate(second);
		}
		// View 2 must be unbound before the third launch, which must then bind view 1.
		assertTrue(UI.waitFor(() -> !view2.isBound(), 15000));

		// closed while it binds, before its wait ends, and then unbound: no exception on any thread
		try (UI.LoggedErrors errors = new UI.LoggedErrors()) {
			ILaunch third = LiveLaunch.start();
			try {
				assertTrue(UI.waitFor(view1::isBound, 15000));
				page.hideView(view1);
				// Lets the binding work that was still running finish after the view is hidden, so
				// any error it logs is caught.
				UI.spin(1000);
			} finally {
				LiveLaunch.terminate(third);
			}
			assertEquals(List.of(), errors.seen);
		}
		page.hideView(view2);
	}
}
