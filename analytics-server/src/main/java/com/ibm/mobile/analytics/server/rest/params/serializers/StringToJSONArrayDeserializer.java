/*
 * Jackson deserializer that reads the current JSON value into a tree, writes that tree back out as
 * text and parses the text with the com.ibm JSON library, producing a JSONArray for a field typed
 * that way.
 */
package com.ibm.mobile.analytics.server.rest.params.serializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.json.java.JSONArray;

import java.io.IOException;

public class StringToJSONArrayDeserializer extends JsonDeserializer<JSONArray> {

	@Override
	public JSONArray deserialize(JsonParser jsonParser, DeserializationContext context) throws IOException,
			JsonProcessingException {
		JsonNode node = jsonParser.getCodec().readTree(jsonParser);
		return JSONArray.parse(node.toString());
	}

}
