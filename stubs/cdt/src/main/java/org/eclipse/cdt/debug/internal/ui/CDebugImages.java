// Stand-in for CDT debug UI's org.eclipse.cdt.debug.internal.ui.CDebugImages (placeholder images).
package org.eclipse.cdt.debug.internal.ui;

import org.eclipse.cdt.ui.CDTSharedImages;
import org.eclipse.swt.graphics.Image;

/** CDT debug UI images keyed "org.eclipse.cdt.debug.ui.<file>", read from icons/obj16/<file>. */
public class CDebugImages {
	private static final String PREFIX = "org.eclipse.cdt.debug.ui.";

	public static Image get(String key) {
		return CDTSharedImages.getImage("icons/obj16/" + key.substring(PREFIX.length()));
	}
}
