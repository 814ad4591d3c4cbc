package com.ibm.mobile.analytics.sdk.constants;

import com.ibm.mobile.analytics.sdk.model.MfpAppNetworkTransactions;

/**
 * Constants for the {@link MfpAppNetworkTransactions} class
 */
public class MfpAppNetworkTransactionsConstants {

	/**
	* Internal SDK key (for implementation purpose)
	*/
	public static final String MAPPING_TYPE = MfpAppNetworkTransactions.class.getSimpleName();

	/**
	* JSON key for the {@link MfpAppNetworkTransactions#getTrackingID} getter, and {@link MfpAppNetworkTransactions#setTrackingID(String)} setter.
	*/
	public static final String TRACKING_ID = "trackingID";	

	/**
	* JSON key for the {@link MfpAppNetworkTransactions#getResourceURL} getter, and {@link MfpAppNetworkTransactions#setResourceURL(String)} setter.
	*/
	public static final String RESOURCE_URL = "resourceURL";	

	/**
	* JSON key for the {@link MfpAppNetworkTransactions#getUserAgent} getter, and {@link MfpAppNetworkTransactions#setUserAgent(String)} setter.
	*/
	public static final String USER_AGENT = "userAgent";	

	/**
	* JSON key for the {@link MfpAppNetworkTransactions#getDeviceIpAddress} getter, and {@link MfpAppNetworkTransactions#setDeviceIpAddress(String)} setter.
	*/
	public static final String DEVICE_IP_ADDRESS = "deviceIpAddress";	

	/**
	* JSON key for the {@link MfpAppNetworkTransactions#getNetworkType} getter, and {@link MfpAppNetworkTransactions#setNetworkType(String)} setter.
	*/
	public static final String NETWORK_TYPE = "networkType";	

	/**
	* JSON key for the {@link MfpAppNetworkTransactions#getRoundTripTime} getter, and {@link MfpAppNetworkTransactions#setRoundTripTime(Long)} setter.
	*/
	public static final String ROUNDTRIP_TIME = "roundTripTime";	

	/**
	* JSON key for the {@link MfpAppNetworkTransactions#getOutboundTimestamp} getter, and {@link MfpAppNetworkTransactions#setOutboundTimestamp(Date)} setter.
	*/
	public static final String OUTBOUND_TIMESTAMP = "outboundTimestamp";	

	/**
	* JSON key for the {@link MfpAppNetworkTransactions#getInboundTimestamp} getter, and {@link MfpAppNetworkTransactions#setInboundTimestamp(Date)} setter.
	*/
	public static final String INBOUND_TIMESTAMP = "inboundTimestamp";	

	/**
	* JSON key for the {@link MfpAppNetworkTransactions#getBytesSent} getter, and {@link MfpAppNetworkTransactions#setBytesSent(Long)} setter.
	*/
	public static final String BYTES_SENT = "bytesSent";
	
	/**
	* JSON key for the {@link MfpAppNetworkTransactions#getBytesReceived} getter, and {@link MfpAppNetworkTransactions#setBytesReceived(Long)} setter.
	*/
	public static final String BYTES_RECEIVED = "bytesReceived";

	/**
	* JSON key for the {@link MfpAppNetworkTransactions#getAppID} getter, and {@link MfpAppNetworkTransactions#setAppID(String)} setter.
	*/
	public static final String APP_ID = "appID";
	
	/**
	* JSON key for the {@link MfpAppNetworkTransactions#getTimestamp} getter, and {@link MfpAppNetworkTransactions#setTimestamp(Date)} setter.
	*/
	public static final String TIMESTAMP = "timestamp";
	
	/**
	* JSON key for the {@link MfpAppNetworkTransactions#getTimezone} getter, and {@link MfpAppNetworkTransactions#setTimezone(Integer)} setter.
	*/
	public static final String TIMEZONE = "timezone";

	/**
	* JSON key for the {@link MfpAppNetworkTransactions#getDeviceID} getter, and {@link MfpAppNetworkTransactions#setDeviceID(String)} setter.
	*/
	public static final String DEVICE_ID = "deviceID";
	
	/**
	* JSON key for the {@link MfpAppNetworkTransactions#getDeviceModel} getter, and {@link MfpAppNetworkTransactions#setDeviceModel(String)} setter.
	*/
	public static final String DEVICE_MODEL = "deviceModel";
	
	/**
	* JSON key for the {@link MfpAppNetworkTransactions#getDeviceOS} getter, and {@link MfpAppNetworkTransactions#setDeviceOS(String)} setter.
	*/
	public static final String DEVICE_OS = "deviceOS";
	
	/**
	* JSON key for the {@link MfpAppNetworkTransactions#getDeviceOSversion} getter, and {@link MfpAppNetworkTransactions#setDeviceOSversion(String)} setter.
	*/
	public static final String DEVICE_OS_VERSION = "deviceOSversion";

	/**
	* JSON key for the {@link MfpAppNetworkTransactions#getMfpAppName} getter, and {@link MfpAppNetworkTransactions#setMfpAppName(String)} setter.
	*/
	public static final String MFP_APPNAME = "mfpAppName";

	/**
	* JSON key for the {@link MfpAppNetworkTransactions#getMfpAppVersion} getter, and {@link MfpAppNetworkTransactions#setMfpAppVersion(String)} setter.
	*/
	public static final String MFP_APPVERSION = "mfpAppVersion";
	
	/**
	* JSON key for the {@link MfpAppNetworkTransactions#getClientID} getter, and {@link MfpAppNetworkTransactions#setClientID(String)} setter.
	*/
	public static final String CLIENT_ID = "clientID";

	/**
	* JSON key for the {@link MfpAppNetworkTransactions#getWifiAPS} getter, and {@link MfpAppNetworkTransactions#setWifiAPS(String)} setter.
	*/
	public static final String WIFI_APS = "wifiAPS";	

	/**
	* JSON key for the {@link MfpAppNetworkTransactions#getWifiConnectedSSID} getter, and {@link MfpAppNetworkTransactions#setWifiConnectedSSID(String)} setter.
	*/
	public static final String WIFI_CONNECTED_SSID = "wifiConnectedSSID";	

	/**
	* JSON key for the {@link MfpAppNetworkTransactions#getWifiConnectedMAC} getter, and {@link MfpAppNetworkTransactions#setWifiConnectedMAC(String)} setter.
	*/
	public static final String WIFI_CONNECTED_MAC = "wifiConnectedMAC";	

	/**
	* JSON key for the {@link MfpAppNetworkTransactions#getWifiTimestamp} getter, and {@link MfpAppNetworkTransactions#setWifiTimestamp(Date)} setter.
	*/
	public static final String WIFI_TIMESTAMP = "wifiTimestamp";	

	/**
	* JSON key for the {@link MfpAppNetworkTransactions#getUserID} getter, and {@link MfpAppNetworkTransactions#setUserID(String)} setter.
	*/
	public static final String USER_ID = "userID";	

	/**
	* JSON key for the {@link MfpAppNetworkTransactions#getResponseCode} getter, and {@link MfpAppNetworkTransactions#setResponseCode(Long)} setter.
	*/
	public static final String RESPONSE_CODE = "responseCode";	

}
