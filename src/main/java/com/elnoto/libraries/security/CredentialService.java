package com.elnoto.libraries.security;

import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.DeviceCredentialDto;

import java.util.Properties;

import javax.enterprise.context.ApplicationScoped;

import org.apache.commons.lang3.StringUtils;

/**
 * The stored device credentials: credentials.properties in the settings folder, a line address=username:password for each device.
 */
@ApplicationScoped
public class CredentialService {
	private final Properties credentials = BasicConfig.load("credentials.properties");

	/**
	 * @return the stored credentials of the device, or null when none are stored
	 */
	public Credential getCredentials(DeviceCredentialDto device) {
		// Looked up by the exact string getIpAddress returns.
		String credential = credentials.getProperty(device.getIpAddress());
		// Split at the first colon, so the password may hold colons and the username can't. For
		// example, "admin:a:b" gives "admin" and "a:b". With no colon the whole value is the
		// username and the password is empty.
		return credential == null ? null : new Credential(StringUtils.substringBefore(credential, ":"), StringUtils.substringAfter(credential, ":").toCharArray());
	}

	public Credential getEmptyCredentials() {
		return new Credential("", new char[0]);
	}
}
