/*
 * An immutable record of one TCP row from netstat: the local process id and name, the remote
 * address and port, and the connection state as netstat prints it.
 */
package com.elnoto.v2.libraries.jsonobjects;

import java.net.InetAddress;

/**
 * A TCP connection of this host to a network device.
 */
public class NetstatItem {
	private final long pid;
	private final InetAddress netDevIp;
	/**
	 * The port on the remote device; IPDevice.generatePortSum counts connections for each value of
	 * this field.
	 */
	private final long netDevPort;
	private final String state;
	private final String processName;

	public NetstatItem(long pid, InetAddress netDevIp, long netDevPort, String state, String processName) {
		this.pid = pid;
		this.netDevIp = netDevIp;
		this.netDevPort = netDevPort;
		this.state = state;
		this.processName = processName;
	}

	public long getPID() {
		return pid;
	}

	public InetAddress getNetDevIp() {
		return netDevIp;
	}

	public long getNetDevPort() {
		return netDevPort;
	}

	public String getState() {
		return state;
	}

	public String getProcessName() {
		return processName;
	}
}
