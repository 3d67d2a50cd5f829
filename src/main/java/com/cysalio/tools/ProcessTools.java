package com.cysalio.tools;

import java.nio.file.Paths;

import javax.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class ProcessTools {

	/**
	 * @return the file name of the executable of the process, or null when the OS does not show it
	 */
	public String getNameFromPid(long pid) {
		// The result is also null when no process has that pid.
		return ProcessHandle.of(pid).flatMap(process -> process.info().command()).map(command -> Paths.get(command).getFileName().toString()).orElse(null);
	}
}
