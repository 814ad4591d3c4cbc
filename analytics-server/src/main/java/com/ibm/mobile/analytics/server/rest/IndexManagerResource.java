/*
 * Serves GET /indices as a JSON array of the index names listed by IndexManager, with the default
 * tenant's index moved to the front when it is present.
 */
package com.ibm.mobile.analytics.server.rest;

import com.ibm.json.java.JSONArray;
import com.ibm.mobile.analytics.server.node.elasticsearch.IndexManager;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("/indices")
@Api(value = "indices" , description = "API to get information on ES indices")
public class IndexManagerResource {
	/**
	 * Get the list of indices, default index first
	 *
	 */
	@GET
	@Produces("application/json")
	@ApiOperation(value = "retrieves information for the Elasticsearch indices",
			notes = "<strong>returns</strong> a json array of all indices. The first index in the list will be the default index.")
	public Response getIndices() throws IOException {		
		JSONArray result = new JSONArray();
		String defaultTenant = ESUtility.getDefaultTenant();
		List<String> indices = IndexManager.getIndicesList();
		//Set default tenant/index as first entry in list
		if(indices.contains(defaultTenant)) {
			indices.remove(defaultTenant);
			indices.add(0, defaultTenant);
		}
		for (String index : indices) {
			result.add(index);
		}
		return Response.ok().entity(result.toString()).build();
	}
	
}
