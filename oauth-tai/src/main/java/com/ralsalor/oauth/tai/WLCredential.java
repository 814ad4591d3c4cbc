/*
 * Serializable holder for a security context JSON object, set and read through its accessors, with
 * no other state.
 */
package com.ralsalor.oauth.tai;

import com.ibm.json.java.JSONObject;

import java.io.Serializable;

public class WLCredential implements Serializable{
	   private static final long serialVersionUID = 1L;
	   private JSONObject securityContext; 
	   
	   public JSONObject getSecurityContext() {
	    	return securityContext;
	   }
	    
	   public void setSecurityContext(JSONObject securityContext) {
	  	   this.securityContext = securityContext;
	   }

}
