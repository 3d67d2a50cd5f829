package com.elnoto.libraries.types;

/**
 * The root of a file system, such as D: or /data/sd; the same with or without its trailing slash.
 */
public class FileRootPath {
	private final String path;

	public FileRootPath(String path) {
		// For example, "D:\" gives "D:" and "/data/sd/" gives "/data/sd". "/" becomes "", so
		// getAsStringWithSlash still gives "/".
		this.path = path.replace('\\', '/').replaceAll("/+$", "");
	}

	public String getAsStringWithSlash() {
		return path + "/";
	}

	public String getAsStringWithNoSlash() {
		return path;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof FileRootPath && path.equals(((FileRootPath) other).path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}
}
