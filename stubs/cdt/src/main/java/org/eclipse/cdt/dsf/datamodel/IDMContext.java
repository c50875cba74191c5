// Stand-in for CDT DSF's org.eclipse.cdt.dsf.datamodel.IDMContext.
package org.eclipse.cdt.dsf.datamodel;

/** Names the DSF session a command or memory block belongs to. */
public interface IDMContext {
	String getSessionId();
}
