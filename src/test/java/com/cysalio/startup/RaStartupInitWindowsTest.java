/*
 * Checks that RaStartupInit rewrites the JVM values of the service's 32-bit registry key from the
 * agent parameters, on a registry read from registry.ini in the settings folder. The test seeds
 * the key, sets parameters, runs startup and reads the values back. It then removes one parameter
 * and runs startup again to confirm that the matching option is dropped.
 */
package com.cysalio.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.elnoto.config.RAConfigService;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.platform.BeanHolder;
import com.elnoto.platform.WeldTest;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RaStartupInitWindowsTest extends WeldTest {
	private static final String KEY_32 = "SOFTWARE\\Apache Software Foundation\\Procrun 2.0\\VideoNetworkNavigatorRA\\Parameters\\Java";

	@Test
	void startupTunesTheJvmOptionsOfThe32BitKeyAndClearsDeprecatedParams() throws Exception {
		// Seeds the key with one option and small heap values; the section header must be the
		// root, a backslash and the key path, because that is the text the registry calls look up.
		Files.writeString(BasicConfig.getConfigFile("registry.ini").toPath(), "[" + WinReg.HKEY_LOCAL_MACHINE + "\\" + KEY_32 + "]\nOptions=-Xrs\nJvmMs=128\nJvmMx=256\n");
		Map params = BeanHolder.getBean(RAConfigService.class).getCustomAgentParamsAsMap();
		// The map is the config service's live parameter map, so these entries reach
		// RaStartupInit: preferIPv6 yields the two network properties, netDebugRa the debug option
		// and maxMemoryValue the JvmMx value.
		params.putAll(Map.of("preferIPv6", "true", "netDebugRa", "ssl", "maxMemoryValue", "2048", "storstac.test", "1", "level0Support", "true"));
		RaStartupInit startup = BeanHolder.getBean(RaStartupInit.class);
		startup.startup();

		// Expected order: the seeded -Xrs stays first, then the fixed tuning options, then the
		// options taken from parameters; the list is mutable so the second run can drop one entry.
		List<String> options = new ArrayList<>(List.of("-Xrs", "-XX:+UseG1GC", "-XX:MinHeapFreeRatio=10", "-XX:MaxHeapFreeRatio=10", "-XX:GCTimeRatio=1",
				"-Dcom.jacob.autogc=true", "-Dorg.apache.jasper.runtime.BodyContentImpl.LIMIT_BUFFER=true", "-Dhttps.protocols=TLSv1,TLSv1.1,TLSv1.2",
				"\"-XX:OnOutOfMemoryError=..\\..\\..\\ElnotoUtils\\RestartBatFolder\\RAOOM.bat\"",
				"-Djava.net.preferIPv6Addresses=true", "-Djava.net.preferIPv4Stack=false", "-Djavax.net.debug=ssl"));
		assertEquals(options, List.of(Advapi32Util.registryGetStringArray(WinReg.HKEY_LOCAL_MACHINE, KEY_32, "Options")));
		// JvmMs is expected to drop from the seeded 128 to 10, while JvmMx takes 2048 from
		// maxMemoryValue.
		assertEquals(10, Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, KEY_32, "JvmMs"));
		assertEquals(2048, Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, KEY_32, "JvmMx"));
		assertEquals("1", System.getProperty("storstac.test"));
		assertFalse(BasicConfig.load("agentParams.properties").containsKey("level0Support"));

		// Rerunning without netDebugRa shows that startup rebuilds Options instead of only
		// appending to it, because the debug option is gone.
		params.remove("netDebugRa");
		startup.startup();
		options.remove("-Djavax.net.debug=ssl");
		assertEquals(options, List.of(Advapi32Util.registryGetStringArray(WinReg.HKEY_LOCAL_MACHINE, KEY_32, "Options")));
	}
}
