/*
 * Runs the agent's startup: startup logs, then hands over to the subclass's raInitStartup.
 * Subclasses may call two helpers on the injected custom agent params. One copies each param whose
 * key starts with the prefix into system properties. The other removes a superseded key and saves
 * the file only if that key was there.
 */
package com.cysalio.startup;

import com.elnoto.config.RAConfigService;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * The startup tuning of the Recording Agent; each platform implements raInitStartup.
 */
public abstract class RaStartupInit {
	private static final String STORSTAC_PREFIX = "storstac.";
	private static final String DEPRECATED_LEVEL0_SUPPORT = "level0Support";		//superseded by forceLevel0Support

	@Inject
	private RAConfigService configService;
	@Inject
	private Logger log;

	protected abstract void raInitStartup();

	public void startup() {
		log.info("Running the RA startup");
		raInitStartup();
	}

	/**
	 * Sets each custom agent param named storstac.* as a System property
	 */
	protected void setStorstacProperties() {
		for(Object entry : configService.getCustomAgentParamsAsMap().entrySet()) {
			Map.Entry param = (Map.Entry) entry;
			if(param.getKey().toString().startsWith(STORSTAC_PREFIX)) {
				System.setProperty(param.getKey().toString(), param.getValue().toString());
			}
		}
	}

	protected void clearRaDeprecatedConfigValues() {
		// A failed save is only logged, so the key is then gone in memory but stays on disk.
		if(configService.getCustomAgentParamsAsMap().remove(DEPRECATED_LEVEL0_SUPPORT) != null) {
			try {
				configService.saveCustomAgentParams();
			} catch(IOException e) {
				log.error("Could not save the custom agent params", e);
			}
		}
	}
}
