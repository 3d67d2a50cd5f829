package com.elnoto.driver;

import com.elnoto.libraries.security.Credential;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import java.io.IOException;

/**
 * Reads the details of a camera from the camera itself.
 */
public interface CameraDetailService {

	/**
	 * Adds the details of the camera, such as its firmware version
	 * @throws UnsupportedOperationException for a camera this driver can't drive
	 */
	void addDetails(Camera camera, Credential credential) throws IOException;
}
