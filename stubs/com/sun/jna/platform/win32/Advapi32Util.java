package com.sun.jna.platform.win32;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for JNA's Advapi32Util: the registry calls of the RA startup, on a registry kept in the file
 * registry.ini of the settings folder (the system property ra.config, by default ./config).
 * The file holds a [ROOT\key path] line for each key, then a name=value line for each value;
 * a multi-string value has one line for each of its strings.
 * As the real one, it throws when the key or the value is missing, and never makes a key.
 */
public class Advapi32Util {

	public static String[] registryGetStringArray(String root, String key, String name) {
		return getValue(root, key, name).toArray(new String[0]);
	}

	public static int registryGetIntValue(String root, String key, String name) {
		// The first line must parse as an int; JNA throws unless the value is a REG_DWORD.
		return Integer.parseInt(getValue(root, key, name).get(0));
	}

	public static void registrySetStringArray(String root, String key, String name, String[] data) {
		setValue(root, key, name, Arrays.asList(data));
	}

	public static void registrySetIntValue(String root, String key, String name, int value) {
		setValue(root, key, name, List.of(String.valueOf(value)));
	}

	private static File registryFile() {
		return new File(System.getProperty("ra.config", "config"), "registry.ini");
	}

	private static Map<String, Map<String, List<String>>> readKeys() {
		Map<String, Map<String, List<String>>> keys = new LinkedHashMap<>();
		Map<String, List<String>> values = null;
		try {
			for(String line : registryFile().exists() ? Files.readAllLines(registryFile().toPath()) : List.<String>of()) {
				if(line.startsWith("[") && line.endsWith("]")) {
					values = new LinkedHashMap<>();
					keys.put(line.substring(1, line.length() - 1), values);
				} else if(values != null && line.contains("=")) {
					values.computeIfAbsent(line.substring(0, line.indexOf('=')), name -> new ArrayList<>()).add(line.substring(line.indexOf('=') + 1));
				}
			}
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		}
		return keys;
	}

	private static Map<String, List<String>> getKey(Map<String, Map<String, List<String>>> keys, String root, String key) {
		Map<String, List<String>> values = keys.get(root + "\\" + key);
		if(values == null) {
			// IllegalStateException here, where JNA throws Win32Exception.
			throw new IllegalStateException("The system cannot find the file specified: " + root + "\\" + key);
		}
		return values;
	}

	private static List<String> getValue(String root, String key, String name) {
		List<String> value = getKey(readKeys(), root, key).get(name);
		if(value == null) {
			throw new IllegalStateException("The system cannot find the file specified: " + name);
		}
		return value;
	}

	private static synchronized void setValue(String root, String key, String name, List<String> data) {
		Map<String, Map<String, List<String>>> keys = readKeys();
		getKey(keys, root, key).put(name, data);
		StringBuilder text = new StringBuilder();
		keys.forEach((path, values) -> {
			text.append('[').append(path).append("]\n");
			values.forEach((valueName, strings) -> strings.forEach(s -> text.append(valueName).append('=').append(s).append('\n')));
		});
		try {
			Files.writeString(registryFile().toPath(), text);
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
