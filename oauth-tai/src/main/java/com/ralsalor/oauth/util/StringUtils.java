package com.ralsalor.oauth.util;

import java.util.List;

public class StringUtils {

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * Join the given strings with the delimiter.
	 */
	public static String toString(List<String> values, String delimiter) {
		return String.join(delimiter, values);
	}
}
