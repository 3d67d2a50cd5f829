package com.elnoto.db.manufacturers;

/**
 * A maker of network devices, and the type of device it makes.
 */
public class Manufacturer {
	/**
	 * The deviceType values this class names.
	 */
	public static final String CAMERA = "camera";
	public static final String ACCESS_CONTROL = "accesscontrol";

	public String name;
	public String deviceType;

	public Manufacturer(String name, String deviceType) {
		this.name = name;
		this.deviceType = deviceType;
	}
}
