/*
 * Models an access-control device at an IP address, keeping its sensors in a list that Gson skips
 * as transient until addACSensorsAsComponents copies them into the device's components.
 */
package com.elnoto.v2.libraries.jsonobjects.ipdevice.accesscontrol;

import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class AccessControlDevice extends IPDevice {
	private transient List<ACSensor> acSensors = new ArrayList<>();

	public AccessControlDevice(InetAddress ipAddr) {
		super(ipAddr);
	}

	public List<ACSensor> getACSensors() {
		return acSensors;
	}

	/**
	 * Reports the sensors as child components of the device
	 */
	public void addACSensorsAsComponents() {
		// Appends without clearing, so a second call lists each sensor twice.
		getComponents().addAll(acSensors);
	}
}
