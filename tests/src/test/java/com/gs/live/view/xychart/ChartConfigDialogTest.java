/*
 * Drives ChartConfigDialog.open the way a user would. open returns only after the dialog closes,
 * so the user's actions are queued with asyncExec beforehand; they find the dialog once it shows
 * and set its controls. Controls are found by searching the widget tree for a label's or a
 * button's text. Each change is followed by the event the dialog listens for. The returned map
 * shows what OK gives, and Cancel gives null.
 */
package com.gs.live.view.xychart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.nebula.visualization.xygraph.dataprovider.CircularBufferDataProvider;
import org.eclipse.nebula.visualization.xygraph.figures.Annotation;
import org.eclipse.nebula.visualization.xygraph.figures.Axis;
import org.eclipse.nebula.visualization.xygraph.figures.Trace;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.junit.After;
import org.junit.Test;

public class ChartConfigDialogTest {
	/**
	 * Each test instance gets the default display and a parent shell. tearDown disposes the
	 * display, so the next test's getDefault creates a new one.
	 */
	private final Display display = Display.getDefault();
	private final Shell shell = new Shell(display);

	@After
	public void tearDown() {
		display.dispose();
	}

	@Test
	public void okReturnsTheValuesTheUserSetAndAColourPerTraceAndAnnotation() {
		Axis x = new Axis("x", false), y = new Axis("y", true);
		Trace signal = trace("Signal", x, y, SWT.COLOR_BLUE), temp = trace("Temp", x, y, SWT.COLOR_RED);
		Annotation a = new Annotation("A1", x, y, 1, 2);
		a.setFont(display.getSystemFont());
		Map<String, Object> initial = new HashMap<>();
		initial.put("lineWidth", 2);
		initial.put("traceType", "Solid");
		initial.put("showGrid", true);
		initial.put("traceColor.Signal", new RGB(9, 9, 9));
		whenOpen(dialog -> {
			Spinner width = (Spinner) after(dialog, "Line Width:");
			width.setSelection(5);
			// Setting a value in code fires no event, so each change is followed by the event the
			// dialog reacts to.
			width.notifyListeners(SWT.Modify, new Event());
			Combo style = (Combo) after(dialog, "Line Style:");
			// Index 1 of the style combo is Dash, as the result shows.
			style.select(1);
			style.notifyListeners(SWT.Selection, new Event());
			Button grid = button(dialog, "Show Grid");
			grid.setSelection(false);
			grid.notifyListeners(SWT.Selection, new Event());
			press(dialog, "OK");
		});
		Map<String, Object> r = ChartConfigDialog.open(shell, initial, List.of(signal, temp), List.of(a));
		assertEquals(5, r.get("lineWidth"));
		assertEquals("Dash", r.get("traceType"));
		assertEquals(false, r.get("showGrid"));
		// A colour already in the map wins over the trace's own.
		assertEquals(new RGB(9, 9, 9), r.get("traceColor.Signal"));
		// Temp has no entry in the initial map, so the result holds its own trace colour, system
		// red.
		assertEquals(display.getSystemColor(SWT.COLOR_RED).getRGB(), r.get("traceColor.Temp"));
		assertEquals(a.getAnnotationColor().getRGB(), r.get("annotationColor.A1"));
		// The font size is the height of the annotation's font, here the system font.
		assertEquals(display.getSystemFont().getFontData()[0].getHeight(), r.get("annotationFontSize.A1"));
	}

	@Test
	public void cancelReturnsNull() {
		whenOpen(dialog -> press(dialog, "Cancel"));
		assertNull(ChartConfigDialog.open(shell, new HashMap<>(Map.of("lineWidth", 3))));
	}

	private Trace trace(String name, Axis x, Axis y, int color) {
		Trace t = new Trace(name, x, y, new CircularBufferDataProvider(true));
		t.setTraceColor(display.getSystemColor(color));
		return t;
	}

	/** Runs action on the dialog once it is shown. */
	private void whenOpen(Consumer<Shell> action) {
		// If no visible shell other than the parent exists yet, the check queues itself again, so
		// it keeps polling on the UI thread until open shows the dialog.
		display.asyncExec(() -> {
			for (Shell s : display.getShells())
				if (s != shell && s.isVisible()) {
					action.accept(s);
					return;
				}
			whenOpen(action);
		});
	}

	/** Presses the button of text in s. */
	static void press(Shell s, String text) {
		button(s, text).notifyListeners(SWT.Selection, new Event());
	}

	static Button button(Shell s, String text) {
		return (Button) find(s, c -> c instanceof Button && text.equals(((Button) c).getText()));
	}

	/** The control next to the label of text. */
	private static Control after(Shell dialog, String text) {
		Control label = find(dialog, c -> c instanceof Label && text.equals(((Label) c).getText()));
		Control[] row = label.getParent().getChildren();
		// The control must be the label's next sibling in the same parent.
		return row[List.of(row).indexOf(label) + 1];
	}

	/** The first control under c, c included, that p accepts; null if none. */
	private static Control find(Control c, Predicate<Control> p) {
		// Searches depth-first, testing c before its children and the children in their order, so
		// the first match in that order wins.
		if (p.test(c))
			return c;
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren()) {
				Control f = find(child, p);
				if (f != null)
					return f;
			}
		return null;
	}
}
