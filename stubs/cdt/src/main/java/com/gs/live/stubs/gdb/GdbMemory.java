// Stands in for CDT DSF-GDB's memory service (IMemory with ICachingService): reads the target's
// memory with -data-read-memory-bytes and keeps each byte read until the cache is flushed.
package com.gs.live.stubs.gdb;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.cdt.dsf.concurrent.ImmediateDataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.ICachingService;
import org.eclipse.cdt.dsf.debug.service.IMemory;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIDataReadMemoryBytes;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.MemoryByte;

public class GdbMemory implements IMemory, ICachingService {
	private final IMICommandControl fControl;
	private final Map<BigInteger, MemoryByte> fCache = new HashMap<>();

	public GdbMemory(IMICommandControl control) {
		fControl = control;
	}

	/** Queues the command and waits for its reply: not on the session's executor, which completes it. */
	static <V extends MIInfo> V execute(IMICommandControl control, MICommand<V> command) throws DebugException {
		CompletableFuture<V> reply = new CompletableFuture<>();
		control.queueCommand(command, new ImmediateDataRequestMonitor<V>() {
			@Override
			protected void handleCompleted() {
				if (isSuccess())
					reply.complete(getData());
				else
					reply.completeExceptionally(new DebugException(getStatus()));
			}
		});
		try {
			return reply.get(10, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			throw (DebugException) e.getCause();
		} catch (InterruptedException | TimeoutException e) {
			throw new DebugException(Status.error(command.getOperation() + ": no reply from gdb", e));
		}
	}

	/** count bytes from address, read now. */
	public static MemoryByte[] read(IMICommandControl control, BigInteger address, int count) throws DebugException {
		return execute(control, new MIDataReadMemoryBytes(control.getContext(), "0x" + address.toString(16), 0, count))
				.getMIMemoryBlock();
	}

	@Override
	public MemoryByte[] getMemory(IDMContext context, BigInteger address, int count) throws DebugException {
		synchronized (fCache) {
			MemoryByte[] bytes = cached(address, count);
			if (bytes != null)
				return bytes;
		}
		// read without the lock: flushCache() runs on the session's executor, which completes the read
		MemoryByte[] bytes = read(fControl, address, count);
		synchronized (fCache) {
			for (int i = 0; i < count; i++)
				fCache.putIfAbsent(address.add(BigInteger.valueOf(i)), bytes[i]);
			return cached(address, count);
		}
	}

	/** The bytes from the cache, or null when it lacks one. */
	private MemoryByte[] cached(BigInteger address, int count) {
		MemoryByte[] bytes = new MemoryByte[count];
		for (int i = 0; i < count; i++) {
			if ((bytes[i] = fCache.get(address.add(BigInteger.valueOf(i)))) == null)
				return null;
		}
		return bytes;
	}

	@Override
	public void flushCache(IDMContext context) {
		synchronized (fCache) {
			fCache.clear();
		}
	}
}
