/*
 * Names the mapping type of ServerDataAction events after that class's simple name, nothing else.
 */
package com.ibm.mobile.analytics.sdk.constants;

import com.ibm.mobile.analytics.sdk.model.ServerDataAction;

public class ServerDataActionConstants {

	   public static final String MAPPING_TYPE                     = ServerDataAction.class.getSimpleName();

	}
