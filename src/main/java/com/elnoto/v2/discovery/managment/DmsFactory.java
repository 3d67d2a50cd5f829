package com.elnoto.v2.discovery.managment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The installed device management systems of one device type.
 */
public abstract class DmsFactory {

    /**
     * Called again on each use; getConnectionProcessNames calls it once per call.
     */
    public abstract List<? extends DmsClass> createDmsClassObjects();

    /**
     * @return the lowercase names of the local processes that connect to the devices
     */
    public Set<String> getConnectionProcessNames() {
        // A set, so a process name listed by several systems appears only once.
        final Set<String> procNames = new HashSet<>();
        for (DmsClass dms : createDmsClassObjects()) {
            procNames.addAll(dms.getConnectionProcessNames());
        }
        return procNames;
    }
}
