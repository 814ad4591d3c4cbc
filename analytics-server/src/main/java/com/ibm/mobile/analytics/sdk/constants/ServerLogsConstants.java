/*
 * Names the mapping type of ServerLogs events after that class's simple name.
 */
package com.ibm.mobile.analytics.sdk.constants;

import com.ibm.mobile.analytics.sdk.model.ServerLogs;

public class ServerLogsConstants {

	   public static final String MAPPING_TYPE                     = ServerLogs.class.getSimpleName();

	}
