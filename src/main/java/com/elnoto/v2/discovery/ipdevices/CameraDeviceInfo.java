/*
 * The camera version of DeviceInfo. A MAC counts as detected when the manufacturer table marks its
 * vendor as a camera, and new devices are Camera objects. Device management systems come from
 * VmsFactory, which yields the installed VMS beans.
 */
package com.elnoto.v2.discovery.ipdevices;

import com.elnoto.db.manufacturers.Manufacturer;
import com.elnoto.db.manufacturers.ManufacturerDao;
import com.elnoto.libraries.types.MacAddress;
import com.elnoto.v2.discovery.managment.DmsClass;
import com.elnoto.v2.discovery.managment.DmsFactory;
import com.elnoto.v2.discovery.managment.VmsFactory;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

@ApplicationScoped
public class CameraDeviceInfo extends DeviceInfo<Camera> {
    /**
     * This static field is separate from the one in ACDeviceInfo, so cameras and access-control
     * devices keep their own undetected-process lists, each shared across all instances of its
     * class.
     */
    private static List<String> staticUndetectedProcList;

    @Inject private ManufacturerDao manufacturerDao;
    @Inject private VmsFactory vmsFactory;

    @Override
    protected boolean isDetectedViaMAC(final MacAddress mac) {
        final Manufacturer manufacturer = manufacturerDao.getManufacturer(mac);
        // An unknown MAC yields false instead of a null dereference.
        return manufacturer != null && Manufacturer.CAMERA.equals(manufacturer.deviceType);
    }

    @Override
    protected IPDevice createNewDevice(final InetAddress ip) {
        return new Camera(ip);
    }

    @Override
    protected DmsFactory getDmsFactory() {
        return vmsFactory;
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
    protected Map<InetAddress, Camera> getDeviceInfoChild(final List<? extends DmsClass> detectedVmsList) {
        return getDevices(detectedVmsList);
    }
}
