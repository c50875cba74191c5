// Stand-in for CDT DSF's org.eclipse.cdt.dsf.debug.service.IMemory.
package org.eclipse.cdt.dsf.debug.service;

/** The memory service of a DSF session. */
public interface IMemory {
}
