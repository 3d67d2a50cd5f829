/*
 * Produces the application-scoped connection source the DAOs share: a pooled JDBC source opened on
 * the db.url setting. The job and camera-target tables are created, where missing, before it is
 * handed out.
 */
package com.elnoto.db;

import com.elnoto.db.firmware.FirmwareUpgradeDto;
import com.elnoto.libraries.config.BasicConfig;
import com.j256.ormlite.jdbc.JdbcPooledConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;

@ApplicationScoped
public class DatabaseProducer {

	/**
	 * @return the connection source of the agent database (the setting db.url), its tables made when missing
	 */
	@Produces
	@ApplicationScoped
	public ConnectionSource getConnectionSource() throws SQLException {
		ConnectionSource connectionSource = new JdbcPooledConnectionSource(BasicConfig.get("db.url"));
		// Both calls leave tables that already exist untouched.
		TableUtils.createTableIfNotExists(connectionSource, FirmwareUpgradeDto.class);
		TableUtils.createTableIfNotExists(connectionSource, FirmwareUpgradeDto.CameraTarget.class);
		return connectionSource;
	}
}
