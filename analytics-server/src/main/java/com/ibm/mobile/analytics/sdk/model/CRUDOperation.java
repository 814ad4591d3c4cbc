package com.ibm.mobile.analytics.sdk.model;

/**
 * CRUD operation enum
 */
public enum CRUDOperation {
	CREATE, READ, UPDATE, DELETE;

	/**
	 * Finds the crud operation that corresponds to the given string
	 * @param op the string
	 * @return The crud operation corresponding to the given string, or null if there is no such type
	 */
	public static CRUDOperation fromString(String op) {
		try {
			return CRUDOperation.valueOf(op.toUpperCase());
		}
		catch (Exception e) {}
		return null;
	}
}
