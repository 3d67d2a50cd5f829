/*
 * Holds a camera stream's recording drives in a set that is filled through its getter, plus an
 * optional set of retention match fields.
 */
package com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras;

import com.elnoto.libraries.types.FileRootPath;
import com.elnoto.v2.libraries.jsonobjects.Component;

import java.util.HashSet;
import java.util.Set;

/**
 * A stream of a camera, and the drives it is recorded on.
 */
public class Stream extends Component {
	private final Set<FileRootPath> recordingDriveLetters = new HashSet<>();
	/**
	 * Unlike the drive set, this field has no default, so getRetentionMatchFields returns null
	 * until setRetentionMatchFields is called.
	 */
	private Set<String> retentionMatchFields;

	public Set<FileRootPath> getRecordingDriveLetters() {
		return recordingDriveLetters;
	}

	public Set<String> getRetentionMatchFields() {
		return retentionMatchFields;
	}

	public void setRetentionMatchFields(Set<String> retentionMatchFields) {
		this.retentionMatchFields = retentionMatchFields;
	}
}
