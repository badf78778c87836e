/*
 * Returns the first CoAP option with the given number from a list and throws an unchecked
 * RuntimeException when none matches.
 */
package com.ai.ipu.dmp.coap.mgmt.util;

import java.util.List;

import org.eclipse.californium.core.coap.Option;

public class CoapUtil {

	public static Option findOption(List<Option> optionList, int number) {
		return optionList.stream().filter(option -> option.getNumber() == number).findFirst()
				.orElseThrow(() -> new RuntimeException());

	}

}
