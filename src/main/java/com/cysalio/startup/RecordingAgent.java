/*
 * Starts the agent: it boots the CDI container, runs the startup tuning, then builds and prints
 * one JSON report of partitions, cameras and access-control devices. Then two repeating tasks
 * start. A single-thread executor rechecks whether the devices in that same report are online. A
 * Quartz scheduler runs the firmware upgrade runner, taken as a CDI bean. Both intervals are read
 * from basic.properties, in seconds.
 */
package com.cysalio.startup;

import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.platform.BeanHolder;
import com.elnoto.threading.FirmwareUpgradeRunner;
import com.elnoto.v2.discovery.ipdevices.ACDeviceInfo;
import com.elnoto.v2.discovery.ipdevices.CameraDeviceInfo;
import com.elnoto.v2.discovery.ipdevices.DeviceInfo;
import com.elnoto.v2.discovery.managment.AcmsFactory;
import com.elnoto.v2.discovery.managment.VmsFactory;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Partition;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;
import com.elnoto.v2.libraries.utils.GsonUtils;

import java.io.File;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jboss.weld.environment.se.Weld;
import org.quartz.JobBuilder;
import org.quartz.Scheduler;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The start of the Recording Agent: the RA startup, one discovery report, then the offline check and the firmware upgrade
 * runner, each at its interval.
 */
public class RecordingAgent {
	private static Logger log = Logger.getLogger(RecordingAgent.class);

	public static void main(String[] args) throws Exception {
		// The Weld container must be up before any BeanHolder lookup, since the startup bean and
		// every device bean below come from it.
		new Weld().initialize();
		BeanHolder.getBean(RaStartupInit.class).startup();

		CameraDeviceInfo cameraDeviceInfo = BeanHolder.getBean(CameraDeviceInfo.class);
		ACDeviceInfo acDeviceInfo = BeanHolder.getBean(ACDeviceInfo.class);
		RecordingAgentV2 agent = report(cameraDeviceInfo, acDeviceInfo);
		System.out.println(GsonUtils.getPrettyBasicGson().toJson(agent));

		// A missing or non-numeric setting makes parseLong throw, which ends main before either
		// repeating task is started.
		long offlineCheckSeconds = Long.parseLong(BasicConfig.get("offlineCheck.intervalSeconds"));
		// With a fixed delay, each round waits a full interval after the previous one ends, so
		// rounds never overlap; the first run comes one interval after start.
		Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(() -> {
			checkOffline(cameraDeviceInfo, agent.getCameras());
			checkOffline(acDeviceInfo, agent.getAccessControlDevices());
		}, offlineCheckSeconds, offlineCheckSeconds, TimeUnit.SECONDS);

		Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
		// Each job instance is taken from the CDI container instead of being built by Quartz, so
		// the runner gets its injected fields.
		scheduler.setJobFactory((bundle, sched) -> BeanHolder.getBean(bundle.getJobDetail().getJobClass()));
		scheduler.scheduleJob(JobBuilder.newJob(FirmwareUpgradeRunner.class).build(), TriggerBuilder.newTrigger().startNow()
				.withSchedule(SimpleScheduleBuilder.repeatSecondlyForever(Integer.parseInt(BasicConfig.get("firmwareUpgrade.intervalSeconds")))).build());
		scheduler.start();
	}

	/**
	 * @return the report of the cameras and access-control devices found, on the file-system roots of this host
	 */
	static RecordingAgentV2 report(CameraDeviceInfo cameraDeviceInfo, ACDeviceInfo acDeviceInfo) {
		RecordingAgentV2 agent = new RecordingAgentV2();
		// Each file-system root becomes one partition, its path used as both identifier and
		// directory, e.g. / on Linux or C:\ on Windows.
		for(File root : File.listRoots()) {
			Partition partition = new Partition();
			partition.setIdentifier(root.getPath());
			partition.addDirectory(root.getPath());
			agent.getPartitions().add(partition);
		}
		agent.getCameras().addAll(cameraDeviceInfo.getDeviceInfo(BeanHolder.getBean(VmsFactory.class).createDmsClassObjects()).values());
		agent.getAccessControlDevices().addAll(acDeviceInfo.getDeviceInfo(BeanHolder.getBean(AcmsFactory.class).createDmsClassObjects()).values());
		cameraDeviceInfo.prepareForJson(agent);
		return agent;
	}

	/**
	 * Decides from fresh stats whether each device is online, and logs it
	 */
	static <T extends IPDevice> void checkOffline(DeviceInfo<T> deviceInfo, Collection<T> devices) {
		for(T device : devices) {
			// The previous round's online flag and collected stats are cleared first, so
			// determineOnline decides from this round's data only.
			device.setOnline(null);
			device.getNetstatItems().clear();
			device.getTcpUdpStreamData().clear();
		}
		Map<InetAddress, T> deviceMap = deviceInfo.determineOnline(deviceInfo.getStatsNeededForOfflineCheck(devices));
		// Only the devices in the returned map are logged, and nothing is logged when it is null.
		if(deviceMap != null) {
			for(T device : deviceMap.values()) {
				log.info(device.getClass().getSimpleName() + " " + device.getIpAddr().getHostAddress() + " is " + (device.getOnline() ? "online" : "offline"));
			}
		}
	}
}
