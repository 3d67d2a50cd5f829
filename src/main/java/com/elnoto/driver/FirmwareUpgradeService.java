package com.elnoto.driver;

import com.elnoto.db.firmware.FirmwareUpgradeDto.CameraTarget;

import java.io.IOException;

/**
 * Starts the firmware upgrade of a camera.
 */
public interface FirmwareUpgradeService {

	/**
	 * filePath is the firmware file sent to the camera.
	 */
	void upgradeFirmware(CameraTarget target, String filePath) throws IOException;
}
