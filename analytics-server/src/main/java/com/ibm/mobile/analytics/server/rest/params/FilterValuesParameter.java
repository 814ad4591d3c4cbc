/*
 * Carries a property name and a custom event type sent to a REST call as JSON. valueOf parses them
 * with Jackson, accepting unquoted field names, and turns any failure into a 400 Bad Request with
 * the message under "err".
 */
package com.ibm.mobile.analytics.server.rest.params;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.json.java.JSONObject;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class FilterValuesParameter {
    private String property         = null;
    private String customEventType  = null;
    
    public String getProperty() {
        return property;
    }
    public void setProperty(String property) {
        this.property = property;
    }
    /**
     * Declared final, so subclasses cannot override this pair of accessors.
     */
    public final String getCustomEventType() {
        return customEventType;
    }
    public final void setCustomEventType(String customEventType) {
        this.customEventType = customEventType;
    }
    
    public static FilterValuesParameter valueOf(String data) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
            return mapper.readValue(data, FilterValuesParameter.class);
        }catch(Exception e){
            JSONObject err = new JSONObject();
            err.put("err", e.getMessage());
            throw new WebApplicationException( Response.status(Response.Status.BAD_REQUEST).entity(err.toString()).build());
        }
    }

}
