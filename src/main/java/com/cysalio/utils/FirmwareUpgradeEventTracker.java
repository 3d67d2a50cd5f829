/*
 * Builds one tracker event per call and hands it to RockonTracker. Its text is the event name, or
 * the exception, followed by the camera's IP address. It is filed under "job " plus the job id, at
 * the caller's level.
 */
package com.cysalio.utils;

import com.elnoto.libraries.vnnjsonobjects.CFUMEvents;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.viakoolibraries.utils.log.RockonTracker;

import javax.enterprise.context.ApplicationScoped;

/**
 * Files the events of the firmware upgrade of a camera under their job.
 */
@ApplicationScoped
public class FirmwareUpgradeEventTracker {

	public void addEvent(Camera camera, CFUMEvents event, String jobId, String level) {
		RockonTracker.addEvent(new Events(event.getEventName() + " " + camera.getIpAddr().getHostAddress(), "job " + jobId, level));
	}

	/**
	 * The exception's toString, its class name and message, starts the text.
	 */
	public void addEvent(Camera camera, Exception e, String jobId, String level) {
		RockonTracker.addEvent(new Events(e + " " + camera.getIpAddr().getHostAddress(), "job " + jobId, level));
	}
}
