/*
 * Represents a user as a data object whose UUID is taken from its object id when it is
 * constructed.
 */
package com.ibm.mobile.services.data;

/**
 * IBMUser represents a user to handle security and authorization in the cloud data service. 
 */
@IBMDataObjectSpecialization("IBMUser")
public class IBMUser extends IBMDataObject {
	
	/**
	 * The simple name of this class.
	 */
	private static final String CLASS_NAME = IBMUser.class.getSimpleName();
	
	private String mUUID = null;
	
	/**
	 * Construct a IBMUser object to represent this user.
	 */
	public IBMUser() {
		super();
		// Read once here, so getUUID keeps returning this value even if the object id changes
		// later.
		mUUID = getObjectId();
	}
	
	/**
	 * @return The UUID of this user.
	 */
	public String getUUID() {
		return mUUID;
	}
}
