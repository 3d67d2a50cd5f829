package com.elnoto.viakoolibraries.utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Logs at debug level how long the steps of a job took.
 */
public class RuntimeService {
	private static Logger log = Logger.getLogger(RuntimeService.class);
	private static final String START = "start";

	private final Map<String, Long> timers = new HashMap<>();
	private final boolean printCheckpoints;

	public RuntimeService() {
		// Nothing is timed and checkpoint logs nothing until startTimer is called.
		this(false, false);
	}

	/**
	 * @param start whether to start timing now
	 * @param printCheckpoints whether checkpoint logs the time since then
	 */
	public RuntimeService(boolean start, boolean printCheckpoints) {
		this.printCheckpoints = printCheckpoints;
		if(start) {
			startTimer(START);
		}
	}

	public void startTimer(String name) {
		// Starting a name again restarts its timer.
		timers.put(name, System.currentTimeMillis());
	}

	public void checkpoint(String label) {
		if(printCheckpoints) {
			// Always measures from the "start" timer, whatever label is given.
			printTime(START, label);
		}
	}

	public void printTime(String name, String label) {
		Long start = timers.get(name);
		// A name never started logs nothing instead of failing.
		if(start != null) {
			log.debug(name + " - " + label + ": " + (System.currentTimeMillis() - start) + " ms");
		}
	}
}
