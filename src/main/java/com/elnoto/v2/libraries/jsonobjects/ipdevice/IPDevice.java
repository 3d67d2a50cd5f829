package com.elnoto.v2.libraries.jsonobjects.ipdevice;

import com.elnoto.libraries.jsonobjects.TcpAndUdpStreamData;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.libraries.jsonobjects.Component;
import com.elnoto.v2.libraries.jsonobjects.NetstatItem;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A device on the network of this host: how it was detected, and what this host sees of it.
 */
public abstract class IPDevice extends Component {
	private final InetAddress ipAddr;
	private String macAddr;
	private String manufacturer;
	private Boolean online;
	private Double latency;
	/**
	 * Keeps the insertion order and lists each method once.
	 */
	private final Set<String> detectMethods = new LinkedHashSet<>();
	private final List<String> debugStrings = new ArrayList<>();
	private final List<NetstatItem> netstatItems = new ArrayList<>();
	private final List<TcpAndUdpStreamData> tcpUdpStreamData = new ArrayList<>();
	/**
	 * Both sums stay null until calculateTcpUdpStats runs.
	 */
	private Long dataReceivedByHost;
	private Long dataSentByHost;
	/**
	 * Null until generatePortSum runs. A TreeMap, so ports come in ascending order.
	 */
	private Map<Long, Integer> portSum;
	private String statsHost;

	protected IPDevice(InetAddress ipAddr) {
		this.ipAddr = ipAddr;
	}

	protected IPDevice(String ipAddr) {
		try {
			this.ipAddr = InetAddressUtils.forString(ipAddr);
		} catch(UnknownHostException e) {
			// Wrapped unchecked, so callers need not catch UnknownHostException.
			throw new IllegalArgumentException(e);
		}
	}

	public InetAddress getIpAddr() {
		return ipAddr;
	}

	public String getMacAddr() {
		return macAddr;
	}

	public void setMacAddr(String macAddr) {
		this.macAddr = macAddr;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public Boolean getOnline() {
		return online;
	}

	public void setOnline(Boolean online) {
		this.online = online;
	}

	public Set<String> getDetectMethods() {
		return detectMethods;
	}

	public void addDetectMethods(String detectMethod) {
		detectMethods.add(detectMethod);
	}

	public void addDebugString(String debugString) {
		debugStrings.add(debugString);
	}

	public List<NetstatItem> getNetstatItems() {
		return netstatItems;
	}

	public void addNetstatItem(NetstatItem netstatItem) {
		netstatItems.add(netstatItem);
	}

	public List<TcpAndUdpStreamData> getTcpUdpStreamData() {
		return tcpUdpStreamData;
	}

	/**
	 * @param latency in seconds, -1 when the device did not answer
	 * @param hostName the host that measured it
	 * @param serialNumber that host's serial number
	 */
	public void setLatency(double latency, String hostName, String serialNumber) {
		this.latency = latency;
		// Each stats method overwrites statsHost, so it names the host of the last one called.
		statsHost = hostName + " " + serialNumber;
	}

	/**
	 * Sums the data that the host received from and sent to the device
	 */
	public void calculateTcpUdpStats(String hostName, String serialNumber) {
		// An empty list gives 0, not null.
		dataReceivedByHost = tcpUdpStreamData.stream().mapToLong(TcpAndUdpStreamData::getDataRecievedbyHost).sum();
		dataSentByHost = tcpUdpStreamData.stream().mapToLong(TcpAndUdpStreamData::getDataSentByHost).sum();
		statsHost = hostName + " " + serialNumber;
	}

	/**
	 * Counts the host's connections to each port of the device
	 */
	public void generatePortSum(String hostName, String serialNumber) {
		// Built anew on each call, so counts never add up across calls.
		portSum = new TreeMap<>();
		for(NetstatItem netstatItem : netstatItems) {
			// For example, three connections to port 554 and one to port 80 give {80=1, 554=3}.
			portSum.merge(netstatItem.getNetDevPort(), 1, Integer::sum);
		}
		statsHost = hostName + " " + serialNumber;
	}
}
