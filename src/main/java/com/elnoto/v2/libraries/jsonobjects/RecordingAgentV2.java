/*
 * A mutable container for one report. Its four lists are created empty with the object and
 * returned directly, so callers fill them by adding to the returned lists. There are no setters,
 * and the lists are never null.
 */
package com.elnoto.v2.libraries.jsonobjects;

import com.elnoto.v2.libraries.jsonobjects.component.storage.Partition;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Volume;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.accesscontrol.AccessControlDevice;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * The report of this recording agent: its storage and the devices it records.
 */
public class RecordingAgentV2 {
	/**
	 * Each Volume also carries its own partition list, and that list is independent of this one.
	 */
	private final List<Partition> partitions = new ArrayList<>();
	private final List<Volume> volumes = new ArrayList<>();
	private final List<Camera> cameras = new ArrayList<>();
	private final List<AccessControlDevice> accessControlDevices = new ArrayList<>();

	public List<Partition> getPartitions() {
		return partitions;
	}

	public List<Volume> getVolumes() {
		return volumes;
	}

	public List<Camera> getCameras() {
		return cameras;
	}

	public List<AccessControlDevice> getAccessControlDevices() {
		return accessControlDevices;
	}
}
