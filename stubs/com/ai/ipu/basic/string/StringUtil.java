package com.ai.ipu.basic.string;

/**
 * Stand-in for the maker's string helper.
 */
public class StringUtil {

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
