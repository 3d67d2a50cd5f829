package com.elnoto.libraries.threading;

/**
 * A job to run on a thread pool, with a description for the error log and its own timeout.
 */
public abstract class ExtraInfoRunnable implements Runnable {
	private final String info;
	/**
	 * The longest finishThreads waits for this job, in milliseconds.
	 */
	private final int timeoutMillis;

	public ExtraInfoRunnable(String info, int timeoutMillis) {
		this.info = info;
		this.timeoutMillis = timeoutMillis;
	}

	public abstract void job();

	@Override
	public void run() {
		// run only delegates to job. info and timeoutMillis are read by
		// ThreadingHelpers.finishThreads.
		job();
	}

	public String getInfo() {
		return info;
	}

	public int getTimeoutMillis() {
		return timeoutMillis;
	}
}
