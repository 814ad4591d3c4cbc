package com.ibm.mobile.services.data.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal key value implementation.
 */
final class CLKeyValue implements IBMDataKeyValue {

	/**
	 * JSON 'toJSON()' KeyValue factory method.
	 * @param jsonObj A JSONObject.
	 * @return A newly KeyValue instance or NULL.
	 */
	public static CLKeyValue fromJSON(JSONObject jsonObj) {
		String key = jsonObj.optString("key", null);
		if (key == null) {
			return null;
		}

		long created = jsonObj.optLong("created");
		long modified = jsonObj.optLong("modified");
		long deleted = jsonObj.optLong("deleted");
		Object value = jsonObj.opt("value");

		// Create and return new key value
		return new CLKeyValue(key, value, created, modified, deleted);
	}

	/**
	 * Test whether object is an allowed value.
	 * @param value The value.
	 * @return true or false.
	 */
	static boolean isValueAllowed(Object value) {
		return value == null
				|| value instanceof Number
				|| value instanceof String;
	}

	/**
	 * Public static method that creates a 'new' KeyValue instance.
	 * @param key The key.
	 * @param value The value.
	 * @return A 'new' KeyValue instance or NULL.
	 */
	static CLKeyValue keyValue(String key, Object value) {
		// Check key and value
		if (key == null
				|| key.isEmpty()
				|| isValueAllowed(value) == false) {
			return null;
		}

		// Create and return new key value
		return new CLKeyValue(key, value, 0, 0, 0);
	}

	/**
	 * Constructor.
	 * @param key The key.
	 */
	CLKeyValue(String key) {
		this(key, null, 0, 0, 0);
	}

	/**
	 * Constructor.
	 * @param key The key.
	 * @param value The value.
	 * @param created The created time.
	 * @param modified The modified time.
	 * @param deleted The deleted time.
	 */
	private CLKeyValue(String key, Object value, long created, long modified,
			long deleted) {
		mKey = key;
		mValue = value;
		mCreated = created;
		mModified = modified;
		mDeleted = deleted;
	}

	/**
	 * Returns the key.
	 * @return The key.
	 */
	public String getKey() {
		return mKey;
	}

	/**
	 * Returns the value.
	 * @return The value.
	 */
	public Object getValue() {
		return mValue;
	}

	/**
	 * Returns the creation time.
	 * @return The creation time.
	 */
	public long getCreated() {
		return mCreated;
	}

	/**
	 * Returns the last modification time.
	 * @return The last modification time.
	 */
	public long getModified() {
		return mModified;
	}

	/**
	 * Returns the deletion time.
	 * @return The deletion time.
	 */
	public long getDeleted() {
		return mDeleted;
	}

	/**
	 * Compare the values of two keys.
	 * @param keyValue The key value to compare with.
	 * @return true or false.
	 */
	public boolean isEqualValue(IBMDataKeyValue keyValue) {
		if (keyValue == null) {
			return false;
		}
		if (getValue() == keyValue.getValue()) {
			return true;
		}
		if (getValue() instanceof Number && keyValue.getValue() instanceof Number && !getValue().equals(keyValue.getValue())) {
			// numbers of equal value are equal values: a float preference holds the double that the cloud gives
			Number value = (Number) getValue(), other = (Number) keyValue.getValue();
			return value instanceof Float || other instanceof Float ? value.floatValue() == other.floatValue()
					: value.doubleValue() == other.doubleValue();
		}
		if (getValue() != null && keyValue.getValue() != null) {
			return getValue().equals(keyValue.getValue());
		}
		return false;
	}

	/**
	 * Returns a JSONObject constructed from the key.
	 * @return The JSONObject.
	 * @throws JSONException 
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject jsonObj = new JSONObject();

		jsonObj.put("key", getKey());
		if (getValue() != null) {
			jsonObj.put("value", getValue());
		}
		jsonObj.put("created", getCreated());
		jsonObj.put("modified", getModified());
		jsonObj.put("deleted", getDeleted());

		return jsonObj;
	}

	/** <u:p>
	 * The key. Unique identifier for this key.
	 *  @</u:p> */
	private final String mKey;

	/** <u:p>
	 * A generic key value value.
	 *  @</u:p> */
	private final Object mValue;

	/** <u:p>
	 * The time when this tuple was created.
	 *  @</u:p> */
	private final long mCreated;

	/** <u:p>
	 * The time when this tuple was last modified.
	 *  @</u:p> */
	private final long mModified;

	/** <u:p>
	 * The time when this tuple was last deleted.
	 *  @</u:p> */
	private final long mDeleted;

}
