/*
 * Refreshes the memory renderings shown in the active workbench part. For each rendering
 * container, it takes the memory block behind the active rendering and handles it by type. A DSF
 * block has its memory service cache flushed on the session's executor, followed by a change
 * event. A peripheral block gets a background job that re-reads its register values and announces
 * a content change. Parts without a rendering site, containers without an active rendering, and
 * blocks of other types are skipped.
 */
package com.gs.live.view.memory;

import org.eclipse.cdt.dsf.concurrent.DsfRunnable;
import org.eclipse.cdt.dsf.debug.model.DsfMemoryBlock;
import org.eclipse.cdt.dsf.debug.service.ICachingService;
import org.eclipse.cdt.dsf.debug.service.IMemory;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.ui.memory.IMemoryRendering;
import org.eclipse.debug.ui.memory.IMemoryRenderingContainer;
import org.eclipse.debug.ui.memory.IMemoryRenderingSite;
import org.eclipse.embedcdt.debug.gdbjtag.core.memory.PeripheralMemoryBlockExtension;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class MemoryRefreshAction extends AbstractHandler {
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		IWorkbenchPart part = HandlerUtil.getActivePart(event);
		if (part == null) {
			return null;
		}

		// Only parts that adapt to a rendering site have containers to refresh; any other part
		// makes the handler do nothing.
		IMemoryRenderingSite site = part.getAdapter(IMemoryRenderingSite.class);
		if (site == null) {
			return null;
		}

		for (IMemoryRenderingContainer c : site.getMemoryRenderingContainers()) {
			IMemoryRendering view = c.getActiveRendering();
			if (view == null) {
				continue;
			}

			Object o = view.getMemoryBlock();

			if (o instanceof DsfMemoryBlock) {
				DsfMemoryBlock dsfBlock = (DsfMemoryBlock) o;
				String sessionId = dsfBlock.getContext().getSessionId();
				final DsfSession session = DsfSession.getSession(sessionId);
				// Blocks whose session is gone or inactive are skipped, with no flush and no
				// event.
				if (session == null) {
					continue;
				} else if (!session.isActive()) {
					continue;
				}
				final BundleContext bundleCtx = FrameworkUtil.getBundle(MemoryRefreshAction.class).getBundleContext();
				// DSF services are used on the session's executor thread, so the flush is queued
				// there and runs after execute returns.
				session.getExecutor().execute(new DsfRunnable() {
					@Override
					public void run() {
						// Disposing in finally releases the tracker's service references even if
						// lookup or flushing throws.
						DsfServicesTracker tracker = new DsfServicesTracker(bundleCtx, session.getId());
						try {
							IMemory mem = tracker.getService(IMemory.class);
							// Only a caching memory service has a cache to clear; other services
							// leave memory untouched.
							if (mem instanceof ICachingService) {
								((ICachingService) mem).flushCache(dsfBlock.getContext());
							}
						} finally {
							tracker.dispose();
						}
					}
				});
				// Fired right after queuing the flush, so listeners may see it before the flush
				// has run.
				DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] { new DebugEvent(dsfBlock, DebugEvent.CHANGE) });
			} else if (o instanceof PeripheralMemoryBlockExtension) {
				final PeripheralMemoryBlockExtension peripheralBlock = (PeripheralMemoryBlockExtension) o;
				final Job refreshJob = new Job("Refresh peripheral monitor") { //$NON-NLS-1$
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						try {
							peripheralBlock.updatePeripheralRenderingValues();

							DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] {
									new DebugEvent(peripheralBlock, DebugEvent.CHANGE, DebugEvent.CONTENT) });
						} catch (RuntimeException re) {
							// A runtime failure is logged under this bundle and the job returns
							// cancel, so no change event is sent.
							Platform.getLog(FrameworkUtil.getBundle(MemoryRefreshAction.class)).log(new Status(IStatus.ERROR,
									FrameworkUtil.getBundle(MemoryRefreshAction.class).getSymbolicName(),
									"Refresh peripheral monitor failed", re));
							return Status.CANCEL_STATUS;
						}
						return Status.OK_STATUS;
					}
				};

				// Scheduling returns at once; the handler returns null whichever blocks were
				// found.
				refreshJob.schedule();
			}

		}

		return null;
	}
}
