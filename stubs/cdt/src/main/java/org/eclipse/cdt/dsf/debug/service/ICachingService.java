// Stand-in for CDT DSF's org.eclipse.cdt.dsf.debug.service.ICachingService.
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.datamodel.IDMContext;

/** A service that caches what it reads from the target. */
public interface ICachingService {
	void flushCache(IDMContext context);
}
