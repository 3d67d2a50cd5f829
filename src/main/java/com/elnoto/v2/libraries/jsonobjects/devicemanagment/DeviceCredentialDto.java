/*
 * Captures the camera's numeric IP text when it is built, so credentials are requested by that
 * address alone.
 */
package com.elnoto.v2.libraries.jsonobjects.devicemanagment;

import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

/**
 * The device whose credentials are asked for.
 */
public class DeviceCredentialDto {
	private final String ipAddress;

	public DeviceCredentialDto(Camera camera) {
		ipAddress = camera.getIpAddr().getHostAddress();
	}

	public String getIpAddress() {
		return ipAddress;
	}
}
