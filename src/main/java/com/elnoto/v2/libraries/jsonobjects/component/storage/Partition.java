/*
 * A storage partition component that holds a set of root paths. addDirectory wraps each string in
 * a FileRootPath, and the set drops duplicates according to FileRootPath equality.
 */
package com.elnoto.v2.libraries.jsonobjects.component.storage;

import com.elnoto.libraries.types.FileRootPath;
import com.elnoto.v2.libraries.jsonobjects.Component;

import java.util.HashSet;
import java.util.Set;

public class Partition extends Component {
	private final Set<FileRootPath> directories = new HashSet<>();

	public Set<FileRootPath> getDirectories() {
		return directories;
	}

	public void addDirectory(String directory) {
		directories.add(new FileRootPath(directory));
	}
}
