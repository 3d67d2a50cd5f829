package com.elnoto.libraries.types;

/**
 * A MAC address, written as six upper-case hex pairs separated by colons.
 */
public class MacAddress {
	private final String address;

	public MacAddress(String address) {
		// For example, " aa-bb-cc-11-22-33 " gives "AA:BB:CC:11:22:33". Only trims and rewrites;
		// nothing is validated.
		this.address = address.trim().replace('-', ':').toUpperCase();
	}

	@Override
	public String toString() {
		return address;
	}
}
