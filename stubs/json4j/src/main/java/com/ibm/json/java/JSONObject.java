/*
 * Stand-in for the JSON4J library's JSONObject: a HashMap of JSON values whose toString() is compact JSON.
 * Parsed integers are Long, fractions Double.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.util.HashMap;

public class JSONObject extends HashMap<String, Object> implements JSONArtifact {

	private static final long serialVersionUID = 1L;

	public JSONObject() {
		super();
	}

	public static JSONObject parse(String text) throws IOException {
		Object value = JSONParser.toValue(JSONParser.read(text));
		if (!(value instanceof JSONObject)) {
			throw new IOException("JSON text is not an object");
		}
		return (JSONObject) value;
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
