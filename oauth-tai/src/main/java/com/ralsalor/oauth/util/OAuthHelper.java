package com.ralsalor.oauth.util;

public class OAuthHelper {

	/**
	 * Read a setting from the jvm args (system property) first, then from the system (environment) variables.
	 * 
	 * @param name name of the setting
	 * @return the value, or null if it is set in neither
	 */
	public static String getSystemConfig(String name) {
		String value = System.getProperty(name);
		if (StringUtils.isEmpty(value)) {
			value = System.getenv(name);
		}
		return value;
	}
}
