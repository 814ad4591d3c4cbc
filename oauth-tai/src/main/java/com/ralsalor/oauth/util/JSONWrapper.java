/*
 * Wraps a parsed JSON object and reads its fields by type. A value of the wrong type reads as null
 * rather than throwing, and a nested object comes back wrapped again, so token fields can be read
 * without casts.
 */
package com.ralsalor.oauth.util;

import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.Set;

/**
 * Typed read access to a decoded JSON object such as a token payload.
 */
public class JSONWrapper {

	private final JSONObject json;

	public JSONWrapper(JSONObject json) {
		this.json = json;
	}

	public JSONWrapper(String json) throws IOException {
		this(JSONObject.parse(json));
	}

	public String getString(String key) {
		Object value = json.get(key);
		// Any non-null value comes back as its toString form, so a number such as 60 becomes "60".
		return value == null ? null : value.toString();
	}

	public Long getLong(String key) {
		Object value = json.get(key);
		// A number stored as text, such as "60", gives null; a fractional number is truncated by
		// longValue.
		return value instanceof Number ? ((Number) value).longValue() : null;
	}

	public Boolean getBoolean(String key) {
		Object value = json.get(key);
		return value instanceof Boolean ? (Boolean) value : null;
	}

	public JSONObject getJSONObject(String key) {
		Object value = json.get(key);
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	public JSONWrapper getJSONWrapper(String key) {
		JSONObject value = getJSONObject(key);
		return value == null ? null : new JSONWrapper(value);
	}

	public Set<String> keySet() {
		return json.keySet();
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
