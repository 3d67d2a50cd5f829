package com.elnoto.viakoolibraries.utils.log;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * A log4j logger made by the custom logger factory of the agent.
 */
public class CustomLoggerAwareLogger extends Logger {

	protected CustomLoggerAwareLogger(String name) {
		super(name);
	}

	public static CustomLoggerAwareLogger getLogger(String name) {
		return (CustomLoggerAwareLogger) LogManager.getLogger(name, CustomLoggerAwareLogger::new);
	}
}
