/*
 * Names the mapping type of AlertNotification events after that class's simple name.
 */
package com.ibm.mobile.analytics.sdk.constants;

import com.ibm.mobile.analytics.sdk.model.AlertNotification;

public class AlertNotificationConstants {

	   public static final String MAPPING_TYPE                     = AlertNotification.class.getSimpleName();

	}
