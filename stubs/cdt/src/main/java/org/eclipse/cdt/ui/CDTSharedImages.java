// Stand-in for CDT UI's org.eclipse.cdt.ui.CDTSharedImages (placeholder images under this bundle's icons/).
package org.eclipse.cdt.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.FrameworkUtil;

/** CDT's shared images, keyed by their paths in the CDT UI bundle ("icons/obj16/..."). */
public class CDTSharedImages {
	private static final SharedImagesFactory fFactory = new SharedImagesFactory(FrameworkUtil.getBundle(CDTSharedImages.class));

	public static Image getImage(String key) {
		return fFactory.getImage(key);
	}

	public static ImageDescriptor getImageDescriptor(String key) {
		return fFactory.getImageDescriptor(key);
	}
}
