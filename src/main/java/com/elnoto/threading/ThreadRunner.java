package com.elnoto.threading;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Runs a worker thread for each item of a collection, at most pool size at once, each one for at most the thread timeout.
 * @param <T> the type of the items
 */
public abstract class ThreadRunner<T> {
	protected static Logger log = Logger.getLogger(ThreadRunner.class);

	/**
	 * Defaults: one thread at a time, each item for at most one minute, the whole run for at most
	 * one hour.
	 */
	private long threadTimeout = 1L;
	private TimeUnit threadUnits = TimeUnit.MINUTES;
	private long poolTimeout = 1L;
	private TimeUnit poolUnits = TimeUnit.HOURS;
	private int poolSize = 1;

	protected abstract WorkerThread<T> getWorkerThread();

	protected abstract TimedFuture<T> getTimedFuture(WorkerThread<T> thread);

	public void setThreadTimeout(long timeout, TimeUnit units) {
		threadTimeout = timeout;
		threadUnits = units;
	}

	public void setPoolTimeout(long timeout, TimeUnit units) {
		poolTimeout = timeout;
		poolUnits = units;
	}

	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

	/**
	 * Runs the items, returning when each one is done or timed out
	 * @param items the work items
	 */
	public void execute(Collection<T> items) {
		// A new pool is made for each call, so separate runs never share threads. poolSize must be
		// at least 1, or newFixedThreadPool throws.
		ExecutorService pool = Executors.newFixedThreadPool(poolSize);
		for(T item : items) {
			WorkerThread<T> thread = getWorkerThread();
			thread.workObj = item;
			TimedFuture<T> future = getTimedFuture(thread);
			// Each pool thread starts one more thread for its item and waits on it, so up to twice
			// poolSize threads run at once.
			pool.execute(() -> future.run(threadTimeout, threadUnits));
		}
		// No new tasks are accepted after this, but tasks already queued still run.
		pool.shutdown();
		try {
			// With the defaults, 10 items that each time out take about 10 minutes, well inside
			// the hour.
			if(!pool.awaitTermination(poolTimeout, poolUnits)) {
				log.warn("Thread pool timed out");
				// Interrupts the waiting pool threads. Items that have not started yet are dropped
				// without reaching any hook.
				pool.shutdownNow();
			}
		} catch(InterruptedException e) {
			pool.shutdownNow();
			// Restores the interrupt flag so the caller still sees it.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The work on one item.
	 */
	public static abstract class WorkerThread<T> implements Callable<T> {
		protected T workObj;
	}

	/**
	 * Runs a worker thread and hands on how it ended.
	 */
	public static class TimedFuture<T> {
		private final WorkerThread<T> thread;

		public TimedFuture(WorkerThread<T> thread) {
			this.thread = thread;
		}

		void run(long timeout, TimeUnit units) {
			FutureTask<T> task = new FutureTask<>(thread);
			// The thread name carries the item's toString, so it shows in thread dumps and logs.
			new Thread(task, "Worker-" + thread.workObj).start();
			try {
				onSuccess(task.get(timeout, units));
			} catch(ExecutionException e) {
				onFailure(e, thread.workObj);
			} catch(TimeoutException | InterruptedException e) {
				// Interrupts the worker. A worker that ignores interrupts keeps running after
				// this.
				task.cancel(true);
				// A timeout and an interrupt of the waiting thread both reach onTimeout as an
				// InterruptedException.
				onTimeout(e instanceof InterruptedException ? (InterruptedException) e : new InterruptedException("Timed out after " + timeout + " " + units), thread.workObj);
			}
		}

		/**
		 * Subclasses may override these hooks. They run on the pool thread, not on the worker
		 * thread.
		 */
		protected void onSuccess(T result) {
			log.debug("Done: " + result);
		}

		protected void onTimeout(InterruptedException e, T workObj) {
			log.warn("Timed out: " + workObj);
		}

		protected void onFailure(ExecutionException e, T workObj) {
			log.warn("Failed: " + workObj + " - " + e.getCause());
		}
	}
}
