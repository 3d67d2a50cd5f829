/*
 * A Quartz job that, on each firing, takes the earliest queued firmware upgrade job and hands that
 * job's pending camera targets to the inherited ThreadRunner pool. Before dispatching, it deletes
 * a job whose calculated status is NotExist and tries again with the next queued job. It sizes the
 * pool from the job's batch size. Each target runs in a FirmwareUpgradeThread wrapped in a
 * FirmwareFuture. The future's callbacks record timeout or failure events and write the target
 * back as Completed. The timeouts set after injection apply to every run.
 */
package com.elnoto.threading;

import com.cysalio.utils.FirmwareUpgradeEventTracker;
import com.elnoto.db.firmware.FirmwareUpgradeDto;
import com.elnoto.db.firmware.FirmwareUpgradeDto.CameraTarget;
import com.elnoto.db.firmware.FirmwareUpgradeDto.JobStatus;
import com.elnoto.db.firmware.FwDeviceDao;
import com.elnoto.db.firmware.FwUpgradeJobDao;
import com.elnoto.libraries.vnnjsonobjects.CFUMEvents;
import com.elnoto.platform.BeanHolder;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import java.sql.SQLException;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

@Default
@ApplicationScoped
public class FirmwareUpgradeRunner extends ThreadRunner<CameraTarget> implements Job {

	private static final long THREAD_TIMEOUT = 20L;
	private static final TimeUnit THREAD_UNITS = TimeUnit.MINUTES;
	
	private static final long POOL_TIMEOUT = 1L;
	private static final TimeUnit POOL_UNITS = TimeUnit.DAYS;
	
	@Inject
	private FwUpgradeJobDao fwUpgradeJobDao;
	@Inject
	private FwDeviceDao deviceDao;

	@PostConstruct
	private void prepare(){
		// These are set once after injection, so every later run uses 20 minutes per worker and
		// one day for the pool.
		setThreadTimeout(THREAD_TIMEOUT, THREAD_UNITS);
		setPoolTimeout(POOL_TIMEOUT, POOL_UNITS);
	}
	
    /**
     * Method executed each time a specified Job interval elapses
     * @param context The Quartz execution context
     * @see org.quartz.Job#execute(org.quartz.JobExecutionContext)
     */
    @Override
    public void execute(JobExecutionContext context) {
    	
    	log.debug("Executing Firmware Upgrade Job");
    	// With nothing queued, the method returns before the pool is sized or any target is read.
    	FirmwareUpgradeDto firmwareJob = fwUpgradeJobDao.getFirstJobByDate();
    	    	
    	if(firmwareJob == null){
    		log.debug("No Job to Run");
    		return;
    	}
    	
    	try {
			// Only NotExist changes the flow; any other status falls through to normal dispatch.
			JobStatus jobStatus = deviceDao.getCalculatedJobStatus(firmwareJob.getId());
			if(jobStatus.equals(JobStatus.NotExist)){
				log.error("Job " + firmwareJob.getId() + " has no targets and will be removed");
				fwUpgradeJobDao.delete(firmwareJob);
				log.debug("Rerun to check for other queued jobs");
				// The context is never read, so null is passed. Each deleted job costs one more
				// recursion, so several target-less jobs in a row are cleared in a single firing.
				execute((JobExecutionContext) null);
				return;
			}
		} catch (SQLException e) {
			// A failed check is only logged, and the job is still dispatched below.
			log.error("SQL Exception checking if job does not exist", e);
		}
    	
    	//Set the Pool Thread Size
		setPoolSize(firmwareJob.getSafeBatchSize());
    	
    	//Get a list of CameraTargets
    	Collection<CameraTarget> targets = deviceDao.getAllPendingDevices(firmwareJob.getId());
    	
    	//Run thread method here
    	log.info("Starting FirmwareRunner for job - " + firmwareJob.getId()); 
    	execute(targets);
    }
    
    @Override
	protected WorkerThread<CameraTarget> getWorkerThread() {
    	// ThreadRunner calls this whenever it needs a worker, and each call yields a new, unshared
    	// thread object.
    	return new FirmwareUpgradeThread();
    }
    
    @Override
	protected TimedFuture<CameraTarget> getTimedFuture(
			WorkerThread<CameraTarget> thread) {
		return new FirmwareFuture(thread);
	}
	
	/**
	 * The class is static, so it cannot see the runner's injected fields. It looks up its own
	 * beans through BeanHolder when it is constructed.
	 */
	protected static class FirmwareFuture extends TimedFuture<CameraTarget>{

		private FirmwareUpgradeEventTracker firmwareUpgradeEventTracker;
		private FwDeviceDao fwDeviceDao;
		
		FirmwareFuture(WorkerThread<CameraTarget> thread) {
			super(thread);
			firmwareUpgradeEventTracker = BeanHolder.getBean(FirmwareUpgradeEventTracker.class);
			fwDeviceDao = BeanHolder.getBean(FwDeviceDao.class);
		}
		
	    @Override
	    protected void onSuccess(CameraTarget target){
	    	// All three outcome callbacks end in this write, so a resolved target is stored as
	    	// Completed whatever happened.
	    	updateDeviceAsCompleted(target);
	    	log.info("Firmware thread completed for target - " + target);
	    }
	    @Override
	    protected void onTimeout(InterruptedException e, CameraTarget target){
	    	// Events are keyed by a Camera built from the target's IP and by the job id as a
	    	// string, with level error.
	    	firmwareUpgradeEventTracker.addEvent(new Camera(target.getIpAddress()), CFUMEvents.THREAD_TIMEOUT, target.getJobId().toString(), "error");
	    	updateDeviceAsCompleted(target);
	    	log.warn("Firmware thread timed out for target - " + target);
	    }
	    @Override
	    protected void onFailure(ExecutionException e, CameraTarget target){
	    	firmwareUpgradeEventTracker.addEvent(new Camera(target.getIpAddress()), e, target.getJobId().toString(), "error");
	    	updateDeviceAsCompleted(target);
	    	log.error("Exception running Firmware thread for target - " + target, e);
	    }
	    
	    /**
	     * An SQLException is only logged. The in-memory target then says Completed while the
	     * stored row keeps its earlier status.
	     */
	    private void updateDeviceAsCompleted(CameraTarget target){
			try {
				target.setStatus(JobStatus.Completed);
				fwDeviceDao.update(target);
			} catch (SQLException e) {
				log.error("Exception in updating job status as completed", e);
			}
	    }
	}
}
