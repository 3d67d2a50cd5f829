/*
 * ORMLite-mapped rows of a firmware upgrade job and of each camera in it. A job row holds the date
 * that orders the queue, a batch size, and the firmware version and file. Each CameraTarget row
 * points back to its job by jobId. It records the camera's address, maker, status and versions,
 * from which success or a revert is judged.
 */
package com.elnoto.db.firmware;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A queued firmware upgrade job: the firmware to install and how many cameras to upgrade at once.
 */
@DatabaseTable(tableName = "fw_upgrade_job")
public class FirmwareUpgradeDto {
	public static final String DATE_FIELD = "date";

	/**
	 * NotExist is never stored; the target DAO returns it for a job that has no targets, and
	 * InProgress for a partly done job.
	 */
	public enum JobStatus {
		NotExist, Pending, InProgress, Completed
	}

	@DatabaseField(generatedId = true)
	private Integer id;
	@DatabaseField(columnName = DATE_FIELD)
	private Date date;
	@DatabaseField
	private int batchSize;
	@DatabaseField
	private String firmwareVersion;
	@DatabaseField
	private String firmwareFilePath;

	public Integer getId() {
		return id;
	}

	public String getIdAsString() {
		return String.valueOf(id);
	}

	/**
	 * @return the batch size, at least 1
	 */
	public int getSafeBatchSize() {
		// A stored 0 or negative size is treated as 1, e.g. 0 gives 1 while 5 stays 5.
		return Math.max(1, batchSize);
	}

	public Firmware getFirmware() {
		return new Firmware(firmwareVersion, firmwareFilePath);
	}

	public static class Firmware {
		private final String version;
		private final String filePath;

		public Firmware(String version, String filePath) {
			this.version = version;
			this.filePath = filePath;
		}

		public String getVersion() {
			return version;
		}

		public String getFilePath() {
			return filePath;
		}
	}

	/**
	 * A camera of a job, and how its upgrade went.
	 */
	@DatabaseTable(tableName = "fw_device")
	public static class CameraTarget {
		public static final String JOB_ID_FIELD = "jobId";
		public static final String STATUS_FIELD = "status";

		@DatabaseField(generatedId = true)
		private Integer id;
		@DatabaseField(columnName = JOB_ID_FIELD)
		private Integer jobId;
		@DatabaseField
		private String ipAddress;
		@DatabaseField
		private String manufacturer;
		@DatabaseField
		private String startVersion;
		@DatabaseField
		private String finalVersion;
		/**
		 * The column default makes a target Pending unless a status is set.
		 */
		@DatabaseField(columnName = STATUS_FIELD, defaultValue = "Pending")
		private JobStatus status;
		/**
		 * Without DatabaseField these two are never written to or read from the table; they live
		 * only on the object once set.
		 */
		private String username;
		private String password;

		public Integer getJobId() {
			return jobId;
		}

		public String getIpAddress() {
			return ipAddress;
		}

		public String getManufacturer() {
			return manufacturer;
		}

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public String getStartVersion() {
			return startVersion;
		}

		public void setStartVersion(String startVersion) {
			this.startVersion = startVersion;
		}

		public void setFinalVersion(String finalVersion) {
			this.finalVersion = finalVersion;
		}

		public JobStatus getStatus() {
			return status;
		}

		public void setStatus(JobStatus status) {
			this.status = status;
		}

		/**
		 * @return whether the camera came back on the version it started from
		 */
		public boolean isReverted() {
			// True only when the final version equals the start version, e.g. 8.40 then 8.40; with
			// no start version it is false.
			return startVersion != null && startVersion.equals(finalVersion);
		}

		/**
		 * False while no final version is recorded, otherwise true only on an exact match with the
		 * job's firmware version.
		 */
		public boolean succeeded(Firmware firmware) {
			return finalVersion != null && finalVersion.equals(firmware.getVersion());
		}

		@Override
		public String toString() {
			return "CameraTarget [job " + jobId + ", " + ipAddress + ", " + status + ", " + startVersion + " -> " + finalVersion + "]";
		}
	}
}
