/*
 * Upgrades the firmware of one camera target, held in the inherited workObj, and saves its
 * progress to the database as it goes. It reloads the job, resolves credentials (falling back to
 * empty ones) and reads the camera's current firmware version. It stops early when that version is
 * unknown or already equals the job's firmware. Otherwise it runs each VMS object's preUpgrade,
 * starts the upgrade and waits for the camera to answer again. It then rechecks up to ten more
 * times before accepting an unchanged version. Finally it stores the final version and an outcome
 * event, runs postUpgrade and marks the target completed.
 */
package com.elnoto.threading;

import com.cysalio.utils.FirmwareUpgradeEventTracker;
import com.elnoto.db.firmware.FirmwareUpgradeDto;
import com.elnoto.db.firmware.FirmwareUpgradeDto.CameraTarget;
import com.elnoto.db.firmware.FirmwareUpgradeDto.JobStatus;
import com.elnoto.db.firmware.FwDeviceDao;
import com.elnoto.db.firmware.FwUpgradeJobDao;
import com.elnoto.driver.CameraDetailService;
import com.elnoto.driver.FirmwareUpgradeService;
import com.elnoto.firmwareUpgrade.CameraDetailsFactory;
import com.elnoto.libraries.security.Credential;
import com.elnoto.libraries.security.CredentialService;
import com.elnoto.libraries.vnnjsonobjects.CFUMEvents;
import com.elnoto.platform.BeanHolder;
import com.elnoto.threading.ThreadRunner.WorkerThread;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.discovery.managment.VmsFactory;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.DeviceCredentialDto;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import org.apache.log4j.Logger;

public class FirmwareUpgradeThread extends WorkerThread<CameraTarget> {
	private static Logger log = Logger.getLogger(FirmwareUpgradeThread.class);
	
	private CredentialService credentialService;
	
	/**
	 * These are extra rereads after the first post-upgrade wait. Each wait sleeps at least 60 s,
	 * so a camera whose version never changes takes at least 11 minutes here.
	 */
	private static final int REVERT_COUNT = 10;
	
	private FirmwareUpgradeEventTracker firmwareUpgradeEventTracker;
	private VmsFactory vmsFactory;
	private CameraDetailsFactory detailsFactory;
	private FwDeviceDao fwDeviceDao;
	private FwUpgradeJobDao fwUpgradeJobDao;

	public FirmwareUpgradeThread(){
		firmwareUpgradeEventTracker = BeanHolder.getBean(FirmwareUpgradeEventTracker.class);
		fwDeviceDao = BeanHolder.getBean(FwDeviceDao.class);
		fwUpgradeJobDao = BeanHolder.getBean(FwUpgradeJobDao.class);
		
		credentialService = BeanHolder.getBean(CredentialService.class);
		vmsFactory = BeanHolder.getBean(VmsFactory.class);
		detailsFactory = BeanHolder.getBean(CameraDetailsFactory.class);
	}
	
	/**
	 * Old way of creating an upgrade thread; always fails.
	 * @param firmwareUpgradeDto - the upgrade job
	 * @param target - the targeted camera
	 * @throws InstantiationException always
	 */
	@Deprecated
	public FirmwareUpgradeThread(FirmwareUpgradeDto firmwareUpgradeDto, CameraTarget target) throws InstantiationException{
		throw new InstantiationException("This is the old way to run job, see ThreadRunner/FirmwareUpgradeJob for updated way");
	}

