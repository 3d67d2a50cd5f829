package com.elnoto.viakoolibraries.utils.log;

import com.elnoto.libraries.vnnjsonobjects.Events;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Tracks the events of the agent, logging each at its level.
 */
public class RockonTracker {
	private static Logger log = Logger.getLogger(RockonTracker.class);

	public static void addEvent(Events event) {
		// A null or unknown level name falls back to INFO; the event object is the message.
		log.log(Level.toLevel(event.getLevel(), Level.INFO), event);
	}
}
