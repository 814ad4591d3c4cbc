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
		StringBuilder builder = new StringBuilder();
		for (String value : values) {
			if (builder.length() > 0) {
				builder.append(delimiter);
			}
			builder.append(value);
		}
		return builder.toString();
	}
}
