/*
 * Builds Elasticsearch count-only aggregation searches over security transaction records and turns
 * the buckets into JSON summaries per realm: attempts, failures, failure rate, a breakdown by
 * validation code, and challenges issued. getRealms groups by realm only. The two grouped
 * endpoints pass a field name to getRealmsByGrouping, which adds an outer terms level for that
 * field, and getNullRealms summarizes records that lack a realm. Each summary is read back by the
 * same aggregation names that built the request, so a search and its reading code must change
 * together. Any exception is logged and returned as an analytics error response.
 */
package com.ibm.mobile.analytics.server.rest;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.constants.ServerNetworkTransactionsConstants;
import com.ibm.mobile.analytics.sdk.model.ServerNetworkTransactions.SecurityValidationCode;
import com.ibm.mobile.analytics.server.node.elasticsearch.NodeManager;
import com.ibm.mobile.analytics.server.rest.ESResponseWrapper.Aggregation;
import com.ibm.mobile.analytics.server.rest.params.FilterParameters;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.util.List;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.filter.FilterAggregationBuilder;

/**
 * Every endpoint takes the appId path segment and uses it both to get the Elasticsearch client and
 * as the index to search.
 */
@Path("/security/apps/{appId}")
@Api(value = "security", description = "API used to query information for the Security page")
public class SecurityResource {

	private final static Logger logger = Logger.getLogger(SecurityResource.class.getName());
	
	/**
	 * These names label the aggregations in the built requests and are used again to look up the
	 * result buckets, so a name must stay identical in both places. getNullRealms also uses them
	 * to read the nested filters.
	 */
	public static final String REALM_FILTER = "realmFilter";
	public static final String NULL_REALM_FILTER = "nullRealmFilter";
	public static final String FAILURE_FILTER = "failureFilter";
	public static final String VALIDATION_CODE_FILTER = "validationCodeFilter";
	public static final String LOGIN_MODULE_NAMES_FILTER = "loginModuleNamesFilter";
	public static final String LOGIN_MODULE_CLASS_FILTER = "loginModuleClassFilter";
	public static final String AUTHENTICATOR_CLASS_FILTER = "authenticatorClassFilter";
	public static final String CLIENT_INTERACTION_FILTER = "clientInteractionFilter";

	@GET
	public Response get() {
		// The bare path performs no search and always answers with an empty JSON object.
		return Response.ok().entity("{}").build();
	}
	
