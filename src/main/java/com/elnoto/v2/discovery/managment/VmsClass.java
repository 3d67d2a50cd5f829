package com.elnoto.v2.discovery.managment;

import java.sql.SQLException;

/**
 * A video management system: it records the cameras it knows.
 */
public abstract class VmsClass extends DmsClass {

    /**
     * Stops recording the camera before its firmware upgrade
     */
    public abstract void preUpgrade(String uri) throws SQLException;

    /**
     * Records the camera again after its firmware upgrade
     */
    public abstract void postUpgrade(String uri) throws SQLException;
}
