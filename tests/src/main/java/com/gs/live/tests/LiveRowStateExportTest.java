/*
 * Two tests. The first builds view state during a Turbo session: roots with two formats, a binary
 * child format and a disabled row, then a rate of 250 and Normal mode set while unbound. That
 * state goes through saveState, XML text and init, and must be restored and drive the next
 * session. The second opens the Export CSV dialog without blocking, checks that a bad path brings
 * a "Write failed" box, and that a good path finishes. It also checks that closing the dialog
 * during an export logs nothing, and reads the file line by line. @After returns the view to its
 * usual setup.
 */
package com.gs.live.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;
import org.junit.After;
import org.junit.Test;

import com.gs.live.view.expression.ExportCSVDialog;
import com.gs.live.view.expression.ExpressionNode;
import com.gs.live.view.expression.LiveExpressionView;

/** Jobs 15 and 16: the view state through saveState/init, and Export CSV of an array. */
public class LiveRowStateExportTest {

	@After
	public void restore() throws Exception {
		LiveViews.show("Turbo", false);
	}

	@Test
	public void expressionsFormatsFlagsRateAndModeComeBackThroughTheMemento() throws Exception {
		LiveExpressionView view = LiveViews.show("Turbo", true);
		// Emptied first so the only format entry afterwards is the one this test sets on the
		// child.
		view.factory.expFormatMap.clear();
		ILaunch launch = LiveLaunch.start();
		String barcode;
		try {
			assertTrue(UI.waitFor(() -> view.refreshAction.isEnabled(), 15000));
			// The two rows added with 1 are the ones later expected back as hexadecimal; g_array,
			// added with 0, comes back as natural.
			LiveViews.add(view, "g_settable\ng_counter\n", 1);
			LiveViews.add(view, "g_array\n", 0);
			// Index 2 because g_array was added after the two rows above.
			ExpressionNode array = view.factory.rootExprList.get(2);
			assertTrue(UI.waitFor(() -> array.isParsed && array.isValid, 10000));
			LiveViews.expand(view, array);
			assertTrue(UI.waitFor(() -> array.isChildParsed && array.children.size() == 8
					&& view.factory.fTreeViewer.getExpandedState(array), 10000));
			LiveViews.menu(view, array.children.get(1), "Format", "Binary");
			assertTrue(UI.waitFor(() -> !view.factory.expFormatMap.isEmpty(), 5000));
			// The child's barcode is read while bound and is the key under which expFormatMap
			// keeps the binary format.
			barcode = array.children.get(1).getBarcode();
			LiveViews.menu(view, view.factory.rootExprList.get(1), "Disable");
			assertTrue(UI.waitFor(() -> !view.factory.rootExprList.get(1).isEnable, 5000));
		} finally {
			LiveLaunch.terminate(launch);
		}
		assertTrue(UI.waitFor(() -> !view.isBound(), 15000));
		// The rate and the mode are changed only after unbinding, since the mode changes only
		// while unbound.
		LiveViews.find(view.realRatetext.getParent(), Text.class).setText("250");
		LiveViews.click(view, "Normal");

		// Saving to a string and reading it back makes the state pass through XML text, not just
		// an in-memory memento.
		XMLMemento saved = XMLMemento.createWriteRoot("view");
		view.saveState(saved);
		StringWriter xml = new StringWriter();
		saved.save(xml);
		// These fields are set to values different from the saved ones, so the checks after init
		// prove that init restored them.
		view.factory.expFormatMap.clear();
		view.factory.refreshRate = 500;
		view.factory.elfParseEnabled = true;
		IMemento memento = XMLMemento.createReadRoot(new StringReader(xml.toString()));
		view.init(view.getViewSite(), memento);

		List<ExpressionNode> rows = view.factory.rootExprList;
		assertEquals(Arrays.asList("g_settable", "g_counter", "g_array"), rows.stream().map(n -> n.name).toList());
		assertEquals(Arrays.asList("hexadecimal", "hexadecimal", "natural"), rows.stream().map(n -> n.format).toList());
		assertEquals(Arrays.asList(true, false, true), rows.stream().map(n -> n.isEnable).toList());
		assertEquals("binary", view.factory.expFormatMap.get(barcode));
		assertEquals(250, view.factory.refreshRate);
		assertFalse(view.factory.elfParseEnabled);

		// the restored state drives the next session: Normal mode, hex root, disabled row, binary child
		launch = LiveLaunch.start();
		try {
			ExpressionNode restored = rows.get(2);
			assertTrue(UI.waitFor(() -> view.getContentDescription().startsWith("[Normal]")
					&& rows.get(0).value.startsWith("0x2a") && restored.isValid, 15000));
			// The row saved as disabled stays disabled and gets no value.
			assertTrue(rows.get(1).value.isEmpty() && !rows.get(1).isEnable);
			LiveViews.expand(view, restored);
			assertTrue(UI.waitFor(() -> restored.children.size() == 8
					&& restored.children.get(1).value.matches("[01]+"), 10000));
			assertEquals("binary", restored.children.get(1).format);
		} finally {
			LiveLaunch.terminate(launch);
		}
	}

