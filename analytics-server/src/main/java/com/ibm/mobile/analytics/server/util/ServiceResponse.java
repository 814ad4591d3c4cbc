/*
 * Builds a JSON reply whose status starts as succeeded; failed overwrites that same key, and
 * error_message and status_code are added beside it.
 */
package com.ibm.mobile.analytics.server.util;

import com.ibm.json.java.JSONObject;

public class ServiceResponse {
    private JSONObject response = new JSONObject();

    public ServiceResponse() {
        succeeded();
    }

    public JSONObject getResponse() {
        return response;
    }
    
    public String getResponseString() {
        return getResponse().toString();
    }

    public void succeeded() {
        response.put("status", "succeeded");
    }

    public void failed() {
        response.put("status", "failed");
    }

    public void setErrorMessage(String message) {
        response.put("error_message", message);
    }
    
    /**
     * Stored as a number, not a string, in the JSON.
     */
    public void setStatusCode(int statusCode) {
    	response.put("status_code", statusCode);
    }
}
