package com.elnoto.v2.discovery.managment;

import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;

import java.net.InetAddress;
import java.util.Map;
import java.util.Set;

/**
 * A device management system installed on this host, that knows devices.
 */
public abstract class DmsClass {

    /**
     * VmsFactory keeps only the systems for which this returns true.
     */
    public abstract boolean isInstalled();

    /**
     * Puts the devices that the system knows into the map
     */
    public abstract <T extends IPDevice> void getDeviceDataFromDms(Map<InetAddress, T> ipToDeviceMap) throws Exception;

    /**
     * @return the lowercase names of the local processes of this system that connect to its devices
     */
    public abstract Set<String> getConnectionProcessNames();

    /**
     * The simple class name is used as the DMS identifier, so renaming the class changes the
     * identifier.
     */
    public String getClassName() {
        return getClass().getSimpleName();
    }
}
