/*
 * Walks every VmsClass bean that CDI can resolve and keeps those that report themselves installed.
 * The list is rebuilt on each call, so isInstalled runs again every time.
 */
package com.elnoto.v2.discovery.managment;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

@ApplicationScoped
public class VmsFactory extends DmsFactory {

    /**
     * Instance iterates over all matching beans, not just one.
     */
    @Inject private Instance<VmsClass> vmsClasses;

    /**
     * @return the installed video management systems
     */
    @Override
    public List<VmsClass> createDmsClassObjects() {
        final List<VmsClass> installed = new ArrayList<>();
        for (VmsClass vms : vmsClasses) {
            if (vms.isInstalled()) {
                installed.add(vms);
            }
        }
        return installed;
    }
}
