package com.elnoto.libraries.vnnjsonobjects;

/**
 * An event of the agent: what happened, the id it belongs to, and its log level.
 */
public class Events {
	private final String name;
	private final String id;
	private final String level;

	public Events(String name, String id, String level) {
		this.name = name;
		this.id = id;
		this.level = level;
	}

	public String getLevel() {
		return level;
	}

	@Override
	public String toString() {
		// Only the name and id are shown; the level is left out of the text.
		return name + " [" + id + "]";
	}
}