	@Test
	public void exportsEveryElementOfAnArrayAndRefusesABadPath() throws Exception {
		LiveExpressionView view = LiveViews.show("Turbo", true);
		Path dir = Files.createTempDirectory("live-csv");
		ILaunch launch = LiveLaunch.start();
		try {
			assertTrue(UI.waitFor(() -> view.refreshAction.isEnabled(), 15000));
			LiveViews.add(view, "g_big\n", 0);
			ExpressionNode big = view.factory.rootExprList.get(0);
			assertTrue(UI.waitFor(() -> big.isParsed && big.isValid, 10000));

			// what the Export CSV action opens, without blocking here
			ExportCSVDialog dialog = new ExportCSVDialog(view.getViewSite().getShell(), view.factory);
			// With blocking off, open() returns and the test drives the dialog's shell itself.
			dialog.setBlockOnOpen(false);
			dialog.open();
			Shell shell = dialog.getShell();
			button(shell, "Address").setSelection(true);
			button(shell, "Size").setSelection(true);
			Text path = LiveViews.find(shell, Text.class);

			// A path under a directory that does not exist, so the write fails.
			path.setText(dir.resolve("no/such/dir.csv").toString());
			// The poller is armed before the default button is pressed, so it is already running
			// whenever the message box appears.
			AtomicReference<String> refused = pressWhenShown(shell, "OK");
			shell.getDefaultButton().notifyListeners(SWT.Selection, null);
			assertTrue(UI.waitFor(() -> refused.get() != null, 20000));
			assertTrue(refused.get(), refused.get().contains("Write failed"));

			Path file = dir.resolve("g_big.csv");
			path.setText(file.toString());
			// The success box is recognised by its "Open CSV File" button, which the poller
			// presses.
			AtomicReference<String> done = pressWhenShown(shell, "Open CSV File");
			shell.getDefaultButton().notifyListeners(SWT.Selection, null);
			assertTrue(UI.waitFor(() -> done.get() != null, 20000));
			assertTrue(done.get().contains("Export completed successfully."));
			dialog.close();

			// closed while its export runs, the dialog takes no result, and nothing throws
			try (UI.LoggedErrors errors = new UI.LoggedErrors()) {
				ExportCSVDialog closed = new ExportCSVDialog(view.getViewSite().getShell(), view.factory);
				closed.setBlockOnOpen(false);
				closed.open();
				LiveViews.find(closed.getShell(), Text.class).setText(dir.resolve("closed.csv").toString());
				closed.getShell().getDefaultButton().notifyListeners(SWT.Selection, null);
				// Closed right after the export starts.
				closed.close();
				// Three seconds let the running export end after the dialog is gone, so any error
				// it logs is caught.
				UI.spin(3000);
				assertEquals(List.of(), errors.seen);
			}

			List<String> lines = Files.readAllLines(file);
			// Address and Size appear in the header because both checkboxes were ticked.
			assertEquals("Name,Level,Value,Address,Size", lines.get(0));
			assertTrue(lines.get(1), lines.get(1).startsWith("g_big,0,0x4041a0 <g_big>,0x"));
			// 202 lines: the header, the g_big root and its 200 elements.
			assertEquals(202, lines.size());
			// The base address is taken from element 0. Element i must sit at base + 2 * i
			// (element 3 at base + 6), matching the size of 2.
			long address = Long.decode(lines.get(2).split(",")[3]);
			for (int i = 0; i < 200; i++) {
				String[] cells = lines.get(2 + i).split(",");
				assertEquals("g_big[" + i + "]", cells[0]);
				assertEquals("1", cells[1]);
				// parseInt throws if the value is not a plain integer, which fails the test.
				Integer.parseInt(cells[2]);
				assertEquals(address + 2 * i, (long) Long.decode(cells[3]));
				assertEquals("2", cells[4]);
			}
		} finally {
			LiveLaunch.terminate(launch);
		}
	}

	/** Presses the button of the next message box over the dialog; gives the box's text. */
	private static AtomicReference<String> pressWhenShown(Shell dialog, String buttonText) {
		// Polls every 100 ms through the dialog's child shells. At the first shell with a button
		// of that text, it records the text of all its labels, presses the button and stops
		// rescheduling. Returns at once; the reference stays null until then.
		Display display = Display.getCurrent();
		AtomicReference<String> message = new AtomicReference<>();
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			for (Shell shell : dialog.getShells()) {
				Button button = button(shell, buttonText);
				if (button != null) {
					message.set(labels(shell));
					button.notifyListeners(SWT.Selection, null);
					return;
				}
			}
			display.timerExec(100, poll[0]);
		};
		display.timerExec(100, poll[0]);
		return message;
	}

	/**
	 * Depth-first search of the control tree; returns null when no button with that text exists. A
	 * hit inside a composite is looked up twice.
	 */
	private static Button button(Composite parent, String text) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Button b && text.equals(b.getText()))
				return b;
			if (c instanceof Composite k && button(k, text) != null)
				return button(k, text);
		}
		return null;
	}

	/**
	 * Joins the text of every Label under the parent, in child order and recursively, with no
	 * separator.
	 */
	private static String labels(Composite parent) {
		StringBuilder all = new StringBuilder();
		for (Control c : parent.getChildren())
			all.append(c instanceof Label l ? l.getText() : c instanceof Composite k ? labels(k) : "");
		return all.toString();
	}
}
