/*
 * Exercises RecordingAgent and ACDeviceInfo against local addresses. The first test seeds the ACS
 * camera table, holds one TCP connection open to an AxisCamera server and pushes traffic over
 * another. It then runs report to see which detection methods find each camera, closes everything
 * and runs checkOffline on the same objects. The second test builds a veth link with a permanent
 * ARP entry and shows that access-control devices are reported from it only while
 * forceLevel0Support is set.
 */
package com.cysalio.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import camera.AxisCamera;
import com.elnoto.config.RAConfigService;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.platform.BeanHolder;
import com.elnoto.platform.WeldTest;
import com.elnoto.v2.discovery.ipdevices.ACDeviceInfo;
import com.elnoto.v2.discovery.ipdevices.CameraDeviceInfo;
import com.elnoto.v2.discovery.managment.AcmsFactory;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.accesscontrol.AccessControlDevice;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecordingAgentTest extends WeldTest {

	@Test
	void reportsTheCamerasOfAcsThenChecksThemOffline(@TempDir Path dir) throws Exception {
		// Two cameras known to ACS, one recording to a drive-letter path and one to a Unix path;
		// the report is expected to turn these into the partitions E: and /.
		execute("acs.url", "DELETE FROM camera; INSERT INTO camera(address, mac, recording_path) VALUES "
				+ "('127.0.0.6', '00:40:8c:00:00:06', 'E:/Recordings'), ('127.0.0.7', '00:02:d1:00:00:07', '/recordings')");
		AxisCamera axisCamera = new AxisCamera("127.0.0.6", "9.80.1", "root", "pass");
		// the recording process of ACS, connected to the Axis camera
		Path acsService = Files.copy(Paths.get("/bin/bash"), dir.resolve("acsservice"), StandardCopyOption.COPY_ATTRIBUTES);
		Process recorder = new ProcessBuilder(acsService.toString(), "-c", "exec 3<>/dev/tcp/127.0.0.6/80; read -t 60 -u 3").start();
		// another process that sends the other camera enough data
		ServerSocket otherCamera = new ServerSocket(80, 1, InetAddress.getByName("127.0.0.7"));
		Socket client = new Socket("127.0.0.7", 80);
		OutputStream out = client.getOutputStream();
		// The accepted side reads all 30000 bytes, so the transfer has finished before the report
		// runs; the 500 ms pause adds time before the report starts.
		out.write(new byte[30000]);
		Socket accepted = otherCamera.accept();
		accepted.getInputStream().readNBytes(30000);
		Thread.sleep(500);

		CameraDeviceInfo cameraDeviceInfo = BeanHolder.getBean(CameraDeviceInfo.class);
		RecordingAgentV2 agent = RecordingAgent.report(cameraDeviceInfo, BeanHolder.getBean(ACDeviceInfo.class));
		// Keys the cameras by address text, so two cameras with the same address would make toMap
		// throw.
		Map<String, Camera> cameras = agent.getCameras().stream().collect(Collectors.toMap(camera -> camera.getIpAddr().getHostAddress(), Function.identity()));
		Camera recorded = cameras.get("127.0.0.6");
		// The camera held by acsservice is found by DMS, PING and NETSTAT, while the camera that
		// only received data is expected without NETSTAT.
		assertEquals(Set.of("DMS", "PING", "NETSTAT"), recorded.getDetectMethods());
		assertEquals("Axis", recorded.getManufacturer());
		assertEquals("9.80.1", recorded.getCameraFirmwareVersion());
		assertTrue(recorded.getOnline());
		// The first component's refs pair the Axis device-management entry, with classTypeOverride
		// set to Vms, with a partition named after the drive of E:/Recordings, whose id tokens
		// carry the directory.
		assertEquals(Set.of(Map.of("classType", "Dms", "identifier", "AxisInfo", "idTokens", Map.of(), "classTypeOverride", "Vms"),
				Map.of("classType", "Partition", "identifier", "E:", "idTokens", Map.of("directory", "E:"))), recorded.getComponents().get(0).getRefs());
		Camera sending = cameras.get("127.0.0.7");
		assertEquals(Set.of("DMS", "PING"), sending.getDetectMethods());
		assertTrue(sending.getOnline());
		// /recordings yields a partition identified as / with no id tokens.
		assertTrue(sending.getComponents().get(0).getRefs().contains(Map.of("classType", "Partition", "identifier", "/", "idTokens", Map.of())));

		// Each connection, the server socket and the AxisCamera are closed first; checkOffline
		// then updates the same Camera objects, which is why recorded and sending can be asserted
		// directly.
		recorder.destroy();
		recorder.waitFor();
		client.close();
		accepted.close();
		otherCamera.close();
		axisCamera.stop();
		RecordingAgent.checkOffline(cameraDeviceInfo, agent.getCameras());
		assertFalse(recorded.getOnline());
		assertFalse(sending.getOnline());
	}

	@Test
	void onlyForcedLevel0SupportReportsAccessControlDevicesOfTheArpTable() throws Exception {
		// a host of an access-control maker in the ARP table of a test link
		Executor.Exec("ip link add ra-test0 type veth peer name ra-test1 && ip addr add 198.18.0.1/24 dev ra-test0 && ip link set ra-test0 up && ip link set ra-test1 up"
				+ " && ip neigh replace 198.18.0.9 lladdr 00:06:8e:00:00:09 dev ra-test0 nud permanent");
		// This is the live agent parameter map; the finally block removes the forced flag and
		// deletes the link, so later tests start without them.
		Map params = BeanHolder.getBean(RAConfigService.class).getCustomAgentParamsAsMap();
		ACDeviceInfo acDeviceInfo = BeanHolder.getBean(ACDeviceInfo.class);
		AcmsFactory acmsFactory = BeanHolder.getBean(AcmsFactory.class);
		try {
			// Without forceLevel0Support the ARP entry produces no devices at all.
			assertEquals(Map.of(), acDeviceInfo.getDeviceInfo(acmsFactory.createDmsClassObjects()));
			params.put("forceLevel0Support", "true");
			// With the flag set, the device is keyed by its InetAddress, is found through the ARP
			// table (RECOGARP) and has HID as its maker.
			AccessControlDevice device = acDeviceInfo.getDeviceInfo(acmsFactory.createDmsClassObjects()).get(InetAddress.getByName("198.18.0.9"));
			assertTrue(device.getDetectMethods().contains("RECOGARP"));
			assertEquals("HID", device.getManufacturer());
		} finally {
			params.remove("forceLevel0Support");
			// Deleting one end of a veth pair also removes its peer, ra-test1.
			Executor.Exec("ip link del ra-test0");
		}
	}
}
