package com.elnoto.platform;

import com.elnoto.libraries.config.BasicConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Runs a test class in the CDI container of the agent, on the databases of the test settings.
 */
public abstract class WeldTest {
	private static WeldContainer container;

	@BeforeAll
	static void startContainer() {
		// One container per test class, started before its first test.
		container = new Weld().initialize();
	}

	@AfterAll
	static void stopContainer() {
		container.shutdown();
	}

	/**
	 * Runs SQL statements on the database of a setting: db.url or acs.url
	 */
	protected static void execute(String urlSetting, String sql) throws SQLException {
		// Opens and closes a connection per call; several statements separated by ';' need a
		// driver that accepts them in one execute.
		try(Connection connection = DriverManager.getConnection(BasicConfig.get(urlSetting))) {
			connection.createStatement().execute(sql);
		}
	}
}
