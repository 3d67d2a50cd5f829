package com.elnoto.v2.discovery.managment;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class AcmsFactory extends DmsFactory {

    /**
     * @return the installed access-control systems: this agent reads devices from none yet
     */
    @Override
    public List<DmsClass> createDmsClassObjects() {
        return new ArrayList<>();
    }

    public boolean isAcInstalled() {
        // Always false, since createDmsClassObjects always returns an empty list.
        return !createDmsClassObjects().isEmpty();
    }
}
