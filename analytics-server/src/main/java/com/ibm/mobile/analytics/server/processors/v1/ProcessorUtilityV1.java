/*
 * Static helpers that the v1 processors share for inspecting and parsing event JSON. The has*
 * checks treat a key that is present but mapped to null the same as an absent key. parseStacktrace
 * and parseLogLevel turn loosely typed fields into a String array and an SDK Level. Both return
 * null when the field is missing or its type does not fit.
 */
package com.ibm.mobile.analytics.server.processors.v1;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.server.resources.AnalyticsServiceResourceBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class ProcessorUtilityV1 {

	private static final Logger logger = 
			Logger.getLogger(ProcessorUtilityV1.class.getName());

	public static boolean hasMetaData(JSONObject data) {
		if (data == null){
			return false;
		}
		return data.containsKey("metadata") && data.get("metadata") != null; 
	}

	public static boolean hasServerContext(JSONObject data) {
		if (data == null){
			return false;
		}

		return data.containsKey("serverContext") && data.get("serverContext") != null;
	}

	/**
	 * Expects serverContext to be a JSON object and checks that it holds a non-null ip.
	 */
	public static boolean hasIPAddress(JSONObject data) {
		if (!hasServerContext(data)){
			return false;
		}
		JSONObject serverContext = (JSONObject) data.get("serverContext");
		return serverContext.containsKey("ip") && serverContext.get("ip") != null;
	}

	public static boolean hasTrackingID(JSONObject data) {
		return data.containsKey("$trackingid") && data.get("$trackingid") != null;
	}

	/**
	 * Accepts the stack trace either as one newline-separated string or as a JSON array of
	 * strings. For the string form, "  at A\r\n\n  at B" yields ["at A", "at B"]: lines are split
	 * on LF or CRLF, trimmed, and blank ones dropped. Array entries are trimmed but kept even when
	 * they end up empty. Returns null if nothing was collected, so the result is never an empty
	 * array.
	 */
	public static String[] parseStacktrace(JSONObject jsonObject, String stacktraceKey) 
	{	
		if (jsonObject == null) {
			return null;
		}

		List<String> stacktrace = new ArrayList<String>();

		try {
			String stacktraceString = (String) jsonObject.get(stacktraceKey);
			if (stacktraceString != null) {
				String[] stacktraceParts = stacktraceString.split("\\r?\\n");

				for (int i = 0; i < stacktraceParts.length; i++) {	
					String trimmedString = stacktraceParts[i].trim();

					// ignore empty strings
					if (trimmedString.length() > 0) {
						stacktrace.add(trimmedString);
					}
				}
			}
		} catch (ClassCastException e) {
			// Stack trace did not contain a string, try an array of strings instead.

			JSONArray stacktraceArray;

			// The first cast failed, so the same value is tried as a JSONArray. Any other type
			// means there is no stack trace.
			try {
				stacktraceArray = (JSONArray) jsonObject.get(stacktraceKey);
			} catch (ClassCastException e2) {
				// We have no stack trace, set it to null
				return null;
			}

			for (int i = 0; i < stacktraceArray.size(); i++) {
				stacktrace.add(((String)stacktraceArray.get(i)).trim());
			}
		}

		// Put the stack trace back together.
		String[] finalStacktrace = null;

		if (!stacktrace.isEmpty()) {
			finalStacktrace = stacktrace.toArray(new String[stacktrace.size()]);
		}

		return finalStacktrace;
	}

	/**
	 * Tries the SDK Level enum name first, then java.util.logging.Level.parse, which also accepts
	 * standard names such as WARNING as well as numeric strings, converting the result with
	 * fromJavaLevel. If both fail, the value is logged and null is returned.
	 */
	public static com.ibm.mobile.analytics.sdk.model.Level parseLogLevel(JSONObject jsonObject) 
	{	
		if (jsonObject == null) {
			return null;
		}

		// Parse the log level
		String levelString = null;
		try {
			levelString = (String) jsonObject.get("level");
		} catch (ClassCastException e) {
			return null;
		}

		if (levelString == null) {
			return null;
		}

		// Map _ANALYTICS to the ANALYTICS level
		if (levelString.equals("_ANALYTICS")) {
			levelString = "ANALYTICS";
		}

		com.ibm.mobile.analytics.sdk.model.Level level = null;

		try {
			level = com.ibm.mobile.analytics.sdk.model.Level.valueOf(levelString);
		} catch (IllegalArgumentException e) {
			try {
				java.util.logging.Level javaLevel = java.util.logging.Level.parse(levelString);
				level = com.ibm.mobile.analytics.sdk.model.Level.fromJavaLevel(javaLevel);
			} catch (IllegalArgumentException e2) {
				logger.log(java.util.logging.Level.WARNING, 
						AnalyticsServiceResourceBundle.getString(
								"MSAN222W", levelString, "level", jsonObject.toString()), e2);
			}
		}

		return level;
	}
}
