/*
 * Names the mapping type of CustomData events after that class's simple name.
 */
package com.ibm.mobile.analytics.sdk.constants;

import com.ibm.mobile.analytics.sdk.model.CustomData;

public class CustomDataConstants {

	   public static final String MAPPING_TYPE                     = CustomData.class.getSimpleName();

	}
