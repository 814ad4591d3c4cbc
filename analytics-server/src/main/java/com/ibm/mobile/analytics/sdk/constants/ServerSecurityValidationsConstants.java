package com.ibm.mobile.analytics.sdk.constants;

import com.ibm.mobile.analytics.sdk.model.ServerSecurityValidations;

/**
 * Constants for the {@link ServerSecurityValidations} class
 */
public class ServerSecurityValidationsConstants {

	/**
	* Internal SDK key (for implementation purpose)
	*/
	public static final String MAPPING_TYPE = ServerSecurityValidations.class.getSimpleName();

	/** JSON key <i>(Server Security Validations reserved key)</i> */
	public static final String VALIDATION_CODE = "validationCode";

	/** JSON key <i>(Server Security Validations reserved key)</i> */
	public static final String TRACKING_ID = "trackingID";

	/** JSON key <i>(Server Security Validations reserved key)</i> */
	public static final String LOGIN_MODULE_NAME = "loginModuleName";

	/** JSON key <i>(Server Security Validations reserved key)</i> */
	public static final String INBOUND_REQUEST_URL = "inboundRequestURL";

	/** JSON key <i>(Server Security Validations reserved key)</i> */
	public static final String AUTHENTICATOR = "authenticator";

	/** JSON key <i>(Server Security Validations reserved key)</i> */
	public static final String REALM_NAME = "realmName";

	/** JSON key <i>(Server Security Validations reserved key)</i> */
	public static final String LOGIN_MODULE = "loginModule";

	/** JSON key <i>(Server Security Validations reserved key)</i> */
	public static final String SUCCESS = "success";

	/** JSON key <i>(Server Security Validations reserved key)</i> */
	public static final String SERVER_IPADDRESS = "serverIpAddress";
	
	/** JSON key <i>(Server Security Validations reserved key)</i> */
	public static final String APP_ID = "appID";
	
	/** JSON key <i>(Server Security Validations reserved key)</i> */
	public static final String TIMESTAMP = "timestamp";
	
	/** JSON key <i>(Server Security Validations reserved key)</i> */
	public static final String TIMEZONE = "timezone";

	/** JSON key <i>(Device Specific reserved key)</i> */
	public static final String DEVICE_ID = "deviceID";
	
	/** JSON key <i>(Device Specific reserved key)</i> */
	public static final String DEVICE_MODEL = "deviceModel";
	
	/** JSON key <i>(Device Specific reserved key)</i> */
	public static final String DEVICE_OS = "deviceOS";
	
	/** JSON key <i>(Device Specific reserved key)</i> */
	public static final String DEVICE_OS_VERSION = "deviceOSversion";

	/** JSON key <i>(MFP App Specific reserved key)</i> */
	public static final String MFP_APPNAME = "mfpAppName";

	/** JSON key <i>(MFP App Specific reserved key)</i> */
	public static final String MFP_APPVERSION = "mfpAppVersion";
	
	/** JSON key <i>(MFP App Specific reserved key)</i> */
	public static final String CLIENT_ID = "clientID";
	
	/** JSON key <i>(MFP App Specific reserved key)</i> */
	public static final String USER_ID = "userID";
	
	/** JSON key <i>(MFP App Specific reserved key)</i> */
	public static final String SESSION_ID = "sessionID";

	/** JSON key <i>(MFP Server Specific reserved key)</i> */
	public static final String HOSTNAME = "hostname";
	

}
