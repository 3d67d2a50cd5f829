/*
 * Resolves setting files against the folder in the ra.config system property, else config under
 * the working directory, and loads them as Properties. A missing file gives empty properties, so
 * get returns null; an unreadable one throws. basic.properties is read once, on first use of the
 * class.
 */
package com.elnoto.libraries.config;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * The settings of this recorder, read once from basic.properties in the settings folder
 * (the system property ra.config, by default ./config).
 */
public class BasicConfig {
	private static final Properties settings = load("basic.properties");

	public static File getConfigFile(String name) {
		return new File(System.getProperty("ra.config", "config"), name);
	}

	public static Properties load(String name) {
		Properties properties = new Properties();
		File file = getConfigFile(name);
		if(file.exists()) {
			try(Reader reader = new FileReader(file)) {
				properties.load(reader);
			} catch(IOException e) {
				throw new IllegalStateException("Can not read " + file, e);
			}
		}
		return properties;
	}

	public static String get(String key) {
		return settings.getProperty(key);
	}

	public static String getResourcePath() {
		return get("resourcePath");
	}

	public static boolean isTestSystem() {
		// Anything but true, ignoring case, including a missing key, gives false.
		return Boolean.parseBoolean(get("testSystem"));
	}

	public static String getHostName() {
		return get("hostName");
	}

	public static String getHostV2SerialNumber() {
		return get("serialNumber");
	}
}
