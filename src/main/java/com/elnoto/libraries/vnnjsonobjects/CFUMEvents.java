package com.elnoto.libraries.vnnjsonobjects;

/**
 * The events of a camera firmware upgrade.
 */
public enum CFUMEvents {
	THREAD_TIMEOUT, NO_CREDENTIALS, NOT_SUPPORTED, NO_START_VERSION, MATCHES_EXPECTED, START_FAILED, STARTED, REVERTED, SUCCESS, UNEXPECTED_VERSION;

	/**
	 * The enum constant's own name, so renaming a constant changes the event name it reports.
	 */
	public String getEventName() {
		return name();
	}
}
