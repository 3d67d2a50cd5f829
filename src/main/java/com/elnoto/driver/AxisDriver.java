/*
 * Talks to one maker's cameras over plain HTTP on port 80, with basic authentication on each
 * request. addDetails reads the firmware version with a GET and stores the text after the expected
 * prefix on the camera. upgradeFirmware streams the firmware file in a POST body and treats any
 * status but 200 as failure. Both open their connection through connect, which sets 30-second
 * timeouts.
 */
package com.elnoto.driver;

import com.elnoto.db.firmware.FirmwareUpgradeDto.CameraTarget;
import com.elnoto.libraries.security.Credential;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import org.apache.commons.io.IOUtils;

/**
 * Drives Axis cameras through VAPIX over HTTP on port 80, the credentials given as basic authentication.
 */
public class AxisDriver implements CameraDetailService, FirmwareUpgradeService {
	private static final String MANUFACTURER = "Axis";
	private static final String VERSION_PARAM = "root.Properties.Firmware.Version=";
	private static final String VERSION_PATH = "/axis-cgi/param.cgi?action=list&group=Properties.Firmware.Version";
	private static final String UPGRADE_PATH = "/axis-cgi/firmwareupgrade.cgi";
	private static final int TIMEOUT_MILLIS = 30000;

	@Override
	public void addDetails(Camera camera, Credential credential) throws IOException {
		// Any other maker, or none, is refused before a request goes out; the match ignores case.
		if(!MANUFACTURER.equalsIgnoreCase(camera.getManufacturer())) {
			throw new UnsupportedOperationException("No driver for manufacturer " + camera.getManufacturer());
		}
		HttpURLConnection connection = connect(camera.getIpAddr(), VERSION_PATH, credential.getUsername(), String.valueOf(credential.getProtectedPassword().getPassword()));
		// Reading the stream sends the request; an HTTP error status surfaces here as an
		// IOException.
		String answer = IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8).trim();
		if(!answer.startsWith(VERSION_PARAM)) {
			throw new IOException("Unexpected answer: " + answer);
		}
		// The version is the rest of the answer after the prefix, e.g. the prefix followed by
		// 9.80.1 stores 9.80.1.
		camera.setCameraFirmwareVersion(answer.substring(VERSION_PARAM.length()));
	}

	@Override
	public void upgradeFirmware(CameraTarget target, String filePath) throws IOException {
		// The target's address is kept as text in the database and parsed back here.
		HttpURLConnection connection = connect(InetAddressUtils.forString(target.getIpAddress()), UPGRADE_PATH, target.getUsername(), target.getPassword());
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/octet-stream");
		// The body is written and closed before the status is read; getResponseCode waits for the
		// camera's answer.
		try(OutputStream out = connection.getOutputStream()) {
			Files.copy(Paths.get(filePath), out);
		}
		if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("Firmware upgrade refused: HTTP " + connection.getResponseCode());
		}
	}

	private static HttpURLConnection connect(InetAddress address, String path, String username, String password) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http", InetAddressUtils.toUriString(address), 80, path).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
		return connection;
	}
}
