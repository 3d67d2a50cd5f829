package com.elnoto.platform;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;
import javax.enterprise.inject.spi.InjectionPoint;

import org.apache.log4j.Logger;

@ApplicationScoped
public class LoggerProducer {

	/**
	 * @return the log4j logger named after the class it is injected into
	 */
	@Produces
	public Logger getLogger(InjectionPoint injectionPoint) {
		// Uses the member's declaring class, so a field inherited from a superclass gets a logger
		// named after that superclass.
		return Logger.getLogger(injectionPoint.getMember().getDeclaringClass());
	}
}
