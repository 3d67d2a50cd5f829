package com.elnoto.platform;

import javax.enterprise.inject.spi.CDI;

/**
 * Gives the CDI beans to the objects that are made with new.
 */
public class BeanHolder {

	public static <T> T getBean(Class<T> type) {
		// Fails at once when no bean, or more than one bean, matches the type.
		return CDI.current().select(type).get();
	}
}
