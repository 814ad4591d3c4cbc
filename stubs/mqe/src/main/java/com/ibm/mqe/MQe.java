/*
 * Stand-in for MQ Everyplace's MQe base class: class aliases, ASCII conversions and unique values.
 */
package com.ibm.mqe;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

public class MQe {

	private static final Hashtable<String, String> aliases = new Hashtable<String, String>();
	private static long lastUniqueValue;

	public MQe() {
	}

	/** Registers className under the alias key (for example "Network"). */
	public static void alias(String key, String className) {
		aliases.put(key, className);
	}

	public static byte[] asciiToByte(String text) {
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	public static String byteToAscii(byte[] data) {
		return new String(data, StandardCharsets.ISO_8859_1);
	}

	/** A value that no earlier call in this process returned: the time in milliseconds, or one more than the last. */
	public static synchronized long uniqueValue() {
		lastUniqueValue = Math.max(lastUniqueValue + 1, System.currentTimeMillis());
		return lastUniqueValue;
	}
}