	@Override
	public CameraTarget call() throws Exception {
		// The job is reloaded by id, so the firmware version and file path come from the database.
		FirmwareUpgradeDto job =  fwUpgradeJobDao.queryForId(workObj.getJobId());
		Camera camera = new Camera(workObj.getIpAddress());
		camera.setManufacturer(workObj.getManufacturer());
		DeviceCredentialDto dto = new DeviceCredentialDto(camera);
		
		Credential credential = credentialService.getCredentials(dto);
		if(credential == null){
			log.debug("Could not get credentials for camera");
			firmwareUpgradeEventTracker.addEvent(camera, CFUMEvents.NO_CREDENTIALS, job.getIdAsString(), "warn");
			// Empty credentials let the attempt continue against the camera, with only a
			// warn-level event recorded.
			credential = credentialService.getEmptyCredentials();
		}
		workObj.setUsername(credential.getUsername());
		workObj.setPassword(String.valueOf(credential.getProtectedPassword().getPassword()));
		
		CameraDetailService detailService = detailsFactory.getCameraDetailService(camera);
		// Every detail service returned here must also be a FirmwareUpgradeService. Otherwise this
		// cast throws, and call ends before any status update.
		FirmwareUpgradeService firmwareUpgradeService = (FirmwareUpgradeService) detailService;
		
		try {
			// A failed read is logged and not rethrown, so the flow always reaches the
			// start-version check.
			detailService.addDetails(camera, credential);
		} catch (UnsupportedOperationException e) {
			log.warn("Unsupported camera: " + camera.getIpAddr().getHostAddress());
			firmwareUpgradeEventTracker.addEvent(camera, CFUMEvents.NOT_SUPPORTED, job.getIdAsString(), "error");
		} catch (Exception e){
			log.error("", e);
		}
		
		workObj.setStartVersion(camera.getCameraFirmwareVersion());
		workObj.setStatus(JobStatus.InProgress);
		// The target is saved as InProgress before either early exit, and both exits then mark it
		// completed.
		fwDeviceDao.update(workObj);
		
		if(workObj.getStartVersion() == null){
			firmwareUpgradeEventTracker.addEvent(camera, CFUMEvents.NO_START_VERSION, job.getIdAsString(), "error");
			fwDeviceDao.updateStatusAsCompleted(workObj);
			return workObj;
		}
		
		// A null job version skips this comparison, so the upgrade is attempted regardless.
		if(job.getFirmware().getVersion() != null && job.getFirmware().getVersion().equals(workObj.getStartVersion())){
			firmwareUpgradeEventTracker.addEvent(camera, CFUMEvents.MATCHES_EXPECTED, job.getIdAsString(), "error");
			fwDeviceDao.updateStatusAsCompleted(workObj);
			return workObj;
		}		
			
		log.debug("Toggle Recording required for Firmware Upgrade");
		for (VmsClass vms : vmsFactory.createDmsClassObjects()) {
			vms.preUpgrade(InetAddressUtils.toUriString(camera.getIpAddr()));
		}

		try {
			try {
				firmwareUpgradeService.upgradeFirmware(workObj, job.getFirmware().getFilePath());
			} catch (Exception e) {
				log.error(CFUMEvents.START_FAILED.getEventName(), e);
				firmwareUpgradeEventTracker.addEvent(camera, CFUMEvents.START_FAILED, job.getIdAsString(), "error");
				// Returning inside the try still runs the finally block, so the postUpgrade calls
				// and the completion write happen even when the upgrade never started.
				return workObj;
			}
			firmwareUpgradeEventTracker.addEvent(camera, CFUMEvents.STARTED, job.getIdAsString(), "info");
			// An InterruptedException from a wait leaves call after the finally block has run.
			waitForCameraDetails(detailService, camera, credential);
		
			//If still on the start version, recheck to confirm an actual reversion
			if(workObj.getStartVersion().equals(camera.getCameraFirmwareVersion())){
				// Suppose the start version is A. If the first reread still shows A, up to ten
				// more reads follow, and the loop stops at the first one that shows another
				// version. If all ten show A, the final version saved below is A.
				for(int count = 0; count < REVERT_COUNT; count++){
					log.debug( "Trying " + count + " time to verify if it is an actually reversion");
					waitForCameraDetails(detailService, camera, credential);
					if(!workObj.getStartVersion().equals(camera.getCameraFirmwareVersion())){
						break;
					}
				}
			}
		
			// The outcome is checked in a fixed order: reverted, then succeeded against the job's
			// firmware, else unexpected version.
			workObj.setFinalVersion(camera.getCameraFirmwareVersion());
			fwDeviceDao.update(workObj);
		
			if(workObj.isReverted())
				firmwareUpgradeEventTracker.addEvent(camera, CFUMEvents.REVERTED, job.getIdAsString(), "error");
			else if(workObj.succeeded(job.getFirmware()))
				firmwareUpgradeEventTracker.addEvent(camera, CFUMEvents.SUCCESS, job.getIdAsString(), "info");
			else 
				firmwareUpgradeEventTracker.addEvent(camera, CFUMEvents.UNEXPECTED_VERSION, job.getIdAsString(), "error");
		} finally {
			//Rerecord, also when the upgrade does not start, the wait is interrupted or an update fails
			for (VmsClass vms : vmsFactory.createDmsClassObjects()) {
				vms.postUpgrade(InetAddressUtils.toUriString(camera.getIpAddr()));
			}
			fwDeviceDao.updateStatusAsCompleted(workObj);
		}
		return workObj;
	}
	
	public static void waitForCameraDetails(CameraDetailService detailService, Camera camera, Credential credential) throws InterruptedException {
		// The values are in milliseconds: 60 s before the first read, then 15 s between failed
		// reads.
		final int INITIAL_WAIT = 60000, RETRY_WAIT = 15000;

		Thread.sleep(INITIAL_WAIT);
		
		boolean waitForCameraDetails = true;
		// There is no retry cap. The loop ends only when addDetails succeeds or a sleep is
		// interrupted. For example, three failures and then a success take 60 + 3 × 15 = 105 s,
		// plus the time of the calls.
		while (waitForCameraDetails) {
			try {
				detailService.addDetails(camera, credential);
				waitForCameraDetails = false;
			} catch (Exception e) {
				log.info("Could not connect to camera after update; waiting.", e);
				Thread.sleep(RETRY_WAIT);
			}
		}
	}
	
}
