/*
 * Answers whether anything, file or directory, exists at the path.
 */
package com.elnoto.libraries.utils;

import java.io.File;

public class FileSystemUtils {

	public static boolean FileExists(String path) {
		return new File(path).exists();
	}
}
