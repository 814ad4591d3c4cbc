package com.ibm.mobile.analytics.server.rest;

import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;

/**
 * The base class for resources used to extract the request index from the request header (if available)
 */
public class RestResource {

	private static final Logger logger = Logger.getLogger(RestResource.class.getName());
	
	@Context
	HttpServletRequest req;
	
    protected String requestIndex = "ralsalor";

    /**
     * Once the request is injected, uses the "requestIndex" header of the request as the index, if a request and the header are present.
     */
    public RestResource() {
    }

    @PostConstruct
    private void readIndexHeader() {
		if (req!=null)
		{
			String indexHeader = req.getHeader("requestIndex");
			if (indexHeader!=null)
				requestIndex = indexHeader;
		}
    }

    /**
     * Sets the index used by this resource.
     *
     * @param index the index name
     */
    public void setIndex(String index) {
        requestIndex = index;
    }
}
