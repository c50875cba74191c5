// Stands in for CDT DSF-GDB's GDB backend and command control services and the probe vendor's
// hardware-debugging session: Debian's gdb in MI mode runs the target program on this machine.
package com.gs.live.stubs.gdb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.eclipse.cdt.dsf.debug.service.IMemory;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.cdt.dsf.mi.service.command.AbstractMIControl;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIParser;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;

/**
 * Starts gdb on a program and runs it in non-stop, async mode, so that the program keeps running
 * while variables and memory are read, in a new session with this control as its
 * IMICommandControl. The caller registers what else the session needs (its ILaunch), then calls
 * getSession().start(). When gdb has exited (terminate(), or its process ended) the session ends.
 */
public class GdbControl extends AbstractMIControl {
	private final Process fGdb;

	public GdbControl(String program) throws IOException {
		super(new DsfSession());
		fGdb = new ProcessBuilder("gdb", "-i", "mi2", "-nx", "-q").redirectErrorStream(true).start();
		connect(fGdb.getInputStream(), fGdb.getOutputStream());
		getSession().registerService(IMICommandControl.class, this);
		getSession().registerService(IMemory.class, new GdbMemory(this));
		getSession().registerModelAdapter(IMemoryBlockRetrieval.class, new GdbMemoryRetrieval(this));
		String load = new MICommand<>(getContext(), "-file-exec-and-symbols", new String[] { program }).constructCommand();
		for (String command : new String[] { "-gdb-set mi-async on", "-gdb-set non-stop on", "-inferior-tty-set /dev/null", load, "-exec-run" }) {
			String reply = send(command);
			if (reply.startsWith("^error")) {
				fGdb.destroy();
				throw new IOException(command + ": " + new MIInfo(new MIParser().parse(reply)).getErrorMsg());
			}
		}
	}

	/** gdb's process as others may hold it: its streams are this control's, so they are shown empty here. */
	public Process getProcess() {
		return new Process() {
			@Override
			public OutputStream getOutputStream() {
				return OutputStream.nullOutputStream();
			}

			@Override
			public InputStream getInputStream() {
				return InputStream.nullInputStream();
			}

			@Override
			public InputStream getErrorStream() {
				return InputStream.nullInputStream();
			}

			@Override
			public int waitFor() throws InterruptedException {
				return fGdb.waitFor();
			}

			@Override
			public int exitValue() {
				return fGdb.exitValue();
			}

			@Override
			public void destroy() {
				fGdb.destroy();
			}

			@Override
			public boolean isAlive() {
				return fGdb.isAlive();
			}

			@Override
			public ProcessHandle toHandle() {
				return fGdb.toHandle();
			}
		};
	}

	/** Has gdb exit, which kills the program; kills gdb if it is still there after 3 s. */
	public void terminate() {
		send("-gdb-exit");
		try {
			if (!fGdb.waitFor(3, TimeUnit.SECONDS))
				fGdb.destroyForcibly();
		} catch (InterruptedException e) {
			fGdb.destroyForcibly();
		}
	}

	@Override
	protected void disconnected() {
		try {
			fGdb.waitFor();
		} catch (InterruptedException e) {
			// the session ends all the same
		}
		getSession().end();
	}
}
