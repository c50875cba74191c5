// Stand-in for CDT DSF-GDB's org.eclipse.cdt.dsf.mi.service.command.AbstractMIControl (with the
// vendor's getRxsize()): the MI command control over gdb's input and output streams.
package org.eclipse.cdt.dsf.mi.service.command;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.debug.service.command.ICommandResult;
import org.eclipse.cdt.dsf.debug.service.command.ICommandToken;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIParser;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.gs.live.stubs.gdb.LiveCommands;

/**
 * Writes each queued command with a token and completes its monitor, on the session's executor,
 * with command.getResult() of the reply (an error status with gdb's message on ^error). Commands
 * whose operation starts with -live- are served by LiveCommands on a thread of their own.
 */
public abstract class AbstractMIControl implements IMICommandControl, LiveCommands.Gdb {
	private static final String ID = "com.gs.live.stubs.cdt";
	private static final String DROPPED = "^error,msg=\"reply dropped\"";

	private final DsfSession fSession;
	private final IDMContext fContext;
	private final MIParser fParser = new MIParser();
	private final AtomicInteger fNextToken = new AtomicInteger(1);
	/** Token → what waits for its result record: a queued command or a future of send(). */
	private final Map<Integer, Object> fPending = new ConcurrentHashMap<>();
	private final AtomicInteger fAwaited = new AtomicInteger();
	// one thread at most, which ends when idle
	private final ExecutorService fLive = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
			r -> new Thread(r, "-live- commands"));
	private OutputStream fOut;
	private volatile boolean fClosed;

	private class Queued<V extends MIInfo> implements ICommandToken {
		final MICommand<V> command;
		final DataRequestMonitor<V> rm;

		Queued(MICommand<V> command, DataRequestMonitor<V> rm) {
			this.command = command;
			this.rm = rm;
		}

		void complete(MIOutput output) {
			V result = command.getResult(output);
			rm.setData(result);
			if (result.isError())
				rm.setStatus(new Status(IStatus.ERROR, ID, result.getErrorMsg()));
			fAwaited.decrementAndGet();
			fSession.getExecutor().execute(rm::done);
		}
	}

	protected AbstractMIControl(DsfSession session) {
		fSession = session;
		fContext = session::getId;
	}

	/** Starts reading gdb's output on a thread of its own and writing commands to gdb's input. */
	protected void connect(InputStream gdbOut, OutputStream gdbIn) {
		fOut = gdbIn;
		Thread reader = new Thread(() -> read(gdbOut), "gdb reader " + fSession.getId());
		reader.setDaemon(true);
		reader.start();
	}

	/** Called on the reader thread once gdb's output has ended. */
	protected abstract void disconnected();

	@Override
	public DsfSession getSession() {
		return fSession;
	}

	@Override
	public IDMContext getContext() {
		return fContext;
	}

	/** The number of queued commands whose reply has not come yet. */
	public int getRxsize() {
		return fAwaited.get();
	}

	/** Completes every command still waiting for a reply with an error; replies that come later are ignored. */
	public void dropAwaitedReplies() {
		for (Integer token : fPending.keySet())
			finish(token, DROPPED);
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <V extends ICommandResult> ICommandToken queueCommand(ICommand<V> command, DataRequestMonitor<V> rm) {
		MICommand<?> mi = (MICommand<?>) command;
		Queued queued = new Queued(mi, rm);
		fAwaited.incrementAndGet();
		if (mi.getOperation().startsWith("-live-")) {
			fLive.execute(() -> {
				String reply;
				try {
					reply = LiveCommands.serve(this, mi.getOperation(), mi.getParameters());
				} catch (RuntimeException e) {
					reply = "^error,msg=\"" + e + "\"";
				}
				queued.complete(fParser.parse(reply));
			});
		} else {
			int token = fNextToken.getAndIncrement();
			fPending.put(token, queued);
			write(token, mi.constructCommand());
		}
		return queued;
	}

	/** Writes one MI command line and waits for its result record, returned without token. */
	@Override
	public String send(String miCommandLine) {
		CompletableFuture<String> reply = new CompletableFuture<>();
		int token = fNextToken.getAndIncrement();
		fPending.put(token, reply);
		write(token, miCommandLine);
		try {
			return reply.get();
		} catch (InterruptedException | ExecutionException e) {
			return DROPPED;
		}
	}

	private synchronized void write(int token, String line) {
		try {
			if (fClosed)
				throw new IOException("gdb has exited");
			fOut.write((token + line + "\n").getBytes(StandardCharsets.UTF_8));
			fOut.flush();
		} catch (IOException e) {
			finish(token, "^error,msg=\"" + e.getMessage() + "\"");
		}
	}

	private void read(InputStream gdbOut) {
		BufferedReader in = new BufferedReader(new InputStreamReader(gdbOut, StandardCharsets.UTF_8));
		List<String> oob = new ArrayList<>();
		try {
			for (String line; (line = in.readLine()) != null;) {
				int i = 0;
				while (i < line.length() && Character.isDigit(line.charAt(i)))
					i++;
				if (i > 0 && i < line.length() && line.charAt(i) == '^') {
					oob.add(line.substring(i));
					finish(Integer.parseInt(line.substring(0, i)), oob.toArray(new String[0]));
					oob.clear();
				} else if (line.startsWith("~") || line.startsWith("@") || line.startsWith("&")) {
					oob.add(line);
				}
			}
		} catch (IOException e) {
			// gdb's output is gone: the same as its end
		}
		fClosed = true;
		dropAwaitedReplies();
		disconnected();
	}

	/** Completes what waits for token with its reply: the stream records before it and its result record. */
	@SuppressWarnings("unchecked")
	private void finish(int token, String... reply) {
		Object waiting = fPending.remove(token);
		if (waiting instanceof Queued)
			((Queued<?>) waiting).complete(fParser.parse(reply));
		else if (waiting != null)
			((CompletableFuture<String>) waiting).complete(reply[reply.length - 1]);
	}
}
