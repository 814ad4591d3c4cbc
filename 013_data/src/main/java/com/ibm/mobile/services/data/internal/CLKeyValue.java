/*
 * Immutable key/value record with created, modified and deleted timestamps that converts to and
 * from JSON. fromJSON reads server data and rejects objects without a "key". keyValue builds a new
 * local entry, with all timestamps zero, only for a non-empty key and a null, Number or String
 * value. isEqualValue compares values by reference first, then with equals.
 */
package com.ibm.mobile.services.data.internal;

import org.json.JSONException;
import org.json.JSONObject;

final class CLKeyValue implements IBMDataKeyValue {

	private final String mKey;
	private final Object mValue;
	private final long mCreated;
	private final long mModified;
	private final long mDeleted;
	
	/**
	 * Returns null when "key" is absent; missing timestamps default to 0 through optLong, and a
	 * missing "value" stays null.
	 */
	public static CLKeyValue fromJSON(JSONObject jsonObj) {
		String key = jsonObj.optString("key", null);
		if (key == null)
			return null;	
		long created = jsonObj.optLong("created");
		long modified = jsonObj.optLong("modified");
		long deleted = jsonObj.optLong("deleted");
		Object value = jsonObj.opt("value");
		return new CLKeyValue(key, value, created, modified, deleted);
	}
	
	static boolean isValueAllowed(Object value) {
		return value == null || value instanceof Number || value instanceof String;
	}
	
	/**
	 * Returns null instead of throwing when the key is null or empty or the value type is not
	 * allowed, so callers must check the result.
	 */
	static CLKeyValue keyValue(String key, Object value) {
		if (key != null && !key.equals("") && isValueAllowed(value))
			return new CLKeyValue(key, value, 0L,0L,0L);
		return null;
	}
	
	CLKeyValue(String key) {
		this(key, null, 0L,0L,0L);
	}
	
	private CLKeyValue(String key, Object value, long created, long modified, long deleted) {
		mKey = key;
		mValue = value;
		mCreated = created;
		mModified = modified;
		mDeleted = deleted;
	}
	
	@Override
	public String getKey() {
		return mKey;
	}
	
    @Override
	public Object getValue() {
		return mValue;
	}
    
    @Override
	public long getCreated() {
		return mCreated;
	}

    @Override
	public long getModified() {
		return mModified;
	}

    @Override
	public long getDeleted() {
		return mDeleted;
	}
    
    @Override
	public boolean isEqualValue(IBMDataKeyValue keyValue) {
		if (keyValue == null)
			return false;
		// The reference check also covers the case where both values are null, so two null values
		// count as equal.
		if (getValue() == keyValue.getValue())
			return true;
		if (getValue() == null || keyValue.getValue() == null)
			return false;
		return getValue().equals(keyValue.getValue());
	}
	
	public JSONObject toJSON() throws JSONException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("key", getKey());
		// A null value is left out of the JSON rather than written, so fromJSON reads it back as
		// null.
		if (getValue() != null) {
			jsonObj.put("value", getValue());
		}
		jsonObj.put("created", getCreated());
		jsonObj.put("modified", getModified());
		jsonObj.put("deleted", getDeleted());
		return jsonObj;
	}
}
