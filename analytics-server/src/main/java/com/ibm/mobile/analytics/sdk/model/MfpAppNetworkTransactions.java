package com.ibm.mobile.analytics.sdk.model;

import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;

import java.util.Date;

/**
 * <p>
 * Event report describing a network transaction made by the app.
 * </p>
 */
public class MfpAppNetworkTransactions extends EventReportBase  {	

	/**
	 * This method creates a new MfpAppNetworkTransactions object <br />
	 * based on a MfpAppLogs object.
	 */
	public MfpAppNetworkTransactions( MfpAppLogs deviceLog ) {
		super(deviceLog);
	}

	public MfpAppNetworkTransactions( ) {
		super();
	}

	/**
	 * <p>Get the MfpAppNetworkTransactions App ID</p>
	 * 
	 * <p>
	 * Reserved key: {@link MfpAppNetworkTransactionsConstants#APP_ID}
	 * Custom set method: {@link #setAppID(String)}
	 * </p>
	 */
	@Override
	public String getAppID( ) {
		return super.getAppID();
	}
	
	/**
	 * <p>Set the MfpAppNetworkTransactions App ID</p>
	 * 
	 * <p>
	 * Reserved key: {@link MfpAppNetworkTransactionsConstants#APP_ID}
	 * Custom get method: {@link #getAppID()}
	 * </p>
	 */
	@Override
	public void setAppID( String appID ) {
		super.setAppID(appID);
	}

	/**
	 * Get the number of bytes received from the server
	 */
	@Override
	public Long getBytesReceived( ) {
		return super.getBytesReceived();
	}
	
	/**
	 * Set the number of bytes received from the server
	 */
	@Override
	public void setBytesReceived(Long bytesReceived) throws AnalyticArgumentException {
		super.setBytesReceived(bytesReceived);
	}
	
	@Override
	public Long getBytesSent() {
		return super.getBytesSent();
	}
	
	@Override
	public void setBytesSent(Long bytesSent) throws AnalyticArgumentException {
		super.setBytesSent(bytesSent);
	}

	/**
	 * <p>Get the client ID</p>
	 * 
	 * <p>
	 * Reserved key: {@link MfpAppNetworkTransactionsConstants#CLIENT_ID}
	 * Custom set method: {@link #setClientID(String)} 
	 * </p>
	 */
	@Override
	public String getClientID( ) {
		return super.getClientID();
	}
	
	@Override
	public void setClientID( String clientID ) {
		super.setClientID(clientID);
	}
	
	/**
	 * <p>Get the MFP application name</p>
	 * 
	 * <p>
	 * Reserved key: {@link MfpAppNetworkTransactionsConstants#MFP_APPNAME}
	 * Custom set method: {@link #setMfpAppName(String)} 
	 * </p>
	 */
	@Override
	public String getMfpAppName( ) {
		return super.getMfpAppName();
	}
	
	@Override
	public void setMfpAppName( String mfpAppName ) {
		super.setMfpAppName(mfpAppName);
	}

	/**
	 * <p>Get the MFP application version</p>
	 * 
	 * <p>
	 * Reserved key: {@link MfpAppNetworkTransactionsConstants#MFP_APPVERSION}
	 * Custom set method: {@link #setMfpAppVersion(String)} 
	 * </p>
	 */
	@Override
	public String getMfpAppVersion( ) {
		return super.getMfpAppVersion();
	}
	
	@Override
	public void setMfpAppVersion( String mfpAppVersion ) {
		super.setMfpAppVersion(mfpAppVersion);
	}
	
	/**
	 * Get the device ID
	 */
	@Override
	public String getDeviceID( ) {
		return super.getDeviceID();
	}
	
	/**
	 * Set the device ID
	 */
	@Override
	public void setDeviceID( String deviceID ) {
		super.setDeviceID(deviceID);
	}
	
	
	@Override
	public String getDeviceIpAddress( ) {
		return super.getDeviceIpAddress();
	}
	
	@Override
	public void setDeviceIpAddress( String deviceIpAddress ) throws AnalyticArgumentException {
		super.setDeviceIpAddress(deviceIpAddress);
	}
	
	/**
	 * Get the Device model name (e.g. iPhone5S)
	 */
	@Override
	public String getDeviceModel( ) {
		return super.getDeviceModel();
	}
	
	/**
	 * Set the Device model name (e.g. iPhone5S)
	 */
	@Override
	public void setDeviceModel( String deviceModel ) {
		super.setDeviceModel(deviceModel);
	}
	
	/**
	 * Get the Device OS (Android, iOS, Windows, etc.)
	 */
	@Override
	public String getDeviceOS( ) {
		return super.getDeviceOS();
	}
	
