package com.elnoto.utils;

import java.io.IOException;
import java.net.InetAddress;

public class NetworkUtils {
	private static final int PING_TIMEOUT_MILLIS = 2000;

	/**
	 * @param count how many times to try
	 * @return the milliseconds of the first answer, or null when the address did not answer
	 */
	public static Integer ping(InetAddress address, int count) {
		// A count of zero or less returns null without trying.
		for(int k = 0; k < count; k++) {
			long start = System.nanoTime();
			try {
				// Each try waits up to two seconds, so a count of 3 can take about six seconds.
				if(address.isReachable(PING_TIMEOUT_MILLIS)) {
					return (int) ((System.nanoTime() - start) / 1000000);
				}
			} catch(IOException e) {
				// An error ends the tries at once, even when some of the count is left.
				return null;
			}
		}
		return null;
	}
}
