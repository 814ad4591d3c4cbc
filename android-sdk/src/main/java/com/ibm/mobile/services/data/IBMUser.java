/*
 * Represents a user as a data object whose UUID is taken from its current object id.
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
	
	/**
	 * Construct a IBMUser object to represent this user.
	 */
	public IBMUser() {
		super();
	}
	
	/**
	 * @return The UUID of this user.
	 */
	public String getUUID() {
		return getObjectId();
	}
}