	/**
	 * Set the Device OS (Android, iOS, Windows, etc.)
	 */
	@Override
	public void setDeviceOS( String deviceOS ) {
		super.setDeviceOS(deviceOS);
	}

	/**
	 * Get the Device OS version
	 */
	@Override
	public String getDeviceOSversion( ) {
		return super.getDeviceOSversion();
	}
	
	/**
	 * Set the Device OS version
	 */
	@Override
	public void setDeviceOSversion( String deviceOSversion ) {
		super.setDeviceOSversion(deviceOSversion);
	}
	
	@Override
	public Date getInboundTimestamp() {
		return super.getInboundTimestamp();
	}
	
	@Override
	public void setInboundTimestamp(Date inboundTimestamp) throws AnalyticArgumentException {
		super.setInboundTimestamp(inboundTimestamp);
	}
	
	/**
	 * Get the network type
	 */
	@Override
	public String getNetworkType( ) {
		return super.getNetworkType();
	}
	
	/**
	 * Set the network type
	 */
	@Override
	public void setNetworkType( String networkType ) {
		super.setNetworkType(networkType);
	}

	@Override
	public Date getOutboundTimestamp() {
		return super.getOutboundTimestamp();
	}
	
	@Override
	public void setOutboundTimestamp(Date outboundTimestamp) throws AnalyticArgumentException {
		super.setOutboundTimestamp(outboundTimestamp);
	}
	
	/**
	 * Get the resource URL (the destination server)
	 */
	@Override
	public String getResourceURL() {
		return super.getResourceURL();
	}

	/**
	 * Set the resource URL (the destination server)
	 */
	@Override
	public void setResourceURL(String resourceURL) {
		super.setResourceURL(resourceURL);
	}
	
	@Override
	public Long getRoundTripTime() {
		return super.getRoundTripTime();
	}
	
	@Override
	public void setRoundTripTime(Long roundTripTime) throws AnalyticArgumentException {
		super.setRoundTripTime(roundTripTime);
	}
	
	@Override
	public Date getTimestamp() {
		return super.getTimestamp();
	}
	
	@Override
	public void setTimestamp(Date timestamp) throws AnalyticArgumentException {
		super.setTimestamp(timestamp);
	}
	
	@Override
	public Integer getTimezone() {
		return super.getTimezone();
	}
	
	@Override
	public void setTimezone(Integer timezone) throws AnalyticArgumentException {
		super.setTimezone(timezone);
	}

	@Override
	public String getTrackingID() {
		return super.getTrackingID();
	}
	
	@Override
	public void setTrackingID(String trackingID) throws AnalyticArgumentException {
		super.setTrackingID(trackingID);
	}
	
	/**
	 * Get the user agent
	 */
	@Override
	public String getUserAgent() {
		return super.getUserAgent();
	}
	
	/**
	 * Set the user agent
	 */
	@Override
	public void setUserAgent(String userAgent) {
		super.setUserAgent(userAgent);
	}
	
	/**
	 * Get the WiFi access points
	 */
	@Override
	public String getWifiAPS() {
		return super.getWifiAPS();
	}
	
	/**
	 * Set the WiFi access points
	 */
	@Override
	public void setWifiAPS(String wifiAPS) {
		super.setWifiAPS(wifiAPS);
	}
	
	/**
	 * Get the WiFi MAC address of a WiFi router the device was connected to.
	 */
	@Override
	public String getWifiConnectedMAC() {
		return super.getWifiConnectedMAC();
	}
	
	/**
	 * Set the WiFi MAC address of a WiFi router the device was connected to.
	 */
	@Override
	public void setWifiConnectedMAC(String wifiConnectedMAC) throws AnalyticArgumentException {
		super.setWifiConnectedMAC(wifiConnectedMAC);
	}
	
	/**
	 * Get the WiFi SSID of a WiFi router the device was connected to.
	 */
	@Override
	public String getWifiConnectedSSID() {
		return super.getWifiConnectedSSID();
	}
	
	/**
	 * Set the WiFi SSID of a WiFi router the device was connected to.
	 */
	@Override
	public void setWifiConnectedSSID(String wifiConnectedSSID) {
		super.setWifiConnectedSSID(wifiConnectedSSID);
	}
	
	@Override
	public Date getWifiTimestamp() {
		return super.getWifiTimestamp();
	}
	
	@Override
	public void setWifiTimestamp(Date wifiTimestamp) throws AnalyticArgumentException {
		super.setWifiTimestamp(wifiTimestamp);
	}

	@Override
	public String getUserID() {
		return super.getUserID();
	}

	@Override
	public void setUserID(String userID) {
		super.setUserID(userID);
	}

	@Override
	public Long getResponseCode() {
		return super.getResponseCode();
	}

	@Override
	public void setResponseCode(Long responseCode) {
		super.setResponseCode(responseCode);
	}

}
