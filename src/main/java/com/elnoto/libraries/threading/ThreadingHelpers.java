package com.elnoto.libraries.threading;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ThreadingHelpers {

	/**
	 * Waits for the jobs, each for at most its own timeout and all for at most timeoutMillis, then cancels those still running
	 * and shuts the executor down.
	 * @param errorLog gets a line for each job that failed or was cancelled
	 * @throws ThreadCancellationException when a job was cancelled
	 */
	public static void finishThreads(Map<Future, ExtraInfoRunnable> futureRunnableMap, Vector<String> errorLog, ExecutorService executor, int timeoutMillis) throws ThreadCancellationException {
		// One deadline covers all jobs. For example, with 10000 overall and jobs of 8000 each: if
		// the first takes 8000, the second waits at most 2000.
		long deadline = System.currentTimeMillis() + timeoutMillis;
		boolean cancelled = false;
		try {
			for(Map.Entry<Future, ExtraInfoRunnable> entry : futureRunnableMap.entrySet()) {
				try {
					// Jobs are waited on in map iteration order. Once the deadline has passed the
					// wait is 0, so any job still running is cancelled at once.
					entry.getKey().get(Math.min(entry.getValue().getTimeoutMillis(), Math.max(0, deadline - System.currentTimeMillis())), TimeUnit.MILLISECONDS);
				} catch(ExecutionException e) {
					// A failed job is logged but does not count as cancelled.
					errorLog.add(entry.getValue().getInfo() + " failed: " + e.getCause());
				} catch(TimeoutException e) {
					entry.getKey().cancel(true);
					errorLog.add(entry.getValue().getInfo() + " was cancelled after timing out");
					cancelled = true;
				}
			}
		} catch(InterruptedException e) {
			// The interrupt flag is restored. The remaining jobs are not waited for, and
			// shutdownNow interrupts them.
			Thread.currentThread().interrupt();
			cancelled = true;
		} finally {
			// Runs on every path, so the executor takes no more work after this.
			executor.shutdownNow();
		}
		// Thrown after shutdown, by which point errorLog holds every line.
		if(cancelled) {
			throw new ThreadCancellationException();
		}
	}

	public static class ThreadCancellationException extends Exception {
	}
}
