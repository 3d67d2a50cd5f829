package com.elnoto.firmwareUpgrade;

import com.elnoto.driver.AxisDriver;
import com.elnoto.driver.CameraDetailService;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import javax.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class CameraDetailsFactory {
	/**
	 * One instance serves every camera.
	 */
	private final AxisDriver axisDriver = new AxisDriver();

	/**
	 * @return the driver of the camera, which also upgrades its firmware; Axis is the one driver, that refuses other cameras
	 */
	public CameraDetailService getCameraDetailService(Camera camera) {
		return axisDriver;
	}
}
