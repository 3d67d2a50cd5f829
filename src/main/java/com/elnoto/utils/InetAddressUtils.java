package com.elnoto.utils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class InetAddressUtils {

	public static InetAddress forString(String address) throws UnknownHostException {
		// A host name is looked up through DNS and can block; a literal address is not looked up.
		return InetAddress.getByName(address);
	}

	/**
	 * @return the address as written in a URI: an IPv6 address in brackets
	 */
	public static String toUriString(InetAddress address) {
		return address instanceof Inet6Address ? "[" + address.getHostAddress() + "]" : address.getHostAddress();
	}

	/**
	 * @return whether the address is link-local: 169.254.0.0/16 or fe80::/10
	 */
	public static boolean isAutoconfigured(InetAddress address) {
		return address.isLinkLocalAddress();
	}

	/**
	 * @return whether the address is all zeros
	 */
	public static boolean isMinimum(InetAddress address) {
		return address.isAnyLocalAddress();
	}
}
