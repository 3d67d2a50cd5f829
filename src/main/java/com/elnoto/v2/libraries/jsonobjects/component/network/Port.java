/*
 * Wraps one local IP address as a report component; getIpAddrStr gives its numeric text, without
 * IPv6 brackets.
 */
package com.elnoto.v2.libraries.jsonobjects.component.network;

import com.elnoto.v2.libraries.jsonobjects.Component;

import java.net.InetAddress;

/**
 * A local network address of this host.
 */
public class Port extends Component {
	private final InetAddress ipAddr;

	public Port(InetAddress ipAddr) {
		this.ipAddr = ipAddr;
	}

	public String getIpAddrStr() {
		return ipAddr.getHostAddress();
	}
}
