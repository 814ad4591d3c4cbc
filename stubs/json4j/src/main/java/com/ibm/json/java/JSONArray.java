/*
 * Stand-in for the JSON4J library's JSONArray: an ArrayList of JSON values whose toString() is compact JSON.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Parsing and writing go through JSONParser's shared Jackson mapper; non-array text throws
 * IOException.
 */
public class JSONArray extends ArrayList<Object> implements JSONArtifact {

	private static final long serialVersionUID = 1L;

	public JSONArray() {
		super();
	}

	public static JSONArray parse(String text) throws IOException {
		Object value = JSONParser.toValue(JSONParser.read(text));
		if (!(value instanceof JSONArray)) {
			throw new IOException("JSON text is not an array");
		}
		return (JSONArray) value;
	}

	@Override
	public String serialize() throws IOException {
		return JSONParser.write(this, false);
	}

	@Override
	public String serialize(boolean verbose) throws IOException {
		return JSONParser.write(this, verbose);
	}

	@Override
	public String toString() {
		return JSONParser.toString(this);
	}
}
