package com.cysalio.utils;

import com.elnoto.libraries.jsonobjects.TcpAndUdpStreamData;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * Reads the traffic between this host and its devices.
 */
public class UdpCameraServiceFactory {
	/**
	 * One instance, created when the class loads, is shared by every caller.
	 */
	private static final UdpCameraServiceFactory instance = new UdpCameraServiceFactory();

	public static UdpCameraServiceFactory getInstance() {
		return instance;
	}

	/**
	 * Adds to each device the data received and sent on each TCP connection of this host to it (Linux: ss -tin)
	 * @return how many devices got data; 0 where the OS gives none
	 */
	public <T extends IPDevice> int grabTrafficStats(Map<InetAddress, T> ipToDeviceMap) {
		// On other OSes nothing is read, and the devices are left as they are.
		if(!SystemUtils.IS_OS_LINUX) {
			return 0;
		}
		Set<IPDevice> devicesWithData = new HashSet<>();
		IPDevice device = null;
		// Executor returns "" when ss can't run. That yields one empty line with no device, so 0
		// is returned.
		for(String line : Executor.Exec("ss -tin").split("\\R")) {
			if(!line.isEmpty() && !Character.isWhitespace(line.charAt(0))) {
				// State Recv-Q Send-Q Local:Port Peer:Port, then an indented line of the connection's counters
				String[] cols = line.split("\\s+");
				device = cols.length < 5 || cols[0].equals("State") ? null : getDevice(ipToDeviceMap, StringUtils.substringBeforeLast(cols[4], ":").replaceAll("[\\[\\]]", ""));
			} else if(device != null) {
				// Each connection adds one entry, so a device with three connections gets three. A
				// counter absent from the line counts as 0.
				device.getTcpUdpStreamData().add(new TcpAndUdpStreamData(getCounter(line, "bytes_received"), getCounter(line, "bytes_sent")));
				// A set, so a device with several connections is counted once.
				devicesWithData.add(device);
			}
		}
		return devicesWithData.size();
	}

	private static IPDevice getDevice(Map<InetAddress, ? extends IPDevice> ipToDeviceMap, String address) {
		try {
			return ipToDeviceMap.get(InetAddressUtils.forString(address));
		} catch(UnknownHostException e) {
			// An unparsable peer gives null, so that connection's counter line is skipped.
			return null;
		}
	}

	private static long getCounter(String line, String name) {
		// For example, "bytes_received:1234" gives 1234.
		Matcher matcher = Pattern.compile(name + ":(\\d+)").matcher(line);
		return matcher.find() ? Long.parseLong(matcher.group(1)) : 0L;
	}
}
