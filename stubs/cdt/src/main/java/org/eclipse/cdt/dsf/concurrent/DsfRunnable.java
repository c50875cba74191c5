// Stand-in for CDT DSF's org.eclipse.cdt.dsf.concurrent.DsfRunnable.
package org.eclipse.cdt.dsf.concurrent;

/** A unit of work posted to a DSF session's executor. */
public abstract class DsfRunnable implements Runnable {
}
