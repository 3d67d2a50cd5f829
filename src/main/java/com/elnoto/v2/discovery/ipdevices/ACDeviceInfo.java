/*
 * The access-control version of DeviceInfo. A MAC counts as detected when the manufacturer table
 * marks its vendor as access control, and new devices are AccessControlDevice objects. Device
 * management systems come from AcmsFactory, which yields an empty list. The undetected-process
 * list lives in a static field, so every instance of this class shares it.
 */
package com.elnoto.v2.discovery.ipdevices;

import com.elnoto.db.manufacturers.Manufacturer;
import com.elnoto.db.manufacturers.ManufacturerDao;
import com.elnoto.libraries.types.MacAddress;
import com.elnoto.v2.discovery.managment.AcmsFactory;
import com.elnoto.v2.discovery.managment.DmsClass;
import com.elnoto.v2.discovery.managment.DmsFactory;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.accesscontrol.AccessControlDevice;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

@ApplicationScoped
public class ACDeviceInfo extends DeviceInfo<AccessControlDevice> {
    /**
     * Because the field is static, a value set through setStaticUndetectedProcList lasts for the
     * life of the class, and it is null until it is first set.
     */
    private static List<String> staticUndetectedProcList;

    @Inject private ManufacturerDao manufacturerDao;
    @Inject private AcmsFactory acmsFactory;

    @Override
    protected boolean isDetectedViaMAC(final MacAddress mac) {
        final Manufacturer manufacturer = manufacturerDao.getManufacturer(mac);
        // A MAC with no manufacturer entry yields false instead of a null dereference.
        return manufacturer != null && Manufacturer.ACCESS_CONTROL.equals(manufacturer.deviceType);
    }

    @Override
    protected IPDevice createNewDevice(final InetAddress ip) {
        return new AccessControlDevice(ip);
    }

    @Override
    protected DmsFactory getDmsFactory() {
        return acmsFactory;
    }

    @Override
    public List<String> getStaticUndetectedProcList() {
        return staticUndetectedProcList;
    }

    @Override
    protected void setStaticUndetectedProcList(List<String> procList) {
        staticUndetectedProcList = procList;
    }

    @Override
    protected Map<InetAddress, AccessControlDevice> getDeviceInfoChild(final List<? extends DmsClass> detectedVmsList) {
        return getDevices(detectedVmsList);
    }
}
