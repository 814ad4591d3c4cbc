/*
 * Names the mapping type of ServerDataTotals events after that class's simple name, nothing else.
 */
package com.ibm.mobile.analytics.sdk.constants;

import com.ibm.mobile.analytics.sdk.model.ServerDataTotals;

public class ServerDataTotalsConstants {

	   public static final String MAPPING_TYPE                     = ServerDataTotals.class.getSimpleName();

	}
