/*
 * ORMLite DAO over the job table, prepared like the target DAO through its injected method. It
 * finds the head of the queue by asking the target DAO for each job's status.
 */
package com.elnoto.db.firmware;

import com.elnoto.db.firmware.FirmwareUpgradeDto.JobStatus;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.log4j.Logger;

@ApplicationScoped
public class FwUpgradeJobDao extends BaseDaoImpl<FirmwareUpgradeDto, Integer> {

	@Inject
	private FwDeviceDao deviceDao;
	@Inject
	private Logger log;

	public FwUpgradeJobDao() throws SQLException {
		super(FirmwareUpgradeDto.class);
	}

	@Inject
	private void prepare(ConnectionSource connectionSource) throws SQLException {
		setConnectionSource(connectionSource);
		initialize();
	}

	/**
	 * @return the oldest job that is not finished, or null when there is none
	 */
	public FirmwareUpgradeDto getFirstJobByDate() {
		try {
			// Jobs are read oldest first and the first whose derived status is not Completed is
			// returned, so a job with no targets (NotExist) is returned too.
			for(FirmwareUpgradeDto job : queryBuilder().orderBy(FirmwareUpgradeDto.DATE_FIELD, true).query()) {
				if(deviceDao.getCalculatedJobStatus(job.getId()) != JobStatus.Completed) {
					return job;
				}
			}
		} catch(SQLException e) {
			log.error("Could not read the firmware upgrade jobs", e);
		}
		return null;
	}
}
