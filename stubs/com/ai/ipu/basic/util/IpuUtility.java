package com.ai.ipu.basic.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the maker's utility class: the errors are logged through SLF4J.
 */
public class IpuUtility {

	private static final Logger log = LoggerFactory.getLogger(IpuUtility.class);

	public static void error(String message) {
		log.error(message);
	}

	public static void error(String message, Throwable throwable) {
		log.error(message, throwable);
	}
}
