package com.ai.ipu.basic.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the maker's logger factory: hands on to SLF4J.
 */
public class IpuLoggerFactory {

	public static ILogger createLogger(Class<?> clazz) {
		Logger logger = LoggerFactory.getLogger(clazz);
		return new ILogger() {
			@Override
			public void debug(String message) {
				logger.debug(message);
			}

			@Override
			public void error(String message) {
				logger.error(message);
			}
		};
	}
}
