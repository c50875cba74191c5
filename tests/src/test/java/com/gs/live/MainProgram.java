package com.gs.live;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Runs a first-commit program's main on a thread of its own (which becomes its SWT UI thread),
 * lets a test look into its widgets on that thread, and closes its shells at the end.
 */
public class MainProgram implements AutoCloseable {

	private final Thread thread;
	private volatile Throwable error;

	private MainProgram(String name, Callable<?> body) {
		thread = new Thread(() -> {
			try {
				body.call();
			} catch (Throwable t) {
				error = t;
			}
		}, name);
		thread.setDaemon(true);
		thread.start();
	}

	/** Starts main and waits until it shows a shell. */
	public static MainProgram start(Class<?> main, String... args) throws InterruptedException {
		return start(main.getSimpleName(), () -> main.getMethod("main", String[].class).invoke(null, (Object) args));
	}

	/** Runs body on a thread of its own and waits until it shows a shell. */
	public static MainProgram start(String name, Callable<?> body) throws InterruptedException {
		MainProgram p = new MainProgram(name, body);
		long end = System.currentTimeMillis() + 15000;
		while (p.shell() == null && System.currentTimeMillis() < end && p.thread.isAlive())
			Thread.sleep(50);
		if (p.shell() == null)
			throw new AssertionError("no shell shown", p.error);
		return p;
	}

	public Display display() {
		return Display.findDisplay(thread);
	}

	/** The first visible shell, or null. */
	public Shell shell() {
		Display d = display();
		if (d == null || d.isDisposed())
			return null;
		AtomicReference<Shell> s = new AtomicReference<>();
		try {
			d.syncExec(() -> {
				for (Shell sh : d.getShells())
					if (sh.isVisible() && s.get() == null)
						s.set(sh);
			});
		} catch (NullPointerException e) {
			// findDisplay already sees a Display its constructor has not finished: none yet
			return null;
		}
		return s.get();
	}

	/** Runs the supplier on the program's UI thread. */
	public <T> T sync(Supplier<T> supplier) {
		AtomicReference<T> r = new AtomicReference<>();
		display().syncExec(() -> r.set(supplier.get()));
		return r.get();
	}

	public boolean isAlive() {
		return thread.isAlive();
	}

	@Override
	public void close() throws InterruptedException {
		Display d = display();
		if (d != null && !d.isDisposed())
			d.asyncExec(() -> {
				for (Shell s : d.getShells())
					s.dispose();
			});
		thread.join(5000);
	}
}
