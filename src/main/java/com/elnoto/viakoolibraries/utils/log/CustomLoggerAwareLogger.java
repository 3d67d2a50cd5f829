package com.elnoto.viakoolibraries.utils.log;

import org.apache.log4j.Logger;

/**
 * A logger of the agent's libraries, writing to the log4j logger of its name.
 */
public class CustomLoggerAwareLogger {
	private final Logger logger;

	/**
	 * Instances come only from getLogger.
	 */
	private CustomLoggerAwareLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Log4j returns one Logger per name, so wrappers of the same name share its level and
	 * appenders.
	 */
	public static CustomLoggerAwareLogger getLogger(String name) {
		return new CustomLoggerAwareLogger(Logger.getLogger(name));
	}

	public void debug(Object message) {
		logger.debug(message);
	}

	public void info(Object message) {
		logger.info(message);
	}

	public void warn(Object message) {
		logger.warn(message);
	}

	public void error(Object message, Throwable t) {
		logger.error(message, t);
	}
}
