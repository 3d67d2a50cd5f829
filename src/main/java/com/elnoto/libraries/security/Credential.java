/*
 * Pairs a user name with a password kept as a char array inside a KeyStore PasswordProtection,
 * read back through its getPassword.
 */
package com.elnoto.libraries.security;

import java.security.KeyStore.PasswordProtection;

/**
 * A user name and password of a device.
 */
public class Credential {
	private final String username;
	private final PasswordProtection protectedPassword;

	public Credential(String username, char[] password) {
		this.username = username;
		protectedPassword = new PasswordProtection(password);
	}

	public String getUsername() {
		return username;
	}

	public PasswordProtection getProtectedPassword() {
		return protectedPassword;
	}
}
