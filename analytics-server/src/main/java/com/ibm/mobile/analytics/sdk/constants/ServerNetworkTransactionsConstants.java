/*
 * Holds the string keys for a ServerNetworkTransactions record: a mapping type name plus one
 * constant per field, covering request routing, user and authentication, device, Wi-Fi, timing and
 * response data. Every member is public static final and the class keeps no state, so callers read
 * keys from it instead of repeating the literals.
 */
package com.ibm.mobile.analytics.sdk.constants;

import com.ibm.mobile.analytics.sdk.model.ServerNetworkTransactions;

public class ServerNetworkTransactionsConstants {

	   /**
	    * Computed from the model class when this class loads rather than written as a literal, so
	    * it evaluates to "ServerNetworkTransactions" and follows that class if it is renamed; it
	    * has the same getSimpleName() form that AnalyticsRESTDataStore writes into each event's
	    * _type entry.
	    */
	   public static final String MAPPING_TYPE                     = ServerNetworkTransactions.class.getSimpleName();
	   public static final String USER_AUTH_BY                     = "userAuthBy";
	   public static final String BYTES_SENT                       = "bytesSent";
	   public static final String BYTES_RECEIVED                   = "bytesReceived";
	   public static final String TRACKING_ID                      = "trackingID";
	   public static final String USER_AGENT                       = "userAgent";
	   public static final String PROCEDURE_NAME                   = "procedureName";
	   public static final String SESSION_ID                       = "sessionID";
	   public static final String ADAPTER_NAME                     = "adapterName";
	   public static final String SERVER_PROCESSING_TIME           = "serverProcessingTime";
	   public static final String INBOUND_REQUEST_URL              = "inboundRequestURL";
	   public static final String USER_DISPLAY_NAME                = "userDisplayName";
	   public static final String USER_ID                          = "userID";
	   public static final String COMPRESSED                       = "compressed";
	   public static final String APP_ID                           = "appID";
	   public static final String TIMESTAMP                        = "timestamp";
	   public static final String TIMEZONE                         = "timezone";
	   public static final String DEVICE_ID                        = "deviceID";
	   public static final String DEVICE_MODEL                     = "deviceModel";
	   public static final String DEVICE_OS                        = "deviceOS";
	   /**
	    * The value is spelled "deviceOSversion" with a lowercase v, so a key typed from the
	    * constant name in camel case would not match it.
	    */
	   public static final String DEVICE_OS_VERSION                = "deviceOSversion";
	   public static final String MFP_APPNAME                      = "mfpAppName";
	   public static final String MFP_APPVERSION                   = "mfpAppVersion";
	   public static final String SERVER_IPADDRESS                 = "serverIpAddress";
	   public static final String CLIENT_ID                        = "clientID";
	   public static final String HOSTNAME                         = "hostname";
	   public static final String VALIDATION_CODE                  = "validationCode";
	   public static final String LOGIN_MODULE_NAME                = "loginModuleName";
	   public static final String AUTHENTICATOR                    = "authenticator";
	   public static final String REALM_NAME                       = "realmName";
	   public static final String LOGIN_MODULE                     = "loginModule";
	   public static final String AUTH_SUCCESS                     = "authSuccess";
	   public static final String RESOURCE_URL                     = "resourceURL";
	   public static final String DEVICE_IP_ADDRESS                = "deviceIpAddress";
	   public static final String NETWORK_TYPE                     = "networkType";
	   /**
	    * The value capitalizes the T in "roundTripTime", although the constant name runs ROUNDTRIP
	    * together.
	    */
	   public static final String ROUNDTRIP_TIME                   = "roundTripTime";
	   /**
	    * The outbound and inbound timestamps are keys distinct from TIMESTAMP, so a record can
	    * carry all three values at once.
	    */
	   public static final String OUTBOUND_TIMESTAMP               = "outboundTimestamp";
	   public static final String INBOUND_TIMESTAMP                = "inboundTimestamp";
	   /**
	    * The four Wi-Fi keys form one group: the access point list, the connected SSID and MAC,
	    * and a separate Wi-Fi timestamp.
	    */
	   public static final String WIFI_APS                         = "wifiAPS";
	   public static final String WIFI_CONNECTED_SSID              = "wifiConnectedSSID";
	   public static final String WIFI_CONNECTED_MAC               = "wifiConnectedMAC";
	   public static final String WIFI_TIMESTAMP                   = "wifiTimestamp";
	   public static final String RESPONSE_CODE                    = "responseCode";	   

	}
