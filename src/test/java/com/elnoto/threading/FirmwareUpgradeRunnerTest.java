/*
 * Runs FirmwareUpgradeRunner end to end against AxisCamera HTTP servers and the two databases.
 * Events that RockonTracker logs are captured as rendered text. This lets the test wait for an
 * upgrade to start, check that recording is paused meanwhile and restored afterwards, and read
 * each device's result from fw_device. A second run shows that a camera going silent mid-upgrade
 * hits the thread timeout and still has recording restored.
 */
package com.elnoto.threading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import camera.AxisCamera;
import com.elnoto.db.firmware.FirmwareUpgradeDto.CameraTarget;
import com.elnoto.db.firmware.FwDeviceDao;
import com.elnoto.db.firmware.FwUpgradeJobDao;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.platform.BeanHolder;
import com.elnoto.platform.WeldTest;
import com.elnoto.viakoolibraries.utils.log.RockonTracker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.JobExecutionContext;

class FirmwareUpgradeRunnerTest extends WeldTest {
	/**
	 * Appended by whichever thread logs and read by the test thread, hence the copy-on-write list.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();

	@Test
	void queuedJobUpgradesTheAxisCamerasThatNeedIt(@TempDir Path dir) throws Exception {
		Logger.getLogger(RockonTracker.class).addAppender(new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				events.add(event.getRenderedMessage());
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		});
		// One camera behind the target version, one already on it, and one the job is expected to
		// report as NO_CREDENTIALS.
		AxisCamera upgraded = new AxisCamera("127.0.0.2", "1.0.0", "root", "pass");
		AxisCamera current = new AxisCamera("127.0.0.3", "2.0.0", "root", "pass");
		AxisCamera noCredentials = new AxisCamera("127.0.0.5", "1.0.0", "root", "pass");
		// The file's text is the version an AxisCamera takes on after it receives the file.
		Path firmware = Files.writeString(dir.resolve("firmware.bin"), "2.0.0");
		// isRecording reads this table, and only these two addresses have rows in it.
		execute("acs.url", "DELETE FROM camera; INSERT INTO camera(address, recording_path) VALUES ('127.0.0.2', '/rec'), ('127.0.0.3', '/rec')");
		FwUpgradeJobDao jobDao = BeanHolder.getBean(FwUpgradeJobDao.class);
		// An empty job table gives null rather than an exception.
		assertNull(jobDao.getFirstJobByDate());
		execute("db.url", "INSERT INTO fw_upgrade_job(date, batchSize, firmwareVersion, firmwareFilePath) VALUES "
				+ "('2026-12-01 10:00:00', 2, '2.0.0', '" + firmware + "'), ('2026-12-02 10:00:00', 2, '2.0.0', '" + firmware + "');"
				+ "INSERT INTO fw_device(jobId, ipAddress, manufacturer) VALUES (2, '127.0.0.2', 'Axis'), (2, '127.0.0.3', 'Axis'), (2, '127.0.0.5', 'Axis'), (2, '127.0.0.4', 'Sony')");

		// Runs the Quartz job on its own thread with a null context, so the test can observe the
		// camera mid-upgrade.
		Thread job = new Thread(() -> BeanHolder.getBean(FirmwareUpgradeRunner.class).execute((JobExecutionContext) null));
		job.start();
		while(job.isAlive() && !events.contains("STARTED 127.0.0.2 [job 2]")) {
			Thread.sleep(100);
		}
		// Recording must be off while the upgrade runs.
		assertEquals(false, isRecording("127.0.0.2"));
		job.join();

		// Job 1, which had no devices, is gone from the table after the run.
		assertNull(jobDao.queryForId(1));
		assertEquals(List.of("CameraTarget [job 2, 127.0.0.2, Completed, 1.0.0 -> 2.0.0]", "CameraTarget [job 2, 127.0.0.3, Completed, 2.0.0 -> null]",
				"CameraTarget [job 2, 127.0.0.5, Completed, null -> null]", "CameraTarget [job 2, 127.0.0.4, Completed, null -> null]"),
				BeanHolder.getBean(FwDeviceDao.class).queryForEq(CameraTarget.JOB_ID_FIELD, 2).stream().map(CameraTarget::toString).collect(Collectors.toList()));
		assertTrue(events.indexOf("STARTED 127.0.0.2 [job 2]") < events.indexOf("SUCCESS 127.0.0.2 [job 2]"));
		// Passing events as the message prints the whole capture if the check fails.
		assertTrue(events.containsAll(List.of("MATCHES_EXPECTED 127.0.0.3 [job 2]", "NO_CREDENTIALS 127.0.0.5 [job 2]", "NO_START_VERSION 127.0.0.5 [job 2]",
				"NOT_SUPPORTED 127.0.0.4 [job 2]", "NO_START_VERSION 127.0.0.4 [job 2]")), events.toString());
		assertEquals("2.0.0", upgraded.getVersion());
		assertEquals(true, isRecording("127.0.0.2"));

		// a finished job left in the table does not hold back a newer one
		execute("db.url", "INSERT INTO fw_upgrade_job(date, batchSize, firmwareVersion, firmwareFilePath) VALUES ('2026-12-03 10:00:00', 1, '3.0.0', '" + firmware + "');"
				+ "INSERT INTO fw_device(jobId, ipAddress, manufacturer) VALUES (3, '127.0.0.2', 'Axis')");
		// getFirstJobByDate is expected to return job 3 even though job 2's rows remain.
		assertEquals(3, jobDao.getFirstJobByDate().getId());

		// a camera that does not come back after the upgrade started is recorded again when the thread times out
		FirmwareUpgradeRunner runner = BeanHolder.getBean(FirmwareUpgradeRunner.class);
		// Shortens the per-device limit, so the run ends within seconds once the camera stops
		// answering.
		runner.setThreadTimeout(5, TimeUnit.SECONDS);
		job = new Thread(() -> runner.execute((JobExecutionContext) null));
		job.start();
		while(job.isAlive() && !events.contains("STARTED 127.0.0.2 [job 3]")) {
			Thread.sleep(100);
		}
		upgraded.stop();
		job.join();
		// Recording may be restored after join returns, so this polls up to 50 times at 100 ms,
		// about five seconds.
		for(int wait = 0; wait < 50 && !isRecording("127.0.0.2"); wait++) {
			Thread.sleep(100);
		}
		assertEquals(true, isRecording("127.0.0.2"));
		assertTrue(events.contains("THREAD_TIMEOUT 127.0.0.2 [job 3]"), events.toString());
		// The device still ends Completed, with start version 2.0.0 left by job 2 and no end
		// version.
		assertEquals("CameraTarget [job 3, 127.0.0.2, Completed, 2.0.0 -> null]", BeanHolder.getBean(FwDeviceDao.class).queryForEq(CameraTarget.JOB_ID_FIELD, 3).get(0).toString());
		current.stop();
		noCredentials.stop();
	}

	/**
	 * The address must have a row, because getBoolean follows next without testing its result.
	 */
	private static boolean isRecording(String address) throws Exception {
		try(Connection connection = DriverManager.getConnection(BasicConfig.get("acs.url"));
				ResultSet rs = connection.createStatement().executeQuery("SELECT recording FROM camera WHERE address = '" + address + "'")) {
			rs.next();
			return rs.getBoolean(1);
		}
	}
}
