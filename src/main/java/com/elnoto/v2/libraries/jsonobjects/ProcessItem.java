/*
 * Holds a process's working directory, or an empty string where the OS does not show it.
 */
package com.elnoto.v2.libraries.jsonobjects;

/**
 * A local process.
 */
public class ProcessItem {
	private final String executableCWD;

	public ProcessItem(String executableCWD) {
		this.executableCWD = executableCWD;
	}

	public String getExecutableCWD() {
		return executableCWD;
	}
}
