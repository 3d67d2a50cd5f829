/*
 * ORMLite DAO over the camera-target table, wired by CDI. The constructor only names the row
 * class. The injected prepare method then attaches the shared connection source and initializes
 * the DAO. Its queries select targets by job id to derive a job's status and to list the
 * unfinished ones.
 */
package com.elnoto.db.firmware;

import com.elnoto.db.firmware.FirmwareUpgradeDto.CameraTarget;
import com.elnoto.db.firmware.FirmwareUpgradeDto.JobStatus;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.log4j.Logger;

@ApplicationScoped
public class FwDeviceDao extends BaseDaoImpl<CameraTarget, Integer> {

	@Inject
	private Logger log;

	public FwDeviceDao() throws SQLException {
		super(CameraTarget.class);
	}

	@Inject
	private void prepare(ConnectionSource connectionSource) throws SQLException {
		setConnectionSource(connectionSource);
		// initialize has to follow setConnectionSource; until both have run the DAO cannot query.
		initialize();
	}

	/**
	 * @return NotExist when the job has no targets, Completed when all are, else InProgress
	 */
	public JobStatus getCalculatedJobStatus(Integer jobId) throws SQLException {
		List<CameraTarget> targets = queryForEq(CameraTarget.JOB_ID_FIELD, jobId);
		if(targets.isEmpty()) {
			return JobStatus.NotExist;
		}
		// E.g. targets Completed, Completed and Pending give InProgress; all three Completed give
		// Completed.
		return targets.stream().allMatch(target -> target.getStatus() == JobStatus.Completed) ? JobStatus.Completed : JobStatus.InProgress;
	}

	/**
	 * @return the targets of the job that are not completed
	 */
	public Collection<CameraTarget> getAllPendingDevices(Integer jobId) {
		try {
			return queryBuilder().where().eq(CameraTarget.JOB_ID_FIELD, jobId).and().ne(CameraTarget.STATUS_FIELD, JobStatus.Completed).query();
		} catch(SQLException e) {
			log.error("Could not read the targets of job " + jobId, e);
			return List.of();
		}
	}

	public void updateStatusAsCompleted(CameraTarget target) throws SQLException {
		target.setStatus(JobStatus.Completed);
		update(target);
	}
}
