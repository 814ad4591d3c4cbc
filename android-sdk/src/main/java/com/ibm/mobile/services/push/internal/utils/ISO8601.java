/*
 * Writes times in the ISO 8601 form that the push service reads.
 */
package com.ibm.mobile.services.push.internal.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ISO8601 {

	/**
	 * @return the time in UTC, as in 2015-06-30T08:15:00.000Z
	 */
	public static String toString(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}
}
