/*
 * Stand-in for the JSON4J library: parsing and writing of JSONObject and JSONArray, handed to Jackson.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Turns Jackson trees into JSONObject and JSONArray, with integers as Long and other numbers as
 * Double, and writes them back through one mapper that also accepts single quotes and raw control
 * characters.
 */
final class JSONParser {

	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true)
			.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);

	private JSONParser() {
	}

	static JsonNode read(String text) throws IOException {
		if (text == null) {
			throw new IOException("null JSON text");
		}
		try {
			JsonNode node = MAPPER.readTree(text);
			if (node == null || node.isMissingNode()) {
				throw new IOException("empty JSON text");
			}
			return node;
		} catch (JsonProcessingException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	static Object toValue(JsonNode node) {
		if (node.isObject()) {
			JSONObject obj = new JSONObject();
			Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> field = fields.next();
				obj.put(field.getKey(), toValue(field.getValue()));
			}
			return obj;
		}
		if (node.isArray()) {
			JSONArray array = new JSONArray();
			for (JsonNode element : node) {
				array.add(toValue(element));
			}
			return array;
		}
		if (node.isNull()) {
			return null;
		}
		if (node.isBoolean()) {
			return node.booleanValue();
		}
		if (node.isIntegralNumber()) {
			return node.longValue();
		}
		if (node.isNumber()) {
			return node.doubleValue();
		}
		return node.asText();
	}

	static String write(Object value, boolean verbose) throws IOException {
		try {
			if (verbose) {
				return MAPPER.writer(SerializationFeature.INDENT_OUTPUT).writeValueAsString(value);
			}
			return MAPPER.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	static String toString(Object value) {
		try {
			return write(value, false);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
