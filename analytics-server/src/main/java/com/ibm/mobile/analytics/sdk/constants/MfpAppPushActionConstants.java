/*
 * Names the mapping type of MfpAppPushAction events after that class's simple name, nothing else.
 */
package com.ibm.mobile.analytics.sdk.constants;

import com.ibm.mobile.analytics.sdk.model.MfpAppPushAction;

public class MfpAppPushActionConstants {

	   public static final String MAPPING_TYPE                     = MfpAppPushAction.class.getSimpleName();

	}
