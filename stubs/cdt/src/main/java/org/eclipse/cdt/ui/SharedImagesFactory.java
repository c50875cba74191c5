// Stand-in for CDT UI's org.eclipse.cdt.ui.SharedImagesFactory.
package org.eclipse.cdt.ui;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;

/** Images of one bundle, keyed by their bundle-relative paths ("icons/..."). */
public class SharedImagesFactory {
	private final Bundle fBundle;
	private ImageRegistry fRegistry;

	public SharedImagesFactory(Plugin plugin) {
		this(plugin.getBundle());
	}

	SharedImagesFactory(Bundle bundle) {
		fBundle = bundle;
	}

	public ImageDescriptor getImageDescriptor(String key) {
		return registry(key).getDescriptor(key);
	}

	public Image getImage(String key) {
		return registry(key).get(key);
	}

	/** The registry, holding key's descriptor (the missing image when the bundle has no such file). */
	private synchronized ImageRegistry registry(String key) {
		if (fRegistry == null)
			fRegistry = new ImageRegistry(Display.getDefault());
		if (fRegistry.getDescriptor(key) == null) {
			URL url = FileLocator.find(fBundle, new Path(key), null);
			fRegistry.put(key, url == null ? ImageDescriptor.getMissingImageDescriptor() : ImageDescriptor.createFromURL(url));
		}
		return fRegistry;
	}
}