	@GET
	@Path("/getRealms")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves realms", produces = MediaType.APPLICATION_JSON)
	public Response getRealms(
			@PathParam("appId") @ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) 
			String appId,
			@QueryParam("query")
			@ApiParam(value = "a json object used to filter properties", required = true)
			FilterParameters parameters) {
		logger.entering(SecurityResource.class.getName(), "getRealms", parameters);
		
		try {
			// The exists requirement is added to the builder that getFilter returns, so only
			// records carrying a validationCode, meaning security transactions, are counted.
			BoolFilterBuilder filterBuilder = parameters.getFilter();
			filterBuilder.must(FilterBuilders.existsFilter("validationCode"));
			// The caller's filter is applied as a filter aggregation rather than as the query. As
			// a result, every count below is read from inside the aggregationFacet bucket.
			FilterAggregationBuilder aggregationFilter = AggregationBuilders
					.filter("aggregationFacet")
					.filter(filterBuilder);

			String searchTypes = ServerNetworkTransactionsConstants.MAPPING_TYPE;
			
			// These two filters split the failed authentications (authSuccess false) by one
			// validation code. Records with the client-interaction-required code count as
			// challenges, and all other failures count as failures, so a challenge never also
			// counts as a failure.
			BoolFilterBuilder authFalseNotClient = new BoolFilterBuilder()
				.must(FilterBuilders.termFilter("authSuccess", false))
				.mustNot(FilterBuilders.termFilter("validationCode", SecurityValidationCode.AUTHORIZATION_FAILED_CLIENT_INTERACTION_REQUIRED));
			BoolFilterBuilder authFalseClient = new BoolFilterBuilder()
				.must(FilterBuilders.termFilter("authSuccess", false))
				.must(FilterBuilders.termFilter("validationCode", SecurityValidationCode.AUTHORIZATION_FAILED_CLIENT_INTERACTION_REQUIRED));
			
			// Creating an aggregation request 
			SearchRequestBuilder searchRequest = NodeManager.getClient(appId)
					.prepareSearch()
					.setIndices(appId)
					.setTypes(searchTypes)
					.setSearchType(SearchType.COUNT)
					.addAggregation(aggregationFilter.
							subAggregation(
									AggregationBuilders.terms(REALM_FILTER).field("realmName").size(200)
									.subAggregation(AggregationBuilders.filter(FAILURE_FILTER).filter(authFalseNotClient)
											.subAggregation(AggregationBuilders.terms(VALIDATION_CODE_FILTER).field("validationCode").size(200)))
								    .subAggregation(AggregationBuilders.filter(CLIENT_INTERACTION_FILTER).filter(authFalseClient))
								    .subAggregation(AggregationBuilders.terms(LOGIN_MODULE_NAMES_FILTER).field("loginModuleName").size(200))
								    .subAggregation(AggregationBuilders.terms(LOGIN_MODULE_CLASS_FILTER).field("loginModule").size(200))
								    .subAggregation(AggregationBuilders.terms(AUTHENTICATOR_CLASS_FILTER).field("authenticator").size(200))
									)); 

			// The request nests realmFilter, the top 200 realmName values, under aggregationFacet.
			// Each realm holds a failure filter with up to 200 validation code terms, a client
			// interaction filter, and three terms lists for the login module name, the login
			// module class and the authenticator. SearchType.COUNT returns aggregations without
			// hits. Realms beyond the first 200 buckets are not reported.
			ESResponseWrapper searchResponse = ESUtility.performSearchRequest(searchRequest, appId, searchTypes, true);
			// Iterate through all the buckets returned and extract each realm name key, along with it sub-terms.
			JSONArray allRealms = new JSONArray();
			
			// The path aggregationFacet, then realmFilter, must match the names used when building
			// the request.
			List<ESResponseWrapper.Aggregation> realmFilterBuckets = searchResponse.getAggregations().get("aggregationFacet").get(REALM_FILTER).getBuckets(); 
			for (Aggregation agg : realmFilterBuckets) {
				
				String realmName = agg.getKey();
				// The realm bucket's document count is every matching record for that realm. It is
				// the denominator for both the failure rate and each validation code percentage.
				Long realmAttemptCount = agg.getDocCount();
				String loginModuleName = null;
				String loginModuleClass = null;
				String authenticatorClass = null;
				
				JSONArray validationCodes = new JSONArray();
				
				// Only the first bucket is kept, which by default terms ordering is the value with
				// the most documents. If a realm's records carry several login module names, the
				// rest are dropped. If there are none, the field stays null.
				List<Aggregation> loginModuleNameTerms = agg.get(LOGIN_MODULE_NAMES_FILTER).getBuckets();
				if (loginModuleNameTerms.size() > 0)
					loginModuleName = loginModuleNameTerms.get(0).getKey();

				List<Aggregation> loginModuleClassTerms = agg.get(LOGIN_MODULE_CLASS_FILTER).getBuckets();
				if (loginModuleClassTerms.size() > 0)
					loginModuleClass = loginModuleClassTerms.get(0).getKey();

				List<Aggregation> authenticatorClassTerms = agg.get(AUTHENTICATOR_CLASS_FILTER).getBuckets();
				if (authenticatorClassTerms.size() > 0)
					authenticatorClass = authenticatorClassTerms.get(0).getKey();

				// This count excludes client-interaction-required failures, because the failure
				// filter is authFalseNotClient.
				Aggregation realmFailureFilter = agg.get(FAILURE_FILTER); 
				Long realmFailures = realmFailureFilter.getDocCount();
				List<Aggregation> validationCodeTerms = realmFailureFilter.get(VALIDATION_CODE_FILTER).getBuckets();
				for (Aggregation validationAgg : validationCodeTerms) {
					JSONObject validationObject = new JSONObject();
					Long count = validationAgg.getDocCount();
					// A percentage is relative to all of the realm's attempts, not to its
					// failures. For example, 5 records with a given code in a realm with 50
					// attempts gives 5/50 = 0.1. The cast to float prevents integer division, and
					// the guard keeps 0.0 when there are no attempts.
					Float percentage = (float)0.0;
					if(realmAttemptCount > 0)
					{
						percentage = (float)count/realmAttemptCount;
					}
					
					validationObject.put("term", validationAgg.getKey());
					validationObject.put("count", count);
					validationObject.put("percentage", percentage);
					validationCodes.add(validationObject);
				}
				
				// For example, 10 failures out of 50 attempts gives 10/50 = 0.2. With zero
				// attempts the rate stays 0.0 instead of dividing by zero.
				Float realmFailureRate = (float)0.0;
				if(realmAttemptCount > 0)
				{
					realmFailureRate = (float)realmFailures/realmAttemptCount;
				}
				
				// Challenges are the failed records whose code is client interaction required.
				Long realmChallenges = agg.get(CLIENT_INTERACTION_FILTER).getDocCount();
				
				JSONObject realmObject = new JSONObject();
				realmObject.put("realmName", realmName);
				realmObject.put("loginModuleName", loginModuleName);
				realmObject.put("loginModuleClass", loginModuleClass);
				realmObject.put("authenticatorClass", authenticatorClass);
				realmObject.put("attempts", realmAttemptCount);
				realmObject.put("failures", realmFailures);
				realmObject.put("failureRate", realmFailureRate);
				realmObject.put("validationCodes", validationCodes);
				realmObject.put("challengesIssued", realmChallenges);
				
				allRealms.add(realmObject);
			}

			// Realms appear in the order of the terms buckets.
			return Response.ok().entity(allRealms.toString()).build();
		} catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}
	
	@GET
	@Path("/getRealmsByApplication")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves realms per application", produces = MediaType.APPLICATION_JSON)
	public Response getRealmsByApplication(@PathParam("appId")
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true)
			String appId,
			@QueryParam("query")
			@ApiParam(value = "a json object used to filter properties", required = true)
			FilterParameters parameters) {
		logger.entering(SecurityResource.class.getName(), "getRealmsByApplication", parameters);
		
		// Groups by mfpAppName and leaves out records that have no realmName.
		return getRealmsByGrouping(appId, "mfpAppName", false, parameters);
	}
	
	@GET
	@Path("/getRealmsByResource")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves realms per resource url", produces = MediaType.APPLICATION_JSON)
	public Response getRealmsByResource(@PathParam("appId")
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true)
			String appId,
			@QueryParam("query")
			@ApiParam(value = "a json object used to filter properties", required = true)
			FilterParameters parameters) {
		logger.entering(SecurityResource.class.getName(), "getRealmsByResource", parameters);
		
		// Groups by inboundRequestURL. Each resource also gets an entry with a null realm for
		// records that lack a realmName.
		return getRealmsByGrouping(appId, "inboundRequestURL", true, parameters);
	}

	/**
	 * Runs the same realm summary as getRealms, but one level down, under a terms aggregation on
	 * groupName. Each group adds its own totals, and the returned array holds one object per
	 * group. The index argument receives the endpoint's appId.
	 */
	public Response getRealmsByGrouping(String index, String groupName, boolean includeNullRealms, FilterParameters parameters) {
		try {
			// Derives the group aggregation name, so "mfpAppName" becomes "mfpAppName_filter". The
			// same string is used both to build the request and to read its buckets.
			String groupFilter = groupName + "_filter";
			BoolFilterBuilder filterBuilder = parameters.getFilter();
			filterBuilder.must(FilterBuilders.existsFilter("validationCode"));
			FilterAggregationBuilder aggregationFilter = AggregationBuilders
					.filter("aggregationFacet")
					.filter(filterBuilder);

			// These filters split failures from challenges in the same way as in getRealms. They
			// are reused at three levels: the group, the null-realm bucket and each realm.
			BoolFilterBuilder authFalseNotClient = new BoolFilterBuilder()
				.must(FilterBuilders.termFilter("authSuccess", false))
				.mustNot(FilterBuilders.termFilter("validationCode", SecurityValidationCode.AUTHORIZATION_FAILED_CLIENT_INTERACTION_REQUIRED));
			BoolFilterBuilder authFalseClient = new BoolFilterBuilder()
				.must(FilterBuilders.termFilter("authSuccess", false))
				.must(FilterBuilders.termFilter("validationCode", SecurityValidationCode.AUTHORIZATION_FAILED_CLIENT_INTERACTION_REQUIRED));
			
			String searchTypes = ServerNetworkTransactionsConstants.MAPPING_TYPE;
			
			// Creating an aggregation request 
			SearchRequestBuilder searchRequest = NodeManager.getClient(index)
					.prepareSearch()
					.setIndices(index)
					.setTypes(searchTypes)
					.setSearchType(SearchType.COUNT)
					.addAggregation(aggregationFilter.
							subAggregation(AggregationBuilders.terms(groupFilter).field(groupName).size(200)
									.subAggregation(AggregationBuilders.filter(FAILURE_FILTER).filter(authFalseNotClient))
								    .subAggregation(AggregationBuilders.filter(CLIENT_INTERACTION_FILTER).filter(authFalseClient))
									.subAggregation(
											AggregationBuilders.filter(NULL_REALM_FILTER).filter(FilterBuilders.notFilter(FilterBuilders.existsFilter("realmName")))
													.subAggregation(AggregationBuilders.filter(FAILURE_FILTER).filter(authFalseNotClient)
														.subAggregation(AggregationBuilders.terms(VALIDATION_CODE_FILTER).field("validationCode").size(200)))
												    .subAggregation(AggregationBuilders.filter(CLIENT_INTERACTION_FILTER).filter(authFalseClient)))
									.subAggregation(AggregationBuilders.terms(REALM_FILTER).field("realmName").size(200)
										.subAggregation(AggregationBuilders.filter(FAILURE_FILTER).filter(authFalseNotClient)
											.subAggregation(AggregationBuilders.terms(VALIDATION_CODE_FILTER).field("validationCode").size(200)))
									    .subAggregation(AggregationBuilders.filter(CLIENT_INTERACTION_FILTER).filter(authFalseClient))
									    .subAggregation(AggregationBuilders.terms(LOGIN_MODULE_NAMES_FILTER).field("loginModuleName").size(200))
									    .subAggregation(AggregationBuilders.terms(LOGIN_MODULE_CLASS_FILTER).field("loginModule").size(200))
									    .subAggregation(AggregationBuilders.terms(AUTHENTICATOR_CLASS_FILTER).field("authenticator").size(200))
									)
							)
					); 

			// The request holds up to 200 group buckets. Each group has a failure filter without
			// code terms, a client interaction filter, a nullRealmFilter for records missing
			// realmName (with its own failure filter, code terms and client filter), and the same
			// realm terms tree as getRealms. The null-realm aggregation is requested even when
			// includeNullRealms is false.
			ESResponseWrapper searchResponse = ESUtility.performSearchRequest(searchRequest, index, searchTypes, true);
			// Iterate through all the buckets returned and extract each group name key, along with it's realms. 			
			JSONArray allGroups = new JSONArray();
			
			List<ESResponseWrapper.Aggregation> groupTerms = searchResponse.getAggregations().get("aggregationFacet").get(groupFilter).getBuckets(); 
			for (Aggregation agg : groupTerms) {
				String groupNameValue = agg.getKey();
				
				// Group totals come from the group bucket itself, so they include records without
				// a realmName. A group's attempts can therefore exceed the sum of its listed
				// realms' attempts.
				Long totalAttempts = agg.getDocCount();
				Aggregation failureFilter = agg.get(FAILURE_FILTER);
				Long failures = failureFilter.getDocCount();
				Aggregation totalClientFilter = agg.get(CLIENT_INTERACTION_FILTER);
				Long totalChallenges = totalClientFilter.getDocCount();
				
				JSONArray realms = new JSONArray();

				// When included, the null-realm entry is added before the named realms, and only
				// if at least one record lacks a realmName.
				if (includeNullRealms) {
					Aggregation nullRealms = agg.get(NULL_REALM_FILTER);
					Long nullRealmsCount = nullRealms.getDocCount();
					if (nullRealmsCount > 0) {
						JSONObject realmObject = getNullRealms(nullRealms);
						realms.add(realmObject);
					}
				}
				
				List<ESResponseWrapper.Aggregation> realmTerms = agg.get(REALM_FILTER).getBuckets(); 
				// Each realm is summarized exactly as in getRealms, but its counts are confined to
				// the current group.
				for (Aggregation realmAgg : realmTerms) {

					String realmName = realmAgg.getKey();
					Long realmAttemptCount = realmAgg.getDocCount();
					
					String loginModuleName = null;
					String loginModuleClass = null;
					String authenticatorClass = null;
					
					JSONArray validationCodes = new JSONArray();

					List<Aggregation> loginModuleNameTerms = realmAgg.get(LOGIN_MODULE_NAMES_FILTER).getBuckets();
					if (loginModuleNameTerms.size() > 0)
						loginModuleName = loginModuleNameTerms.get(0).getKey();
					
					List<Aggregation> loginModuleClassTerms = realmAgg.get(LOGIN_MODULE_CLASS_FILTER).getBuckets();
					if (loginModuleClassTerms.size() > 0)
						loginModuleClass = loginModuleClassTerms.get(0).getKey();

					List<Aggregation> authenticatorClassTerms = realmAgg.get(AUTHENTICATOR_CLASS_FILTER).getBuckets();
					if (authenticatorClassTerms.size() > 0)
						authenticatorClass = authenticatorClassTerms.get(0).getKey();

					Aggregation realmFailureFilter = realmAgg.get(FAILURE_FILTER);
					Long realmFailures = realmFailureFilter.getDocCount();
					List<Aggregation> validationCodeTerms = realmFailureFilter.get(VALIDATION_CODE_FILTER).getBuckets();
					for (Aggregation validationAgg : validationCodeTerms) {
						JSONObject validationObject = new JSONObject();
						Long count = validationAgg.getDocCount();
						// The denominator is the realm's attempts within this group. For example,
						// a code with 3 records out of 12 attempts gives 0.25.
						Float percentage = (float)0.0;
						if(realmAttemptCount > 0)
						{
							percentage = (float)count/realmAttemptCount;
						}
						
						validationObject.put("term", validationAgg.getKey());
						validationObject.put("count", count);
						validationObject.put("percentage", percentage);
						validationCodes.add(validationObject);
					}
				
					Float realmFailureRate = (float)0.0;
					if(realmAttemptCount > 0)
					{
						realmFailureRate = (float)realmFailures/realmAttemptCount;
					}
					
					// Challenges issued for the realm within this group.
					Aggregation clientInteractionFilter = realmAgg.get(CLIENT_INTERACTION_FILTER);
					Long clientInteraction = clientInteractionFilter.getDocCount();

					JSONObject realmObject = new JSONObject();
					realmObject.put("realmName", realmName);
					realmObject.put("loginModuleName", loginModuleName);
					realmObject.put("loginModuleClass", loginModuleClass);
					realmObject.put("authenticatorClass", authenticatorClass);
					realmObject.put("attempts", realmAttemptCount);
					realmObject.put("failures", realmFailures);
					realmObject.put("failureRate", realmFailureRate);
					realmObject.put("validationCodes", validationCodes);
					realmObject.put("challengesIssued", clientInteraction);					
					
					realms.add(realmObject);
				}
				
				// The group rate uses the group's own failure count, which also includes failures
				// from records without a realm. For example, 4 failures out of 40 attempts gives
				// 0.1.
				Float failureRate = (float)0.0;
				if(totalAttempts > 0)
				{
					failureRate = (float)failures/totalAttempts;
				}
				
				JSONObject groupObject = new JSONObject();
				// The JSON key is the grouping field name itself, so objects carry either
				// "mfpAppName" or "inboundRequestURL" alongside their value.
				groupObject.put(groupName, groupNameValue);
				groupObject.put("attempts", totalAttempts);
				groupObject.put("failures", failures);
				groupObject.put("failureRate", failureRate);
				groupObject.put("challengesIssued", totalChallenges);
				groupObject.put("realms", realms);
				allGroups.add(groupObject);
			}
			return Response.ok().entity(allGroups.toString()).build();

		} catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			// The exit is logged only on this error path. A successful call logs only its entry.
			logger.exiting(SecurityResource.class.getName(), "getRealmsByGrouping", e.getMessage());
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}
	
	/**
	 * Summarizes a bucket of records that have no realm into the same shape as a realm entry, with
	 * realmName set to null. The login module and authenticator fields are omitted. The
	 * aggregation passed in must contain FAILURE_FILTER with VALIDATION_CODE_FILTER beneath it,
	 * and also CLIENT_INTERACTION_FILTER, as nullRealmFilter is built in getRealmsByGrouping.
	 */
	public static JSONObject getNullRealms(Aggregation nullRealms) {
		String realmName = null;
		Long realmAttemptCount = nullRealms.getDocCount();
		
		JSONArray validationCodes = new JSONArray();
		Aggregation realmFailureFilter = nullRealms.get(SecurityResource.FAILURE_FILTER);
		Long realmFailures = realmFailureFilter.getDocCount();
		List<Aggregation> validationCodeTerms = realmFailureFilter.get(SecurityResource.VALIDATION_CODE_FILTER).getBuckets();
		for (Aggregation validationAgg : validationCodeTerms) {
			JSONObject validationObject = new JSONObject();
			Long count = validationAgg.getDocCount();
			Float percentage = (float)0.0;
			// Percentages use the null-realm bucket's total records as the denominator. The guard
			// keeps 0.0 when that total is zero.
			if(realmAttemptCount > 0)
			{
				percentage = (float)count/realmAttemptCount;
			}
			
			validationObject.put("term", validationAgg.getKey());
			validationObject.put("count", count);
			validationObject.put("percentage", percentage);

			validationCodes.add(validationObject);
		}
		Float realmFailureRate = (float)0.0;
		// For example, 2 failures among 8 records without a realm gives 0.25.
		if(realmAttemptCount > 0)
		{
			realmFailureRate = (float)realmFailures/realmAttemptCount;
		}
		// Counts the failed records in this bucket that required client interaction.
		Aggregation realmClientInteractionFilter = nullRealms.get(SecurityResource.CLIENT_INTERACTION_FILTER);
		Long realmClientInteraction = realmClientInteractionFilter.getDocCount();
		
		JSONObject realmObject = new JSONObject();
		realmObject.put("realmName", realmName);
		realmObject.put("attempts", realmAttemptCount);
		realmObject.put("failures", realmFailures);
		realmObject.put("failureRate", realmFailureRate);
		realmObject.put("validationCodes", validationCodes);
		realmObject.put("challengesIssued", realmClientInteraction);
		return realmObject;
	}
	
}
