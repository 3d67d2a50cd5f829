/*
 * Reads the camera table of Axis Camera Station over JDBC and turns recording off and on for a
 * camera around its firmware upgrade. ACS counts as installed whenever the acs.url setting exists,
 * and that value is also the JDBC URL. Each call opens a fresh connection with it. Each camera
 * found goes into the caller's map, keyed by IP, with its MAC and one stream tagged with the ACS
 * Dms reference.
 */
package com.elnoto.v2.discovery.vms;

import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.types.FileRootPath;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.Dms;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Stream;

import java.net.InetAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import javax.enterprise.context.ApplicationScoped;

/**
 * Axis Camera Station: its cameras and their recording, in its database (the setting acs.url).
 */
@ApplicationScoped
public class AxisInfo extends VmsClass {
    private static final String RECORDING_PROCESS = "acsservice";
    private static final String ACS_URL = "acs.url";

    @Override
    public boolean isInstalled() {
        return BasicConfig.get(ACS_URL) != null;
    }

    /**
     * Puts each camera of ACS with its MAC, and a stream on the drive of its recording path that refers to ACS
     */
    @Override
    public <T extends IPDevice> void getDeviceDataFromDms(Map<InetAddress, T> ipToDeviceMap) throws Exception {
        // The Dms identifier is the simple class name, AxisInfo, and every stream refers to it.
        final Dms acs = new Dms();
        acs.setIdentifier(getClassName());
        // If any row fails, for example because its address cannot be resolved, the read stops and
        // the connection is closed. Cameras already put into the map stay there.
        try (Connection connection = DriverManager.getConnection(BasicConfig.get(ACS_URL));
                ResultSet rs = connection.createStatement().executeQuery("SELECT address, mac, recording_path FROM camera")) {
            while (rs.next()) {
                final Camera camera = new Camera(InetAddressUtils.forString(rs.getString("address")));
                camera.setMacAddr(rs.getString("mac"));
                final Path recordingPath = Paths.get(rs.getString("recording_path"));
                final Stream stream = new Stream();
                // The drive is the path's root: on Windows, D:\recordings gives D:\. A relative
                // path has no root, so its first element is used instead: recordings/cam1 gives
                // recordings.
                stream.getRecordingDriveLetters().add(new FileRootPath(String.valueOf(recordingPath.getRoot() != null ? recordingPath.getRoot() : recordingPath.getName(0))));
                stream.addRefIdentifier(acs);
                camera.getStreams().add(stream);
                // A later row with the same address replaces the earlier camera.
                ipToDeviceMap.put(camera.getIpAddr(), (T) camera);
            }
        }
    }

    @Override
    public Set<String> getConnectionProcessNames() {
        // Both names are listed so that the process matches with or without the .exe suffix.
        return Set.of(RECORDING_PROCESS, RECORDING_PROCESS + ".exe");
    }

    @Override
    public void preUpgrade(String uri) throws SQLException {
        setRecording(uri, false);
    }

    @Override
    public void postUpgrade(String uri) throws SQLException {
        setRecording(uri, true);
    }

    private void setRecording(String uri, boolean recording) throws SQLException {
        try (Connection connection = DriverManager.getConnection(BasicConfig.get(ACS_URL));
                PreparedStatement statement = connection.prepareStatement("UPDATE camera SET recording = ? WHERE address = ?")) {
            statement.setBoolean(1, recording);
            statement.setString(2, uri);
            statement.executeUpdate();
        }
    }
}
