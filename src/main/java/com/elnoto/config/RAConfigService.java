/*
 * Holds the custom agent params, loaded from the settings folder when the bean is built, with an
 * absent file giving an empty map. It returns the live Properties object itself, so edits that
 * callers make to the map are what saveCustomAgentParams writes over the file.
 */
package com.elnoto.config;

import com.elnoto.libraries.config.BasicConfig;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;

import javax.enterprise.context.ApplicationScoped;

/**
 * The custom agent parameters of this agent, kept in agentParams.properties in the settings folder.
 */
@ApplicationScoped
public class RAConfigService {
	private static final String PARAMS_FILE = "agentParams.properties";

	private final Properties customAgentParams = BasicConfig.load(PARAMS_FILE);

	public Map getCustomAgentParamsAsMap() {
		return customAgentParams;
	}

	public void saveCustomAgentParams() throws IOException {
		try(Writer writer = new FileWriter(BasicConfig.getConfigFile(PARAMS_FILE))) {
			customAgentParams.store(writer, "Custom agent parameters");
		}
	}
}
