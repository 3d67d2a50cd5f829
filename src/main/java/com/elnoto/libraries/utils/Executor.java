package com.elnoto.libraries.utils;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

public class Executor {
	private static Logger log = Logger.getLogger(Executor.class);

	/**
	 * Runs a command line through the shell of the OS
	 * @param cmd the command line
	 * @return what the command printed, or an empty string when it could not run
	 */
	public static String Exec(String cmd) {
		// The whole line goes to the shell, so pipes and quoting are interpreted.
		ProcessBuilder builder = SystemUtils.IS_OS_WINDOWS ? new ProcessBuilder("cmd", "/c", cmd) : new ProcessBuilder("sh", "-c", cmd);
		try {
			// Error output is merged into the returned text.
			Process process = builder.redirectErrorStream(true).start();
			// Read to the end before waitFor, so a full pipe can't block the process. The exit
			// code is not checked.
			String output = IOUtils.toString(process.getInputStream(), Charset.defaultCharset());
			process.waitFor();
			return output;
		} catch(IOException e) {
			log.error("Could not run " + cmd, e);
		} catch(InterruptedException e) {
			// The interrupt flag is restored and "" is returned.
			Thread.currentThread().interrupt();
		}
		return "";
	}
}
