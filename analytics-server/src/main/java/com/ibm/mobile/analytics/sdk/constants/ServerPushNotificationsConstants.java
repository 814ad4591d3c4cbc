/*
 * Holds the string keys for a ServerPushNotifications record: a mapping type name and one constant
 * per field, covering the message, its per-platform delivery counts, sender and destination, and
 * the app and server it came from. Shared fields such as appID, timestamp and hostname use the
 * same values as the network-transaction keys.
 */
package com.ibm.mobile.analytics.sdk.constants;

import com.ibm.mobile.analytics.sdk.model.ServerPushNotifications;

public class ServerPushNotificationsConstants {

	   /**
	    * Evaluates to "ServerPushNotifications", read from the model class when this class loads.
	    */
	   public static final String MAPPING_TYPE                     = ServerPushNotifications.class.getSimpleName();
	   public static final String NOTIFICATION_ID                  = "notificationID";
	   public static final String MEDIATOR                         = "mediator";
	   public static final String SUBSCRIPTION_PROPERTIES          = "subscriptionProperties";
	   public static final String MESSAGE_TEXT                     = "messageText";
	   /**
	    * Each platform, iOS, Windows, web and Android, has its own count key instead of sharing a
	    * single total.
	    */
	   public static final String NOTIFICATION_COUNT_IOS           = "notificationCountIOS";
	   public static final String NOTIFICATION_COUNT_WINDOWS       = "notificationCountWindows";
	   public static final String NOTIFICATION_COUNT_WEB           = "notificationCountWeb";
	   public static final String NOTIFICATION_COUNT_ANDROID       = "notificationCountAndroid";
	   public static final String MESSAGE_PUSH_TIMESTAMP           = "messagePushTimestamp";
	   public static final String TAG                              = "tag";
	   public static final String SENDER_ID                        = "senderID";
	   public static final String DEST_NUMBER                      = "destNumber";
	   public static final String APP_ID                           = "appID";
	   public static final String TIMESTAMP                        = "timestamp";
	   public static final String TIMEZONE                         = "timezone";
	   public static final String SERVER_IPADDRESS                 = "serverIpAddress";
	   public static final String MFP_APPNAME                      = "mfpAppName";
	   public static final String MFP_APPVERSION                   = "mfpAppVersion";
	   public static final String MESSAGE_COUNT                    = "messageCount";
	   public static final String PRODUCTION                       = "production";
	   public static final String EVENT_SOURCE                     = "eventSource";
	   public static final String HOSTNAME                         = "hostname";
	   
	}
