/*
 * Lists each IP address of every network interface the JVM reports for this host and wraps each
 * one in a Port. A SocketException while listing is logged, and the ports gathered so far are
 * returned.
 */
package com.elnoto.v2.discovery.generic;

import com.elnoto.v2.libraries.jsonobjects.component.network.Port;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;

import org.apache.log4j.Logger;

@ApplicationScoped
public class NetworkInfo {
    private static Logger log = Logger.getLogger(NetworkInfo.class);

    /**
     * @return a port for each address of the network interfaces of this host
     */
    public List<Port> getNetworkDevicesAndUsage() {
        final List<Port> ports = new ArrayList<>();
        try {
            // Collections.list turns each Enumeration into a list, and no interface or address is
            // filtered out, so loopback addresses appear too.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    ports.add(new Port(address));
                }
            }
        } catch (SocketException e) {
            log.error("Could not list the network interfaces", e);
        }
        return ports;
    }
}
