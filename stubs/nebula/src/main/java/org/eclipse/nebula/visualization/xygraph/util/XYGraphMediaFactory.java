// Stand-in for Nebula XYGraph's org.eclipse.nebula.visualization.xygraph.util.XYGraphMediaFactory.
package org.eclipse.nebula.visualization.xygraph.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/** The graph's shared images, loaded once from this bundle by path; null for one it does not hold. */
public class XYGraphMediaFactory {
	private static final XYGraphMediaFactory INSTANCE = new XYGraphMediaFactory();
	private final Map<String, Image> images = new HashMap<>();

	public static XYGraphMediaFactory getInstance() {
		return INSTANCE;
	}

	public Image getImage(String path) {
		return images.computeIfAbsent(path, p -> {
			try (InputStream in = XYGraphMediaFactory.class.getResourceAsStream("/" + p)) {
				return in == null ? null : new Image(Display.getCurrent(), in);
			} catch (IOException e) {
				return null;
			}
		});
	}
}
