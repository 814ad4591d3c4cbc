package com.ibm.mobile.analytics.sdk.model;

/**
 * EventReportBaseDevice contains the fields that are common to events <br />
 * that originate from a device.
 */
public class EventReportBaseDevice extends EventReportBase {
	
	/**
	 * Set the MFP application name
	 */
	@Override
	public void setMfpAppName( String mfpAppName ) {
		super.setMfpAppName(mfpAppName);
	}

	/**
	 * Set the MFP application version
	 */
	@Override
	public void setMfpAppVersion( String mfpAppVersion ) {
		super.setMfpAppVersion(mfpAppVersion);
	}
	
	/**
	 * Set the Device model name (e.g. iPhone5S)
	 */
	@Override
	public void setDeviceModel( String deviceModel ) {
		super.setDeviceModel(deviceModel);
	}
	
	/**
	 * Set the Device OS (Android, iOS, Windows, etc.)
	 */
	@Override
	public void setDeviceOS( String deviceOS ) {
		super.setDeviceOS(deviceOS);
	}

	/**
	 * Set the Device OS version
	 */
	@Override
	public void setDeviceOSversion( String deviceOSversion ) {
		super.setDeviceOSversion(deviceOSversion);
	}

	/**
	 * Set the method used to authenticate the user
	 */
	@Override
	public void setUserAuthBy( String userAuthBy ) {
		super.setUserAuthBy(userAuthBy);
	}

	/**
	 * Set the user ID
	 */
	@Override
	public void setUserID( String userID ) {
		super.setUserID(userID);
	}

	/**
	 * Set the device ID
	 */
	@Override 
	public void setDeviceID( String deviceID ) {
		super.setDeviceID(deviceID);
	}

	/**
	 * Set the user display name
	 */
	@Override
	public void setUserDisplayName( String userDisplayName ) {
		super.setUserDisplayName(userDisplayName);
	}
	
	
}
