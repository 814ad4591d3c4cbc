/*
 * Names the mapping type of MfpAppLogs events after that class's simple name.
 */
package com.ibm.mobile.analytics.sdk.constants;

import com.ibm.mobile.analytics.sdk.model.MfpAppLogs;

public class MfpAppLogsConstants {

	   public static final String MAPPING_TYPE                     = MfpAppLogs.class.getSimpleName();

	}
