package com.ibm.mobile.analytics.server.rest;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * provides an extending class with access to json parse functionality
 */
public class RestBase {
	
	protected ObjectMapper mapper =  new ObjectMapper();
	
	public RestBase()
	{
		mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);		
	}
}
