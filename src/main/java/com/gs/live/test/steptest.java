/*
 * Console test driver with a timestamp formatter and a runner that bounces two tasks through a
 * single-thread scheduler, carrying a DSF RequestMonitor along. main starts the runner, sleeps 50
 * s, then shuts the scheduler down, which ends the chain.
 */
package com.gs.live.test;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class steptest {
	/**
	 * Formats the current time as the last three digits of the epoch seconds, a comma, and the
	 * milliseconds, each zero-padded to three digits; e.g. 1234567890123 ms gives "890,123", and 5
	 * s plus 7 ms gives "005,007".
	 */
	public static String getDebugTime() {
		StringBuilder traceBuilder = new StringBuilder();

		long time = System.currentTimeMillis();

		long seconds = (time / 1000) % 1000;

		// The two checks pad to three digits: 42 becomes "042" and 7 becomes "007".
		if (seconds < 100)
			traceBuilder.append('0');
		if (seconds < 10)
			traceBuilder.append('0');
		traceBuilder.append(seconds);
		traceBuilder.append(',');

		long millis = time % 1000;

		if (millis < 100)
			traceBuilder.append('0');
		if (millis < 10)
			traceBuilder.append('0');
		traceBuilder.append(millis);

		return traceBuilder.toString();
	}
	/**
	 * Alternates executeTask and executeNextTask through a one-thread scheduler with zero delay,
	 * so the chain keeps running until cancel().
	 */
	public static class DynamicIntervalTaskRunner {

	    private final ScheduledExecutorService executorService;
	    private final long desiredExecutionTime; // 目标执行时间

	    /**
	     * With one thread, the two halves never run at the same time.
	     */
	    public DynamicIntervalTaskRunner(long desiredExecutionTime) {
	        this.executorService = Executors.newScheduledThreadPool(1);
	        this.desiredExecutionTime = desiredExecutionTime;
	    }
	    public void start() {
	    	
	    	// handleCompleted runs only after done() is called, which here happens only in the
	    	// catch blocks when scheduling fails.
	    	RequestMonitor parentRequestMonitor = new RequestMonitor(ImmediateExecutor.getInstance(), null) {
	            @Override
	            protected void handleCompleted() {
	            	System.out.println("Additional logic after task completion");
	            }
	        };

	        executeTask(parentRequestMonitor); // 启动任务
	    }

	    /**
	     * After shutdownNow, the next schedule call in the running half throws
	     * RejectedExecutionException; its catch then marks the monitor with an error and completes
	     * it.
	     */
	    public void cancel() {
	        executorService.shutdownNow();
	    }


	    private void executeTask(RequestMonitor parentRequestMonitor) {
	    	// ImmediateExecutor runs the body on the calling thread: first the caller of start,
	    	// then the scheduler thread.
	    	ImmediateExecutor.getInstance().execute(() -> {

	    	try {

	            System.out.println("Executing Task A at " + System.currentTimeMillis());

	            // 调度下一个任务
	            executorService.schedule(() -> {
	           	 executeNextTask(parentRequestMonitor);
	           }, 0, TimeUnit.MILLISECONDS);

	    	}catch (Exception e) {
            parentRequestMonitor.setStatus(new Status(IStatus.ERROR, "YourPluginId", "Error executing Task A", e));
            // The chain ends here, so the monitor is completed once, when scheduling threw.
            parentRequestMonitor.done();
	    	}
			
	    	});

	    }

	    private void executeNextTask(RequestMonitor parentRequestMonitor) {
	    	ImmediateExecutor.getInstance().execute(() -> {
			// Only this half checks for cancellation; executeTask schedules unconditionally.
			if(parentRequestMonitor.isCanceled()) {
				return;
			}
            try {

	            System.out.println("Executing Task A (next) at " + System.currentTimeMillis());

	            // 调度 taskA 下一次执行
	    		executorService.schedule(() -> {
	    			 executeTask(parentRequestMonitor);
	    		}, 0, TimeUnit.MILLISECONDS);


            }catch (Exception e) {
                parentRequestMonitor.setStatus(new Status(IStatus.ERROR, "YourPluginId", "Error executing Task A (next)", e));
                parentRequestMonitor.done();
            }
            
	    	});

	    }

	}

	public static void main(String[] args) {
		DynamicIntervalTaskRunner runner = new DynamicIntervalTaskRunner(500); // 500ms

		runner.start();

		// 运行一段时间后停止
		try {
			Thread.sleep(50000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		runner.cancel();
	}

}
