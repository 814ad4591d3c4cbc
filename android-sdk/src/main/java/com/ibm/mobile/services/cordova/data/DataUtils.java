/*
 * Keys of the JSON exchanged with JavaScript, where each object is {"_meta": {className, objectId,
 * version, createdAt, modifiedAt}, "attributes": {...}}.
 */
package com.ibm.mobile.services.cordova.data;

/**
 * Simple DataUtils class with required class constants.
 *
 */
public class DataUtils {
	
	public static final String CLASS_NAME = "className";
	public static final String OBJECT_ID = "objectId";
	public static final String VERSION = "version";
	public static final String CREATED_AT = "createdAt";
	public static final String MODIFIED_AT = "modifiedAt";
	public static final String DELETED = "deleted";
	public static final String ATRRIBUTES = "attributes";
	public static final String META = "_meta";
}
