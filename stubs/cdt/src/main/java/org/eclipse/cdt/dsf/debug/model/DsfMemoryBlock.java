// Stand-in for CDT DSF's org.eclipse.cdt.dsf.debug.model.DsfMemoryBlock (declared for its callers only).
package org.eclipse.cdt.dsf.debug.model;

import org.eclipse.cdt.dsf.datamodel.IDMContext;

/** A memory block of a DSF session shown in the Memory view. */
public abstract class DsfMemoryBlock {
	public abstract IDMContext getContext();
}
