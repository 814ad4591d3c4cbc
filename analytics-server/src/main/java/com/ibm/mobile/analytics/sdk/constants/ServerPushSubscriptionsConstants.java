/*
 * Holds the string keys for a ServerPushSubscriptions record: a mapping type name plus app,
 * device, client, session, tracking and user identifiers. Each field key here, apart from
 * MAPPING_TYPE, has the same name and value as in ServerNetworkTransactionsConstants.
 */
package com.ibm.mobile.analytics.sdk.constants;

import com.ibm.mobile.analytics.sdk.model.ServerPushSubscriptions;

public class ServerPushSubscriptionsConstants {

	   /**
	    * Evaluates to "ServerPushSubscriptions", so unlike the field keys it differs from the
	    * network-transaction mapping type.
	    */
	   public static final String MAPPING_TYPE                     = ServerPushSubscriptions.class.getSimpleName();
	   public static final String APP_ID                           = "appID";
	   public static final String TIMESTAMP                        = "timestamp";
	   public static final String TIMEZONE                         = "timezone";
	   public static final String DEVICE_ID                        = "deviceID";
	   public static final String DEVICE_MODEL                     = "deviceModel";
	   public static final String DEVICE_OS                        = "deviceOS";
	   public static final String DEVICE_OS_VERSION                = "deviceOSversion";
	   public static final String MFP_APPNAME                      = "mfpAppName";
	   public static final String MFP_APPVERSION                   = "mfpAppVersion";
	   public static final String CLIENT_ID                        = "clientID";
	   public static final String SESSION_ID                       = "sessionID";
	   public static final String TRACKING_ID                      = "trackingID";
	   public static final String USER_ID                          = "userID";
	   
	}
