/*
 * Describes a data service by its name and major and minor version.
 */
package com.ibm.mobile.services.data.internal;

public interface DataServiceInstance {

	String getServiceName();
	int getMajor();
	int getMinor();
}
