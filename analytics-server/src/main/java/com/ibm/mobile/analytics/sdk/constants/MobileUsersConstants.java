/*
 * Names the mapping type of MobileUsers events after that class's simple name.
 */
package com.ibm.mobile.analytics.sdk.constants;

import com.ibm.mobile.analytics.sdk.model.MobileUsers;

public class MobileUsersConstants {

	   public static final String MAPPING_TYPE                     = MobileUsers.class.getSimpleName();

	}
