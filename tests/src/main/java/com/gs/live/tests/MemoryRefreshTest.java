/*
 * Checks that the Refresh Memory command makes a monitor of g_counter read again, once for a DSF
 * block and once for a peripheral block, and that a block of a terminated session does not stop
 * the refresh of the next container. One launch is shared by the class, and each test stores its
 * block in the block field so that removeMonitor can drop it. showThenRefresh shows the block in a
 * Memory view table rendering, checks that the bytes stay the same without the command, then runs
 * the command and waits for them to change. The third test calls MemoryRefreshAction directly on a
 * workbench part built from dynamic proxies and watches CHANGE debug events.
 */
package com.gs.live.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.eclipse.cdt.dsf.debug.model.DsfMemoryBlock;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;
import org.eclipse.debug.core.model.IMemoryBlockRetrievalExtension;
import org.eclipse.debug.core.model.MemoryByte;
import org.eclipse.debug.internal.ui.memory.provisional.AbstractAsyncTableRendering;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.memory.IMemoryRendering;
import org.eclipse.debug.ui.memory.IMemoryRenderingContainer;
import org.eclipse.debug.ui.memory.IMemoryRenderingSite;
import org.eclipse.embedcdt.debug.gdbjtag.core.memory.PeripheralMemoryBlockExtension;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.gs.live.view.memory.MemoryRefreshAction;

/** Job 20: the Memory view's Refresh Memory command on a monitor of g_counter, which changes every ms; a block of an ended session is passed over. */
public class MemoryRefreshTest {
	/**
	 * One launch serves every test in the class: startSession starts it before the first test and
	 * endSession terminates it after the last.
	 */
	private static ILaunch launch;
	/**
	 * Cast to the extension interface so that an expression such as "&g_counter" can be turned
	 * into a block; an adapter of another type fails the class setup with a ClassCastException.
	 */
	private static IMemoryBlockRetrievalExtension retrieval;
	private IMemoryBlock block;

	@BeforeClass
	public static void startSession() throws Exception {
		launch = LiveLaunch.start();
		retrieval = (IMemoryBlockRetrievalExtension) launch.getAdapter(IMemoryBlockRetrieval.class);
	}

	@AfterClass
	public static void endSession() throws Exception {
		LiveLaunch.terminate(launch);
	}

	@After
	public void removeMonitor() {
		// Runs after every test, passed or failed, so that one test's monitor is not left in the
		// manager for the next.
		DebugPlugin.getDefault().getMemoryBlockManager().removeMemoryBlocks(new IMemoryBlock[] { block });
	}

	@Test
	public void dsfBlockKeepsItsBytesUntilTheCommandFlushesTheCache() throws Exception {
		block = retrieval.getExtendedMemoryBlock("&g_counter", launch);
		assertTrue(block instanceof DsfMemoryBlock);
		showThenRefresh((IMemoryBlockExtension) block);
	}

	@Test
	public void peripheralBlockIsReadAgainByTheCommand() throws Exception {
		// The address of g_counter is taken from an extended block, then the plain getMemoryBlock
		// call asks for 4 bytes at that address, which must yield the peripheral block type.
		BigInteger counter = retrieval.getExtendedMemoryBlock("&g_counter", launch).getBigBaseAddress();
		block = retrieval.getMemoryBlock(counter.longValue(), 4);
		assertTrue(block instanceof PeripheralMemoryBlockExtension);
		showThenRefresh((IMemoryBlockExtension) block);
	}

