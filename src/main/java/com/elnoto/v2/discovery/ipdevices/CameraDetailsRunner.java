/*
 * Looks up camera details in up to ten workers running in parallel. Each worker fetches the
 * camera's stored credentials and uses empty ones when none are found. It then asks the camera's
 * detail service to fill in that same Camera object.
 */
package com.elnoto.v2.discovery.ipdevices;

import com.elnoto.firmwareUpgrade.CameraDetailsFactory;
import com.elnoto.libraries.security.Credential;
import com.elnoto.libraries.security.CredentialService;
import com.elnoto.platform.BeanHolder;
import com.elnoto.threading.ThreadRunner;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.DeviceCredentialDto;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import java.util.concurrent.TimeUnit;

/**
 * Adds the details of each camera, such as its firmware version, through its driver and stored credentials.
 */
public class CameraDetailsRunner extends ThreadRunner<Camera> {
    private static final int POOL_SIZE = 10;

    /**
     * Each camera gets one minute before TimedFuture cancels it. execute waits at most fifteen
     * minutes for the whole pool, then forces a shutdown.
     */
    public CameraDetailsRunner() {
        setPoolSize(POOL_SIZE);
        setThreadTimeout(1L, TimeUnit.MINUTES);
        setPoolTimeout(15L, TimeUnit.MINUTES);
    }

    @Override
    protected WorkerThread<Camera> getWorkerThread() {
        return new WorkerThread<Camera>() {
            @Override
            public Camera call() throws Exception {
                // Beans are fetched through BeanHolder because the anonymous worker is created
                // with new and receives no injection.
                final CredentialService credentialService = BeanHolder.getBean(CredentialService.class);
                final Credential credential = credentialService.getCredentials(new DeviceCredentialDto(workObj));
                BeanHolder.getBean(CameraDetailsFactory.class).getCameraDetailService(workObj)
                        .addDetails(workObj, credential != null ? credential : credentialService.getEmptyCredentials());
                return workObj;
            }
        };
    }

    @Override
    protected TimedFuture<Camera> getTimedFuture(WorkerThread<Camera> thread) {
        return new TimedFuture<>(thread);
    }
}
