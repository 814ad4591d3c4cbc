/*
 * Stand-in for WebSphere Liberty's FilterUtils: builds OSGi LDAP filters.
 */
package com.ibm.wsspi.kernel.service.utils;

public class FilterUtils {

	/**
	 * @return the filter "(name=value)", with the filter's special characters in the value escaped
	 */
	public static String createPropertyFilter(String name, String value) {
		return "(" + name + "=" + value.replaceAll("([\\\\*()])", "\\\\$1") + ")";
	}
}