	@Test
	public void aBlockOfAnEndedSessionIsPassedOverAndTheNextContainerRefreshed() throws Exception {
		// A second launch is started and terminated so that old belongs to a session that has
		// ended before the command runs.
		ILaunch ended = LiveLaunch.start();
		IMemoryBlock old = ((IMemoryBlockRetrievalExtension) ended.getAdapter(IMemoryBlockRetrieval.class))
				.getExtendedMemoryBlock("&g_counter", ended);
		LiveLaunch.terminate(ended);
		block = retrieval.getExtendedMemoryBlock("&g_counter", launch);
		// Debug events may be delivered off the UI thread while waitFor reads the list on it,
		// hence a thread-safe list.
		List<Object> changed = new CopyOnWriteArrayList<>();
		IDebugEventSetListener listener = events -> Arrays.stream(events)
				.filter(e -> e.getKind() == DebugEvent.CHANGE).forEach(e -> changed.add(e.getSource()));
		DebugPlugin.getDefault().addDebugEventListener(listener);
		try {
			// a memory rendering site whose first container shows the ended session's block
			IMemoryRenderingContainer[] containers = Arrays.stream(new IMemoryBlock[] { old, block })
					.map(b -> proxy(IMemoryRenderingContainer.class, "getActiveRendering", proxy(IMemoryRendering.class, "getMemoryBlock", b)))
					.toArray(IMemoryRenderingContainer[]::new);
			// The part answers getAdapter with the rendering site for any class asked, and the
			// site lists the ended session's container before the current one.
			IWorkbenchPart part = proxy(IWorkbenchPart.class, "getAdapter",
					proxy(IMemoryRenderingSite.class, "getMemoryRenderingContainers", containers));
			EvaluationContext context = new EvaluationContext(null, part);
			context.addVariable(ISources.ACTIVE_PART_NAME, part);
			// The handler is called directly, with no command or trigger; the context holds the
			// part both as its default variable and as the active part.
			new MemoryRefreshAction().execute(new ExecutionEvent(null, Collections.emptyMap(), null, context));
			// Passes only if a CHANGE event whose source is the current session's block arrives
			// within 5 seconds, so the ended block in the first container must not keep the second
			// from being refreshed.
			assertTrue(UI.waitFor(() -> changed.contains(block), 5000));
		} finally {
			DebugPlugin.getDefault().removeDebugEventListener(listener);
		}
	}

	/** An instance of the interface whose method of that name returns the value, and every other null. */
	private static <T> T proxy(Class<T> type, String method, Object value) {
		// equals, hashCode and toString also reach this handler; unless one of them is the method
		// named it returns null, and a null for a primitive return type makes the proxy throw
		// NullPointerException.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, m, args) -> m.getName().equals(method) ? value : null));
	}

	private void showThenRefresh(IMemoryBlockExtension block) throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// the launch selected in the Debug view, as the Memory view shows the monitors of its session
		ISelectionProvider debugView = page.showView(IDebugUIConstants.ID_DEBUG_VIEW).getSite().getSelectionProvider();
		// The selection is set again on every poll until the debug context reports the launch, for
		// up to 10 seconds.
		assertTrue(UI.waitFor(() -> {
			debugView.setSelection(new TreeSelection(new TreePath(new Object[] { launch })));
			return DebugUITools.getDebugContext() == launch;
		}, 10000));
		DebugPlugin.getDefault().getMemoryBlockManager().addMemoryBlocks(new IMemoryBlock[] { block });
		IViewPart view = page.showView(IDebugUIConstants.ID_MEMORY_VIEW);
		IMemoryRenderingContainer container = ((IMemoryRenderingSite) view).getContainer(IDebugUIConstants.ID_RENDERING_VIEW_PANE_1);
		AbstractAsyncTableRendering rendering = (AbstractAsyncTableRendering) DebugUITools.getMemoryRenderingManager()
				.getPrimaryRenderingType(block).createRendering();
		rendering.init(container, block);
		container.addMemoryRendering(rendering);
		// Selecting the base address makes getSelectedAsBytes return the bytes of g_counter; 4
		// readable bytes print as 8 hex characters, so a shorter string means they are not loaded
		// yet.
		rendering.goToAddress(block.getBigBaseAddress());
		Supplier<String> shown = () -> hex(rendering.getSelectedAsBytes());
		assertTrue("g_counter shown", UI.waitFor(() -> shown.get().length() == 8, 10000));
		String first = shown.get();
		// g_counter changes many times in these 300 ms, so equal bytes afterwards show that
		// neither the block nor the view read the target again.
		UI.spin(300);
		// read again, the block gives the bytes first read: from the cache, or the registers' values
		assertEquals(first, hex(block.getBytesFromAddress(block.getBigBaseAddress(), 4)));
		assertEquals(first, shown.get());

		page.activate(view);
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.gs.live.memoryRefresh", null);
		// The wait result is not checked here; assertNotEquals then fails with both values if the
		// shown bytes never changed.
		UI.waitFor(() -> !first.equals(shown.get()), 10000);
		assertNotEquals(first, shown.get());
	}

	/** The readable bytes in hex. */
	private static String hex(MemoryByte[] bytes) {
		StringBuilder s = new StringBuilder();
		// Unreadable bytes are dropped, so the string can be shorter than twice the array length;
		// %02x on a byte of value -1 gives "ff".
		for (MemoryByte b : bytes) {
			if (b.isReadable())
				s.append(String.format("%02x", b.getValue()));
		}
		return s.toString();
	}
}
