/*
 * Models a camera at an IP address with its firmware version, and keeps its streams in a transient
 * list that reaches the serialized components only once addStreamsAsComponents runs.
 */
package com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras;

import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class Camera extends IPDevice {
	private String cameraFirmwareVersion;
	private transient List<Stream> streams = new ArrayList<>();

	public Camera(String ipAddr) {
		super(ipAddr);
	}

	public Camera(InetAddress ipAddr) {
		super(ipAddr);
	}

	public String getCameraFirmwareVersion() {
		return cameraFirmwareVersion;
	}

	public void setCameraFirmwareVersion(String cameraFirmwareVersion) {
		this.cameraFirmwareVersion = cameraFirmwareVersion;
	}

	public List<Stream> getStreams() {
		return streams;
	}

	/**
	 * Reports the streams as child components of the camera
	 */
	public void addStreamsAsComponents() {
		// Adds to the existing components without clearing, so calling twice lists each stream
		// twice.
		getComponents().addAll(streams);
	}
}
