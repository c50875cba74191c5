// Stand-in for Nebula Opal's org.eclipse.nebula.widgets.opal.preferencewindow.widgets.PWColorChooser.
package org.eclipse.nebula.widgets.opal.preferencewindow.widgets;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;

/** An RGB, shown as a swatch on a button that opens the colour dialog. */
public class PWColorChooser extends PWWidget {

	public PWColorChooser(String label, String key) {
		super(label, key);
	}

	@Override
	public void build(Composite parent, Map<String, Object> values) {
		addLabel(parent);
		Button b = new Button(parent, SWT.PUSH);
		swatch(b, (RGB) values.get(key));
		b.addListener(SWT.Selection, e -> {
			ColorDialog d = new ColorDialog(b.getShell());
			d.setRGB((RGB) values.get(key));
			RGB rgb = d.open();
			if (rgb != null) {
				values.put(key, rgb);
				swatch(b, rgb);
			}
		});
		b.addListener(SWT.Dispose, e -> swatch(b, null));
	}

	/** Shows rgb on the button (nothing for null), disposing the swatch shown before. */
	private static void swatch(Button b, RGB rgb) {
		Image old = b.getImage();
		Image image = null;
		if (rgb != null) {
			image = new Image(b.getDisplay(), 32, 14);
			GC gc = new GC(image);
			gc.setBackground(new Color(rgb));
			gc.fillRectangle(0, 0, 32, 14);
			gc.drawRectangle(0, 0, 31, 13);
			gc.dispose();
		}
		if (!b.isDisposed())
			b.setImage(image);
		if (old != null)
			old.dispose();
	}
}
