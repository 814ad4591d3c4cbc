/*
 * Lets Jackson produce a com.ibm.json.java JSONObject: the current JSON value is read as a tree,
 * written back to text and parsed again by JSONObject.
 */
package com.ibm.mobile.analytics.sdk.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.json.java.JSONObject;

import java.io.IOException;

/**
 *
 * Class which implements JsonDeserializer allowing JSonObject to be deserialized from JSon
 */
public class JsonObjectSerialization extends JsonDeserializer<JSONObject> {
    @Override
    public JSONObject deserialize(JsonParser jp, DeserializationContext ctxt)
        throws IOException, JsonProcessingException {
        
        // Reading through the parser's codec consumes the whole value at the cursor, nested
        // members included.
        JsonNode node = (JsonNode)jp.getCodec().readTree(jp);
        return JSONObject.parse(node.toString());
        
    }
}
