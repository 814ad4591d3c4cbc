/*
 * Names the mapping type of Devices events after that class's simple name.
 */
package com.ibm.mobile.analytics.sdk.constants;

import com.ibm.mobile.analytics.sdk.model.Devices;

public class DevicesConstants {

	   public static final String MAPPING_TYPE                     = Devices.class.getSimpleName();

	}
