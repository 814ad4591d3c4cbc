/*
 * Serves the REST endpoints behind a dashboard. Each handler turns a query parameter object into
 * an Elasticsearch bool filter, sends a search or aggregation request to the index named by the
 * appId path segment, and reshapes the result into JSON text. Crash endpoints read the app session
 * and app log mapping types, while the session, usage and histogram endpoints read the server
 * network transaction and device types. Aggregation results come back through
 * ESUtility.performSearchRequest as an ESResponseWrapper of named Aggregation nodes, so the names
 * given to aggregations when a request is built must match the names used to read them back. Every
 * handler catches any exception and returns ESUtility's error response, and the private
 * CrashSummaryLog rows are sorted and paged in memory.
 */
package com.ibm.mobile.analytics.server.rest;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.constants.DevicesConstants;
import com.ibm.mobile.analytics.sdk.constants.MfpAppLogsConstants;
import com.ibm.mobile.analytics.sdk.constants.MfpAppSessionConstants;
import com.ibm.mobile.analytics.sdk.constants.ServerNetworkTransactionsConstants;
import com.ibm.mobile.analytics.sdk.model.Level;
import com.ibm.mobile.analytics.sdk.model.ServerNetworkTransactions;
import com.ibm.mobile.analytics.server.constants.Constants;
import com.ibm.mobile.analytics.server.node.elasticsearch.NodeManager;
import com.ibm.mobile.analytics.server.rest.ESResponseWrapper.Aggregation;
import com.ibm.mobile.analytics.server.rest.params.FilterParameters;
import com.ibm.mobile.analytics.server.rest.params.SearchQuery;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.FilteredQueryBuilder;
import org.elasticsearch.index.query.OrFilterBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeFilterBuilder;
import org.elasticsearch.index.query.TermFilterBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.filter.FilterAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.TermsBuilder;
import org.elasticsearch.search.aggregations.metrics.cardinality.CardinalityBuilder;
import org.elasticsearch.search.aggregations.metrics.max.MaxBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Handlers keep no request state in fields; the only shared members are the static logger and
 * string constants, so each call builds its own filters, requests and result objects from its
 * parameters.
 */
@Path("/dashboard/apps/{appId}")
@Api(value = "dashboard", description = "API used to query information for the Dashboard page")
public class DashboardResource {
	/**
	 * Shared by all handlers for entry and exit traces and, in most of them, for the full stack
	 * trace of a failure before the error response is returned.
	 */
	private static final Logger logger = Logger.getLogger(DashboardResource.class.getName());

	/*
	 * String constants for the various values returned by getStatistics and
	 * getSessionsHistogram
	 */
	protected static final String TOTAL_SESSIONS = "totalSessions";
	/**
	 * Used as keys inside each per-date entry of the session histogram output, spaces included, so
	 * the two counts of a date sit side by side in one object.
	 */
	protected static final String DEVICE_SESSIONS = "Device Sessions";
	protected static final String WEB_SESSIONS = "Web Sessions";
	/**
	 * Keys of the getStatistics output object; they differ from the histogram labels above, which
	 * carry spaces and capitals.
	 */
	protected static final String TOTAL_DEVICE_SESSIONS = "deviceSessions";
	protected static final String TOTAL_WEB_SESSIONS = "webSessions";
	/**
	 * Names of the two filter aggregations; the same constant is used to build the request and to
	 * read the result, so a rename stays consistent on both sides.
	 */
	protected static final String WEB_FILTER = "webFilter";
	protected static final String DEVICE_FILTER = "deviceFilter";
	/**
	 * Names of the date histograms nested inside the device and web filters in
	 * getSessionsHistogram, looked up again by the same names when the buckets are read.
	 */
	protected static final String DEVICE_FACET = "deviceFacet";
	protected static final String WEB_FACET = "webFacet";

	/**
	 * A bare GET on the app path answers 200 with an empty JSON object and never contacts
	 * Elasticsearch.
	 */
	@GET
	public Response get() {
		return Response.ok().entity("{}").build();
	}

	/**
	 * Reports, per app name, how many sessions were closed by a crash, the session total and the
	 * crash rate as a percentage, all from app session documents. When no session document
	 * matches, it counts fatal log entries per app instead, and those rows carry only the name and
	 * crashCount.
	 */
	@GET
	@Path("/getCrashesTable")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves the number of crashes per app and calulates the crash rate", produces = MediaType.APPLICATION_JSON, notes = "<strong>returns</strong> a JSON array bucketed by app name:\n")
	public Response getCrashesTable(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
		try {
			logger.entering(DashboardResource.class.getName(), "getCrashesTable", parameters);
			/*
			 * Payload template:
			 * 
			 * //0) filter for given application
			 * //1) perform term aggregation on app name
			 * //2) using the filter from #0, get all of the 
			 * 		session-closed events marked as 'crashed'
			 * 		grouped by app name
			 * 
			 * {
			 * 	"filteredQuery": {
			 * 		"query" : {
			 * 			"match_all" : {}
			 * 		},
			 * 		"filter" : {
			 * 			"bool" : {
			 * 				"must" : [//0],
			 * 				"must_not" : [],
			 * 				"should" : []
			 * 			}
			 * 		}
			 * 	},
			 * 	"aggs" : {
			 * 		"termsAggregation": {
			 * 			"terms" : {
			 * 				//1
			 * 			}
			 * 			//2
			 * 		}
			 * 	}
			 * }
			 */
			BoolFilterBuilder filter = parameters.getFilter();
			// A match_all query wrapped in the caller's filter, so which documents count depends
			// only on the filter and scoring plays no part in the result.
			FilteredQueryBuilder filteredQuery = QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), filter);
			//utilize the mfpAppSession mapping, so that you 
			//don't have to perform a two-level aggregation 
			//to get both the total # of app sessions and 
			//the total # of crashes
			String searchTypes = MfpAppSessionConstants.MAPPING_TYPE;
			//Aggregation #1
			TermsBuilder appNameAgg = AggregationBuilders.terms("termsAggregation").field("mfpAppName");
			//Aggregation #2
			FilterAggregationBuilder crashCountAgg = AggregationBuilders.filter("filter").filter(FilterBuilders.termFilter("closedBy", MfpAppSessionConstants.Closer.CRASH));
			// COUNT search type returns aggregations without hits. The crash filter nests under
			// each app bucket, so one request yields both each app's session total and its crash
			// count.
			SearchRequestBuilder searchRequest = NodeManager.getClient(appId).prepareSearch()
					.setIndices(appId)
					.setTypes(searchTypes)
					.setSearchType(SearchType.COUNT)
					.setQuery(filteredQuery)
					.addAggregation(appNameAgg.subAggregation(crashCountAgg));
			ESResponseWrapper searchResponse = ESUtility.performSearchRequest(searchRequest, appId, searchTypes, true);
			// Results are read by the names set above; "termsAggregation" here and "filter" in the
			// loop must match the names given to the builders.
			List<Aggregation> appNameBuckets = searchResponse.getAggregations().get("termsAggregation").getBuckets();
			// Records which search produced the buckets, because fallback buckets have no nested
			// crash filter and the output loop must not read one.
			boolean fallBackToAppLogs = false;
			// Empty buckets mean no session document matched the filter, not that no crash
			// occurred, so the log type is searched before an empty array is returned.
			if (appNameBuckets.isEmpty()) {
				//no app sessions found, so fall back to the
				//appLogs mapping type instead
				fallBackToAppLogs = true;
				// The same filter builder is extended with a fatal level term, so the fallback
				// search keeps all of the caller's criteria plus that one.
				searchTypes = MfpAppLogsConstants.MAPPING_TYPE;
				//the match should also search for the value 'fatal';
				filter.must(FilterBuilders.termFilter("level", Level.FATAL.toString()));
				// The query is rebuilt around the extended filter rather than reusing the first
				// query object.
				filteredQuery = QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), filter);
				// Only the app name terms aggregation is sent, without the crash sub-filter,
				// because every log that passes the filter is already fatal and each bucket's doc
				// count is that app's crash count.
				searchRequest = NodeManager.getClient(appId).prepareSearch()
						.setIndices(appId)
						.setTypes(searchTypes)
						.setSearchType(SearchType.COUNT)
						.setQuery(filteredQuery)
						.addAggregation(AggregationBuilders.terms("termsAggregation").field("mfpAppName"));
				searchResponse = ESUtility.performSearchRequest(searchRequest, appId, searchTypes, true);
				appNameBuckets = searchResponse.getAggregations().get("termsAggregation").getBuckets();
			}
			JSONArray results = new JSONArray();
			// One result object per app bucket, in the order the terms aggregation returned them.
			for (Aggregation app : appNameBuckets) {
				JSONObject appResult = new JSONObject();
				appResult.put("mfpAppName", app.getKey());
				if (!fallBackToAppLogs) {
					long totalAppSessions = app.getDocCount();
					long crashCount = app.get("filter").getDocCount();
					// The cast makes this a floating division. Example: 200 sessions with 5 closed
					// by crash gives 5 / 200 = 0.025, stored below as crashRate 2.5.
					double crashRate = ((double) crashCount) / totalAppSessions; 
					appResult.put("crashCount", crashCount);
					appResult.put("total", totalAppSessions);
					appResult.put("crashRate", (crashRate * 100));
				} else {
					// Log buckets give no session total, so fallback rows have no total or
					// crashRate keys, only the app name and the fatal log count.
					appResult.put("crashCount", app.getDocCount());
				}
				results.add(appResult);
			}
			logger.exiting(DashboardResource.class.getName(), "getCrashesTable", results.toString());
			// The array goes out as JSON text with status 200, empty if neither search found a
			// bucket.
			return Response.ok().entity(results.toString()).build();
		} catch (Exception e) {
			// Any failure, including an aggregation missing from the response, is logged with its
			// stack trace and turned into ESUtility's error response instead of reaching the
			// container.
			logger.severe(ESUtility.stackTraceToString(e));
			logger.exiting(DashboardResource.class.getName(), "getCrashesTable", e.getMessage());
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}

	/**
	 * One crash summary row for a single message, app and OS combination; getCrashSummary builds
	 * it with chained setters, orders all rows with comparator and serializes only the rows of the
	 * requested page.
	 */
	private static class CrashSummaryLog {
		/**
		 * String fields start empty and numbers at zero, so a row serializes all six keys even
		 * when a setter is not called.
		 */
		String message = "";						//String
		String mfpAppName = "";						//String
		String deviceOS = "";						//String
		/**
		 * Epoch milliseconds from the max aggregation on the log timestamp, truncated to a whole
		 * number.
		 */
		long latestOccurrence = 0l;					//timestamp
		/**
		 * Number of fatal log entries in the row's OS bucket, that is every occurrence of this
		 * message for this app and OS.
		 */
		long crashInstances = 0l;
		/**
		 * Approximate count of distinct deviceID values from the cardinality aggregation, so it
		 * can be lower than crashInstances when one device crashes repeatedly.
		 */
		long devicesAffected = 0l;

		/**
		 * Each setter returns this, so calls can be chained as getCrashSummary does when it fills
		 * a row.
		 */
		public CrashSummaryLog setMessage(String message) {
			this.message = message;
			return this;
		}

		public String getMessage() {
			return this.message;
		}

		public CrashSummaryLog setMfpAppName(String mfpAppName) {
			this.mfpAppName = mfpAppName;
			return this;
		}

		public String getMfpAppName() {
			return this.mfpAppName;
		}

		public CrashSummaryLog setDeviceOS(String deviceOS) {
			this.deviceOS = deviceOS;
			return this;
		}

		public String getDeviceOS() {
			return this.deviceOS;
		}

		public CrashSummaryLog setLatestOccurrence(long latestOccurrence) {
			this.latestOccurrence = latestOccurrence;
			return this;
		}

		public CrashSummaryLog setDevicesAffected(long devicesAffected) {
			this.devicesAffected = devicesAffected;
			return this;
		}

		public CrashSummaryLog setCrashInstances(long crashInstances) {
			this.crashInstances = crashInstances;
			return this;
		}

		/**
		 * Keys equal the field names, which are also the sort key names comparator accepts.
		 */
		public JSONObject toJSONObject() {
			JSONObject json = new JSONObject();
			json.put("message", message);
			json.put("mfpAppName", mfpAppName);
			json.put("deviceOS", deviceOS);
			json.put("latestOccurrence", latestOccurrence);
			json.put("crashInstances", crashInstances);
			json.put("devicesAffected", devicesAffected);
			return json;
		}

		/**
		 * Builds a comparator on the field named by keyConstant. Any name other than the five
		 * tested, latestOccurrence included, sorts by latestOccurrence. A null keyConstant throws
		 * NullPointerException inside the try, which is caught, so every pair compares equal and
		 * the sort leaves the list in aggregation order.
		 */
		public static Comparator<CrashSummaryLog> comparator(final String keyConstant, final boolean isAscending) {
			return new Comparator<CrashSummaryLog>() {
				@Override
				public int compare(CrashSummaryLog c1, CrashSummaryLog c2) {
					// Held as a long so string comparisons and long differences share one path
					// before being reduced to -1, 0 or 1.
					long compareResults = 0;
					try {
						if (keyConstant.equals("mfpAppName")) {
							compareResults = c1.mfpAppName.compareTo(c2.mfpAppName);
						} else if (keyConstant.equals("deviceOS")) {
							compareResults = c1.deviceOS.compareTo(c2.deviceOS);
						} else if (keyConstant.equals("crashInstances")) {
							// Difference of counts: 6 - 4 = 2, so in ascending order the row with
							// 6 crashes sorts after the row with 4.
							compareResults = c1.crashInstances - c2.crashInstances;
						} else if (keyConstant.equals("devicesAffected")) {
							compareResults = c1.devicesAffected - c2.devicesAffected;
						} else if (keyConstant.equals("message")) {
							compareResults = c1.message.compareTo(c2.message);
						} else {
							//default comparator for latestOccurrence
							compareResults = c1.latestOccurrence - c2.latestOccurrence;
						}
					} catch (NullPointerException e) {
						// A null field in either row, for example a message set to null, makes the
						// pair compare equal instead of aborting the whole sort.
						compareResults = 0;
					}
					//flip, if descending order
					if (!isAscending) {
						// Negating reverses the order; zero stays zero, so ties remain ties in
						// either direction.
						compareResults = -compareResults;
					}
					// Reducing to -1, 0 or 1 returns an int without narrowing the long result,
					// whose magnitude may not fit in an int.
					if (compareResults == 0) {
						return 0;
					} else if (compareResults < 0) {
						return -1;
					} else {
						return 1;
					}
				}
			};
		}
	}
	
	/**
	 * Groups fatal log entries by exact message, then app name, then device OS, and flattens the
	 * three levels into one row per combination with its crash count, approximate distinct devices
	 * and latest timestamp. Rows are sorted and paged in memory, and the response also reports how
	 * many rows exist before paging.
	 */
	@GET
	@Path("/getCrashSummary")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves crash summary grouped by message, device OS, app name", notes = "supports pagination, pass in {\"pageSize\": 10,  \"page\": 0}\n\n" + "<strong>returns</strong> a json object with the following structure:\n" + "{\n" + "	\"totalCrashSummaryEntries\": 30,\n" + "	\"crashSummaryEntries\": [\n" + "		{\n" + "			\"crashInstances\": 6,\n" + "			\"devicesAffected\": 4,\n" + "			\"latestOccurrence\": 1443459649042,\n" + "			\"mfpAppName\": \"App A\",\n" + "			\"deviceOS\": \"iOS\",\n" + "			\"message\": \"Uncaught Exception: NSDate now: Unrecognized selector sent to class 0x0345774\",\n" + "		}\n" + "	]\n" + "}")
	public Response getCrashSummary(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") SearchQuery parameters) {
		try {
			// Unlike the other handlers, this calls toString on the parameters directly, so a null
			// parameter object fails here and is handled by the catch block.
			logger.entering(DashboardResource.class.getName(), "getCrashSummary", parameters.toString());
			/*
			 * Payload template:
			 * 
			 * //0) filter for given application
			 * //1) get number of fatal log entries grouped by error message
			 * //2) within %1, perform term aggregation on application name
			 * //3) within %2, perform term aggregation on device OS
			 * //4) within %3, perform a cardinality to find the total # of 
			 * 		devices that saw the crash
			 * //5) the doc count of %3 gives the total number of crashes
			 * 		(i.e. occurrences)
			 * //6) within %3, get the latest occurrence of the crash
			 * 
			 * {
			 * 	"filteredQuery": {
			 * 		"query" : {
			 * 			"match_all" : {}
			 * 		},
			 * 		"filter" : {
			 * 			"bool" : {
			 * 				"must" : [//0,
			 * 					{ "level" : "fatal" }],
			 * 				"must_not" : [],
			 * 				"should" : []
			 * 			}
			 * 		}
			 * 	},
			 * 	"aggs" : {
			 * 		"termsAggregation": {
			 * 			"terms": {
			 * 				//1
			 * 			},
			 * 			"aggs"; {
			 * 				"termsAggregation": {
			 * 					"terms": {
			 * 						//2
			 * 					},
			 * 					"aggs": {
			 * 						"termsAggregation": {
			 * 							//3
			 * 						},
			 * 						"aggs": {
			 * 							"max": {
			 * 								//6
			 * 							},
			 * 							"cardinality": {
			 * 								//4
			 * 							}
			 * 						}
			 * 					}
			 * 				}
			 * 			}
			 * 		}
			 * 	}
			 * }
			 */
			TermFilterBuilder levelFilter = FilterBuilders.termFilter("level", Level.FATAL);
			// The fatal level term is added to the caller's filter, so only fatal entries are
			// grouped.
			BoolFilterBuilder filter = parameters.getFilter().must(levelFilter);
			FilteredQueryBuilder filteredQuery = QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), filter);
			//Aggregate #1
			TermsBuilder messageAgg = AggregationBuilders.terms("termsAggregation").field("message.raw");
			//Aggregate #2
			TermsBuilder appAgg = AggregationBuilders.terms("termsAggregation").field("mfpAppName");
			//Aggregate #3
			TermsBuilder osAgg = AggregationBuilders.terms("termsAggregation").field("deviceOS");
			//Aggregate #4
			CardinalityBuilder devicesCardinality = AggregationBuilders.cardinality("cardinality").field("deviceID").precisionThreshold(Constants.PRECISION_THRESHOLD);
			//Aggregate #6
			MaxBuilder maxDate = AggregationBuilders.max("max").field("timestamp");
			
			// Message buckets ask for up to 1,000,000 terms and app buckets for up to 50, while
			// the OS level uses the terms default size; buckets past those sizes are absent from
			// the rows and from their total.
			SearchRequestBuilder searchReq = NodeManager.getClient(appId).prepareSearch()
					.setIndices(appId)
					.setSearchType(SearchType.COUNT)
					.setTypes(MfpAppLogsConstants.MAPPING_TYPE)
					.setQuery(filteredQuery)
					.addAggregation(messageAgg.size(1000000)
							.subAggregation(
									appAgg.size(50)
									.subAggregation(
											osAgg.subAggregation(maxDate)
											.subAggregation(devicesCardinality))));
			ESResponseWrapper response = ESUtility.performSearchRequest(searchReq, appId, MfpAppLogsConstants.MAPPING_TYPE, true);
			// All three levels share the name termsAggregation; each get resolves it inside the
			// bucket it is called on, so the nesting depth, not the name, tells the levels apart.
			List<Aggregation> aggMsgBuckets = response.getAggregations().get("termsAggregation").getBuckets();
			// The capacity is only a starting size; the list grows past it whenever a message has
			// more than one app or OS.
			List<CrashSummaryLog> crashSummaryLogs = new ArrayList<CrashSummaryLog>(aggMsgBuckets.size());
			for (Aggregation msgBucket : aggMsgBuckets) {
				String msg = msgBucket.getKey();
				List<Aggregation> aggAppBuckets = msgBucket.get("termsAggregation").getBuckets();
				for (Aggregation appBucket : aggAppBuckets) {
					String appName = (String) appBucket.getKey();
					List<Aggregation> aggOsBuckets = appBucket.get("termsAggregation").getBuckets();
					for (Aggregation osBucket : aggOsBuckets) {
						// The max comes back as a double of epoch milliseconds and is truncated to
						// long, for example 1.443459649042E12 becomes 1443459649042.
						long latestOccurrence = Double.valueOf(osBucket.get("max").getDoubleValue()).longValue();
						long crashInstances = osBucket.getDocCount();
						// Cardinality is an approximate distinct count once it passes
						// Constants.PRECISION_THRESHOLD, so large device counts may be estimates.
						long devicesAffected = osBucket.get("cardinality").getLongValue();
						String deviceOS = (String) osBucket.getKey();
						CrashSummaryLog crashLog = new CrashSummaryLog()
								.setMessage(msg)
								.setMfpAppName(appName)
								.setDeviceOS(deviceOS)
								.setLatestOccurrence(latestOccurrence)
								.setCrashInstances(crashInstances)
								.setDevicesAffected(devicesAffected);
						crashSummaryLogs.add(crashLog);
					}
				}
			}
			// Sorting runs after every row exists because keys such as crashInstances belong to
			// rows, not to the message buckets the search ordered.
			Collections.sort(crashSummaryLogs, CrashSummaryLog.comparator(parameters.getSortKey(), parameters.isSortAscending()));
			JSONArray crashSummaryEntries = new JSONArray();
			// Pages start at zero: page 2 with pageSize 10 gives startIndex 20 and endIndex 30,
			// returning rows 20 through 29.
			int startIndex = parameters.getPage() * parameters.getPageSize();
			int endIndex = startIndex + parameters.getPageSize();
			// The size test stops early on the last page, and a start past the end yields an empty
			// entry array while the total is still reported.
			for (int i = startIndex; i < endIndex && i < crashSummaryLogs.size(); i++) {
				crashSummaryEntries.add(crashSummaryLogs.get(i).toJSONObject());
			}
			JSONObject crashSummary = new JSONObject();
			// The total counts every flattened row, not only the page, so a client can work out
			// how many pages exist.
			crashSummary.put("totalCrashSummaryEntries", crashSummaryLogs.size());
			crashSummary.put("crashSummaryEntries", crashSummaryEntries);
			logger.exiting(DashboardResource.class.getName(), "getCrashSummary", ESUtility.serializeJSONObject(crashSummary));
			// The object is serialized through ESUtility rather than toString, and that same text
			// is also what the exit trace logs.
			return Response.ok().entity(ESUtility.serializeJSONObject(crashSummary)).build();
		} catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			logger.exiting(DashboardResource.class.getName(), "getCrashSummary", e.getMessage());
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}
	
	/**
	 * Lists individual fatal log entries with one exact message, newest first, a page at a time,
	 * each trimmed to five identifying fields.
	 */
	@GET
	@Path("/getCrashDetails")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves crash details; which are identified by a crash log message", notes = "Takes a query object which supports pagination, and a mandatory message: pass in {\"pageSize\": 10,  \"page\": 0, \"message\": \"fatal log message here\"}\n\n"
			+ "<strong>Note: </strong> the message identifies a grouping of crash details\n\n."
			+ "<strong>returns</strong> a json object with the following structure:\n"
			+ "{\n"
			+ "	\"totalCrashDetailsEntries\": 30,\n"
			+ "	\"crashDetailsEntries\": [\n"
			+ "		{\n"
			+ "			\"timestamp\": 1443459649042,\n"
			+ "			\"mfpAppVersion\": \"v1.0\",\n"
			+ "			\"deviceOSversion\": \"8.3\",\n"
			+ "			\"deviceModel\": \"iPhone 5s\",\n"
			+ "			\"deviceID\": \"6852cdfd-48b7-4b48-8e2f-8173022057f4\"\n"
			+ "		}\n"
			+ "	]\n"
			+ "}")
	public Response getCrashDetails(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") SearchQuery parameters) {
		try {
			logger.entering(DashboardResource.class.getName(), "getCrashDetails", parameters);
			// Message, app name and OS must all be present, and app name and OS may not be the
			// wildcard *, so the details always concern one concrete app and OS; failing any check
			// returns 400 before any search.
			if (parameters.getMessage() == null || parameters.getMessage().isEmpty() 
					|| parameters.getMfpAppName() == null || parameters.getMfpAppName().isEmpty() || parameters.getMfpAppName().equals("*") 
					|| parameters.getDeviceOS() == null || parameters.getDeviceOS().isEmpty() || parameters.getDeviceOS().equals("*")) {
				logger.exiting(DashboardResource.class.getName(), "getCrashDetails", parameters);
				return Response.status(Status.BAD_REQUEST).entity("{\"err\": \"Missing required parameter(s): message, mfpAppName, deviceOS\"}").build();
			}
			
			//level = fatal
			TermFilterBuilder levelFilter = FilterBuilders.termFilter("level", Level.FATAL);
			// message.raw is matched as an exact term, so the message must equal, character for
			// character, the grouping key getCrashSummary returned for that row.
			TermFilterBuilder messageFilter = FilterBuilders.termFilter("message.raw", parameters.getMessage());
			BoolFilterBuilder filter = parameters.getFilter().must(levelFilter).must(messageFilter);
			FilteredQueryBuilder filteredQuery = QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), filter);
			
			// Paging is done by Elasticsearch here: from is page times pageSize, so page 3 with
			// pageSize 10 skips the first 30 hits, and the sort puts the newest timestamp first.
			SearchResponse sr = (SearchResponse) NodeManager.getClient(appId).prepareSearch()
					.setIndices(appId)
					.setTypes(MfpAppLogsConstants.MAPPING_TYPE)
					.setFrom(parameters.getPage() * parameters.getPageSize())
					.setSize(parameters.getPageSize())
					.setQuery(filteredQuery)
					.addSort("timestamp", SortOrder.DESC)
					.execute().actionGet(); 
			
			JSONObject results = new JSONObject();
			JSONArray entries = new JSONArray();
			// Only these keys survive in each returned entry; every other field of the stored
			// document is dropped.
			final HashSet<String> returnedKeys = new HashSet<String>(){{
				add("timestamp");
				add("mfpAppVersion");
				add("deviceOSversion");
				add("deviceModel");
				add("deviceID");
			}};
			// totalHits counts every matching entry, not just this page, so a client can page
			// through all of them.
			results.put("totalCrashDetailsEntries", sr.getHits().getTotalHits());
			results.put("crashDetailsEntries", entries);
			for (SearchHit hit : sr.getHits().getHits()) {
				JSONObject source = (JSONObject) JSONObject.parse(hit.getSourceAsString());
				// Added before trimming; the loop below edits the same object, so the array ends
				// up holding the trimmed entry.
				entries.add(source);
				//strip out all non-relevant keys
				Iterator<?> it = source.keySet().iterator();
				// Keys are removed through the iterator so the key set can shrink while it is
				// being walked without a ConcurrentModificationException.
				while(it.hasNext()) {
					Object key = it.next();
					if (!returnedKeys.contains(key)) {
						it.remove();
					}
				}
			}
			logger.exiting(DashboardResource.class.getName(), "getCrashDetails", parameters);
			return Response.ok().entity(results.toString()).build();
		} catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			logger.exiting(DashboardResource.class.getName(), "getCrashDetails", parameters);
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}
	
	/**
	 * Returns, as a downloadable JSON file, a device's log entries of any level around a crash
	 * time, so the logs leading up to the crash can be inspected.
	 */
	@GET
	@Path("/downloadCrashLogs")
	@Produces(MediaType.APPLICATION_JSON + "; charset=utf-8")
	@ApiOperation(value = "downloads all of the crash logs which correspond to the crash event", notes = "Takes a query object which requires the following: {\"timestamp\": 1234567789123,  \"deviceID\": \"theDeviceID\"}\n\n"
			+ "The timestamp to be passed is the timestamp of the crash event (timestamp found in the payload of /getCrashDetails).\n\n"
			+ "The response contains a Content-Disposition header with the value of: attachment; filename=crashLogs.json")
	public Response downloadCrashLogs(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") SearchQuery parameters) {
		try {
			logger.entering(DashboardResource.class.getName(), "downloadCrashLogs", parameters);
			//make sure that we have deviceID and timestamp
			if (parameters.getDeviceID() == null || parameters.getDeviceID().isEmpty() || 
					parameters.getTimestamp() == null || parameters.getTimestamp() == 0) {
				// Reached when deviceID is null or empty or timestamp is null or zero; the request
				// ends with 400 and no search is made.
				logger.exiting(DashboardResource.class.getName(), "downloadCrashLogs", parameters);
				return Response.status(Status.BAD_REQUEST).entity("{\"err\": \"Missing required parameter(s). Required parameters are: [deviceID, timestamp]\"}").build();
			}
			// The window runs from one minute before the crash to thirty seconds after, inclusive
			// at both ends: a timestamp of 1,000,000 ms gives 940,000 to 1,030,000.
			long startTime = parameters.getTimestamp() - (60 * 1000);
			long endTime = parameters.getTimestamp() + (30 * 1000);
			RangeFilterBuilder rangeFilter = FilterBuilders.rangeFilter("timestamp")
					.from(startTime)
					.to(endTime)
					.includeLower(true)
					.includeUpper(true);
			TermFilterBuilder deviceIDFilter = FilterBuilders.termFilter("deviceID", parameters.getDeviceID());
			// Device and time window are added to the caller's filter with no level term, so
			// non-fatal entries near the crash are included too.
			BoolFilterBuilder filter = parameters.getFilter().must(deviceIDFilter).must(rangeFilter);
			FilteredQueryBuilder filteredQuery = QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(),filter);
			// No sort is set, unlike getCrashDetails, so this request does not order the up to 200
			// entries by timestamp.
			SearchResponse sr = (SearchResponse) NodeManager.getClient(appId).prepareSearch()
					.setIndices(appId)
					.setTypes(MfpAppLogsConstants.MAPPING_TYPE)
					//hard cap on the number of returned logs
					.setSize(200)
					.setQuery(filteredQuery)
					.execute().actionGet();
			SearchHit[] hits = sr.getHits().getHits();
			JSONArray results = new JSONArray();
			for (SearchHit hit : hits) {
				// Each hit's stored source is reparsed and kept whole, with no keys removed,
				// unlike the detail and single log endpoints.
				results.add((JSONObject) JSONObject.parse(hit.getSourceAsString()));
			}
			logger.exiting(DashboardResource.class.getName(), "downloadCrashLogs", parameters);
			String resultEscaped = results.serialize(true);
			//allows user to download the JSON results to a .json file
			return Response.ok(resultEscaped).header("Content-Disposition", "attachment; filename=crashLogs.json").build();
		} catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			logger.exiting(DashboardResource.class.getName(), "downloadCrashLogs", parameters);
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}

	/**
	 * Fetches one fatal log entry identified by message, device and exact timestamp, trimmed to
	 * the listed keys.
	 */
	@GET
	@Path("/getCrashLog")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves a crash log which corresponds to a crash event", notes = "Takes a query object which requires the following: {\"timestamp\": 1234567789123,  \"deviceID\": \"theDeviceID\", \"message\": \"fatal log message here\"}\n\n" + "<strong>returns</strong> a json object with the following structure:\n" + "{\n" + "	\"timestamp\": 1443459649042,\n" + "	\"mfpAppName\": \"MyApp\",\n" + "	\"mfpAppVersion\": \"v1.0\",\n" + "	\"deviceOS\": \"iOS\",\n" + "	\"deviceOSversion\": \"8.3\",\n" + "	\"deviceModel\": \"iPhone 5s\",\n" + "	\"deviceID\": \"6852cdfd-48b7-4b48-8e2f-8173022057f4\",\n" + "	\"pkg\": \"com.package.name\",\n" + "	\"level\": \"FATAL\",\n" + "	\"message\": \"fatal error message here\",\n" + "	\"stacktrace\": [\n" + "		\"at com.package.name.ClassA.method(ClassA.java:42)\",\n" + "		\"at com.package.name.ClassB.method(ClassB.java:42)\",\n" + "		\"at com.package.name.ClassC.method(ClassC.java:42)\"\n" + "	]\n" + "}")
	public Response getCrashLog(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") SearchQuery parameters) {
		logger.entering(DashboardResource.class.getName(), "getCrashLog", parameters);
		try {
			//make sure that we have message, deviceID, timestamp
			if (parameters.getMessage() == null || parameters.getMessage().isEmpty() || 
					parameters.getDeviceID() == null || parameters.getDeviceID().isEmpty() || 
					parameters.getTimestamp() == null || parameters.getTimestamp() == 0) {
				// Reached when any of message or deviceID is null or empty or timestamp is null or
				// zero; the request ends with 400 before any search.
				logger.exiting(DashboardResource.class.getName(), "getCrashLog", parameters);
				return Response.status(Status.BAD_REQUEST).entity("{\"err\": \"Missing required parameter(s). Required parameters are: [message, deviceID, timestamp]\"}").build();
			}
			
			//level = fatal
			TermFilterBuilder levelFilter = FilterBuilders.termFilter("level", Level.FATAL);
			TermFilterBuilder messageFilter = FilterBuilders.termFilter("message.raw", parameters.getMessage());
			TermFilterBuilder deviceIDFilter = FilterBuilders.termFilter("deviceID", parameters.getDeviceID());
			// The timestamp must equal the stored value exactly; a value off by one millisecond
			// matches nothing.
			TermFilterBuilder timestampFilter = FilterBuilders.termFilter("timestamp", parameters.getTimestamp());
			BoolFilterBuilder filter = parameters.getFilter().must(levelFilter).must(messageFilter).must(deviceIDFilter).must(timestampFilter);
			FilteredQueryBuilder filteredQuery = QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(),filter);
			SearchResponse sr = (SearchResponse) NodeManager.getClient(appId).prepareSearch()
					.setIndices(appId)
					.setTypes(MfpAppLogsConstants.MAPPING_TYPE)
					.setQuery(filteredQuery)
					.execute().actionGet();
			// Starts as an empty object, so when no entry matches the response is 200 with an
			// empty JSON object.
			JSONObject result = new JSONObject();
			final HashSet<String> returnedKeys = new HashSet<String>(){{
				add("mfpAppName");
				add("mfpAppVersion");
				add("deviceOS");
				add("deviceOSversion");
				add("deviceModel");
				add("deviceID");
				add("pkg");
				add("level");
				add("message");
				add("stacktrace");
				add("timestamp");
			}};
			SearchHit[] hits = sr.getHits().getHits();
			// When several entries match, only the first hit returned is used.
			if (hits.length > 0) {
				result = (JSONObject) JSONObject.parse(hits[0].getSourceAsString());
				// Keys outside returnedKeys are removed in place as in getCrashDetails, though
				// this list also keeps message, stacktrace, level, pkg and app fields.
				Iterator<?> it = result.keySet().iterator();
				while(it.hasNext()) {
					Object key = it.next();
					if (!returnedKeys.contains(key)) {
						it.remove();
					}
				}
			}
			logger.exiting(DashboardResource.class.getName(), "getCrashLog", parameters);
			return Response.ok().entity(result.toString()).build();
		} catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			logger.exiting(DashboardResource.class.getName(), "getCrashLog", parameters);
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}

	/**
	 * Counts sessions from server network transactions, split into device traffic and web traffic;
	 * each side's total is its approximate number of distinct session IDs plus its number of
	 * token-issued transactions.
	 */
	@GET
	@Path("/getStatistics")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves the total number of web and device sessions and token renewals", produces = MediaType.APPLICATION_JSON, notes = "<strong>returns</strong> a json object with the following structure:<br/><br/>" + "{<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;\"totalSessions\": ###,<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;\"deviceSessions\": ###, <br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;\"webSessions\": ###<br/>" + "}\n\n" + "The <strong>totaslSessions</strong> key is the sum of the total number of HTTP sessions and the number of token renewals.")
	public Response getStatistics(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
		logger.entering(DashboardResource.class.getName(), "getStatistics", parameters);
		try {
			/*
			 * Payload template:
			 * 
			 * {
			 * 		"query": {
			 * 			"match_all": {}
			 * 		},
			 * 		"aggs": {
			 * 			"deviceFilter": {
			 * 				"filter": {
			 * 					"and": [
			 * 						//0-2 goes here
			 * 						{
			 * 							"exists": {
			 * 								"field": "deviceID"
			 * 							}
			 * 						}
			 * 					]
			 * 				},
			 * 				"aggs": {
			 * 					"cardinality" : {
			 * 						// #4 goes here
			 * 					},
			 * 					"filter" : {
			 * 						"filter" : {
			 * 							//#3 goes here
			 * 						},
			 * 						"aggs" : {
			 * 							"terms" : {
			 * 								// #5 goes here
			 * 							}
			 * 						}
			 * 					}
			 * 				}
			 * 			},
			 * 			"webFilter": {
			 * 				"filter": {
			 * 					"and": [
			 * 						//0-2 goes here
			 * 						{
			 * 							"missing": {
			 * 								"field": "deviceID"
			 * 							}
			 * 						},
			 * 						{
			 * 							"or": [
			 * 								// #8 goes here
			 * 							]
			 * 						}
			 * 					]
			 * 				},
			 * 				"aggs": {
			 * 					"cardinality" : {
			 * 						// #6 goes here
			 * 					},
			 * 					"filter" : {
			 * 						"filter" : {
			 * 							//#7 goes here
			 * 						},
			 * 						"aggs" : {
			 * 							"terms" : {
			 * 								// #5 goes here
			 * 							}
			 * 						}
			 * 					}
			 * 				}
			 * 			}
			 * 		}
			 * }
			 */
			BoolFilterBuilder deviceFilter = parameters.getFilter();
			//#0: contains a deviceID
			deviceFilter.must(FilterBuilders.existsFilter("deviceID"));
			//#1: anonymous filter - contains #0
			FilterAggregationBuilder deviceAggregationfilter = AggregationBuilders.filter(DEVICE_FILTER).filter(deviceFilter);
			// The web filter comes from a second getFilter call and requires no deviceID and an OS
			// of web or preview. A transaction without deviceID and with any other OS falls in
			// neither group and is counted nowhere.
			BoolFilterBuilder webFilter = parameters.getFilter();
			//#0: does not contain a deviceID
			webFilter.mustNot(FilterBuilders.existsFilter("deviceID"));
			//#8: device OS is web or preview
			OrFilterBuilder webEnvFilter = FilterBuilders.orFilter(FilterBuilders.termFilter("deviceOS", "web"), FilterBuilders.termFilter("deviceOS", "preview"));
			//#2: contains #8
			webFilter.must(webEnvFilter);
			//anonymous filter - contains #2
			FilterAggregationBuilder webAggregationfilter = AggregationBuilders.filter(WEB_FILTER).filter(webFilter);
			// Both filter aggregations go into one COUNT request over the same type, so the device
			// and web figures are counted against the same data.
			String searchTypes = ServerNetworkTransactionsConstants.MAPPING_TYPE;
			SearchRequestBuilder searchRequest = NodeManager.getClient(appId).prepareSearch()
					.setIndices(appId)
					.setTypes(searchTypes)
					.setSearchType(SearchType.COUNT)
					/*
					 * "deviceFilter" : {
					 * 		"filter" : {
		    		 *	 		"and": [
		    		 *				// #0-2 goes here
		    		 *				{
		    		 *					"exists": { 
		    		 *						"field": "deviceID"
		    		 *					}
		    		 *	 			}
		    		 *	 		]
		    		 *	 	},
		    		 *  	"aggs" : {
		    		 *			// #4 goes here
		    		 *  	}
					 * }
					 */
					.addAggregation(deviceAggregationfilter.subAggregation(
							//#4
							AggregationBuilders.cardinality("cardinality").precisionThreshold(Constants.PRECISION_THRESHOLD).field("sessionID"))
							.subAggregation(
									/*
									 * "filter" : {
									 * 		"filter" : {
									 * 			//#3 goes here
									 * 		},
									 * 		"aggs" : {
									 * 			"terms" : {
									 * 				// #5 goes here
									 * 			}
									 * 		}
									 * }
									 */
									AggregationBuilders.filter("filter").filter(
											//#3: validationCode == token-issued
											FilterBuilders.termFilter("validationCode", ServerNetworkTransactions.SecurityValidationCode.TOKEN_ISSUED.toString()))
											.subAggregation(
													//#5
													AggregationBuilders.terms("terms").field("validationCode"))))
					/*
					 * "webFilter" : {
					 * 		"filter" : {
		    		 *	 		"and": [
		    		 *				// #0-2 goes here
		    		 *	 			{
		    		 *					"missing": {
		    		 *						"field": "deviceID"
		    		 *					}
		    		 *	 			},
		    		 *				{
		    		 * 					"or": [
		    		 * 						// #8 goes here
		    		 * 					]
		    		 * 				}
		    		 *	 		]
		    		 *	 	},
		    		 *	 	"aggs" : {
		    		 *			// #6 goes here
		    		 *	 	}
					 * }
					 */
					.addAggregation(webAggregationfilter.subAggregation(
							//#6
							AggregationBuilders.cardinality("cardinality").precisionThreshold(Constants.PRECISION_THRESHOLD).field("sessionID"))
							.subAggregation(
									/*
									 * "filter" : {
									 * 		"filter" : {
									 * 			//#7 goes here
									 * 		},
									 * 		"aggs" : {
									 * 			"terms" : {
									 * 				// #5 goes here
									 * 			}
									 * 		}
									 * }
									 */
									AggregationBuilders.filter("filter").filter(
											//#7: validationCode == token-issued
											FilterBuilders.termFilter("validationCode", ServerNetworkTransactions.SecurityValidationCode.TOKEN_ISSUED.toString()))
											.subAggregation(
													//#5
													AggregationBuilders.terms("terms").field("validationCode"))));
			// Results are read first by DEVICE_FILTER and WEB_FILTER, then by the "cardinality"
			// and "filter" names given to their children.
			ESResponseWrapper searchResponse = ESUtility.performSearchRequest(searchRequest, appId, searchTypes, true);
			Aggregation deviceAggFilter = searchResponse.getAggregations().get(DEVICE_FILTER);
			Aggregation deviceCount = deviceAggFilter.get("cardinality");
			Aggregation deviceTokensIssued = deviceAggFilter.get("filter");
			Aggregation webAggFilter = searchResponse.getAggregations().get(WEB_FILTER);
			Aggregation webCount = webAggFilter.get("cardinality");
			Aggregation webTokensIssued = webAggFilter.get("filter");
			// Example: 120 distinct device session IDs plus 30 token-issued device transactions
			// give 150; with 40 and 10 on the web side, webSessions is 50 and totalSessions is
			// 200.
			Long totalDeviceSessions = deviceCount.getLongValue() + deviceTokensIssued.getDocCount();
			Long totalWebSessions = webCount.getLongValue() + webTokensIssued.getDocCount();
			Long totalSessions = totalDeviceSessions + totalWebSessions;
			JSONObject statistics = new JSONObject();
			statistics.put(TOTAL_SESSIONS, totalSessions);
			statistics.put(TOTAL_DEVICE_SESSIONS, totalDeviceSessions);
			statistics.put(TOTAL_WEB_SESSIONS, totalWebSessions);
			logger.exiting(DashboardResource.class.getName(), "getStatistics", statistics.toString());
			return Response.ok().entity(statistics.toString()).build();
		} catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			logger.exiting(DashboardResource.class.getName(), "getStatistics", e.getMessage());
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}

	/**
	 * Produces the same device and web session figures as getStatistics but per date bucket, then
	 * merges the two histograms into one array ordered by date, each entry holding both counts.
	 */
	@GET
	@Path("/getSessionsHistogram")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves the number of web and device sessions/token renewals with respect to time", produces = MediaType.APPLICATION_JSON, notes = "<strong>returns</strong> a json array with the following structure: <br/><br/>" + "[<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;{<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"Web Sessions\": ##,<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"date\": (time in ms as string),<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"Device Sessions\": ##<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;},<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;.<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;.<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;.<br/>" + "]<br/><br/>" + "The length of the array is determined by the <strong>dataPoints</strong> property.  If either the <strong>dataPoints</strong> property is not specified, or a closed time interval has not been provided (i.e. <strong>startDate</strong> and <strong>endDate</strong>), then <strong>dataPoints</strong> will default to: <br/><br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;1) the number of days within the interval, if the supplied interval is greater than one day.<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;2) the number of hours within the interval, if the supplied interval is greater than one hour, but less than or equal to one day.<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;3) the number of minutes within the interval, if the supplied interval is less than one hour.<br/><br/>" + "<strong>NOTE:</strong> Because of the way Elasticsearch buckets its data, it is possible to receive n + 1 data points, where n is the number of data points specified.")
	public Response getSessionsHistogram(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
		logger.entering(DashboardResource.class.getName(), "getSessionsHistogram", parameters);
		try {
			// Filters are built as in getStatistics: device traffic has a deviceID, web traffic
			// has none and an OS of web or preview.
			BoolFilterBuilder deviceFilter = parameters.getFilter();
			deviceFilter.must(FilterBuilders.existsFilter("deviceID"));
			FilterAggregationBuilder deviceAggregationfilter = AggregationBuilders.filter(DEVICE_FILTER).filter(deviceFilter);
			BoolFilterBuilder webFilter = parameters.getFilter();
			webFilter.mustNot(FilterBuilders.existsFilter("deviceID"));
			OrFilterBuilder webEnvFilter = FilterBuilders.orFilter(FilterBuilders.termFilter("deviceOS", "web"), 
					FilterBuilders.termFilter("deviceOS", "preview"));
			webFilter.must(webEnvFilter);
			FilterAggregationBuilder webAggregationfilter = AggregationBuilders.filter(WEB_FILTER).filter(webFilter);
			String searchTypes = ServerNetworkTransactionsConstants.MAPPING_TYPE;
			// Both histograms are built from the same parameters and field and differ only in
			// name, so that their bucket keys can be matched by date when the two sides are
			// merged.
			DateHistogramBuilder deviceHistogram = ESUtility.getDateHistogram(parameters, "timestamp", DEVICE_FACET);
			DateHistogramBuilder webHistogram = ESUtility.getDateHistogram(parameters, "timestamp", WEB_FACET);
			SearchRequestBuilder searchRequest = NodeManager.getClient(appId).prepareSearch()
					.setIndices(appId)
					.setTypes(searchTypes)
					.setSearchType(SearchType.COUNT)
					.addAggregation(deviceAggregationfilter.subAggregation(
							deviceHistogram.subAggregation(
									AggregationBuilders.cardinality("cardinality").precisionThreshold(Constants.PRECISION_THRESHOLD).field("sessionID"))
									.subAggregation(
											AggregationBuilders.filter("filter").filter(
													FilterBuilders.termFilter("validationCode", ServerNetworkTransactions.SecurityValidationCode.TOKEN_ISSUED.toString()))
											.subAggregation(
													AggregationBuilders.terms("terms").field("validationCode")))))
					.addAggregation(webAggregationfilter.subAggregation(
							webHistogram.subAggregation(
									AggregationBuilders.cardinality("cardinality").precisionThreshold(Constants.PRECISION_THRESHOLD).field("sessionID"))
									.subAggregation(
											AggregationBuilders.filter("filter").filter(
													FilterBuilders.termFilter("validationCode", ServerNetworkTransactions.SecurityValidationCode.TOKEN_ISSUED.toString()))
											.subAggregation(
													AggregationBuilders.terms("terms").field("validationCode")))));
			ESResponseWrapper searchResponse = ESUtility.performSearchRequest(searchRequest, appId, searchTypes, true);
			// The top-level result is fetched here and again for the web side; both variables hold
			// the same aggregations and are distinguished by the filter name read from them.
			Aggregation deviceAggregationFilter = searchResponse.getAggregations();
			Aggregation deviceFilterResult = deviceAggregationFilter.get(DEVICE_FILTER);
			Aggregation deviceOpensFacet = deviceFilterResult.get(DEVICE_FACET);
			List<Aggregation> deviceOpensBuckets = deviceOpensFacet.getBuckets();
			// The bucket list is passed to ESUtility.extendHistogram before the loop, so the loop
			// sees the list as that call leaves it.
			ESUtility.extendHistogram(deviceOpensBuckets, parameters);
			JSONObject allDates = new JSONObject();
			//use a TreeSet so that the dates are naturally sorted
			Set<String> sortedDates = new TreeSet<String>();
			for (Aggregation bucket : deviceOpensBuckets) {
				// Bucket keys are epoch milliseconds turned into strings; the same strings join
				// device and web counts for a date below.
				String date = bucket.getLong("key").toString();
				Aggregation cardinality = bucket.get("cardinality");
				Aggregation tokensIssued = bucket.get("filter");
				// Per bucket, distinct session IDs plus token-issued transactions, the same sum
				// getStatistics uses for its totals.
				Long deviceHits = cardinality.getLongValue() + tokensIssued.getDocCount();
				JSONObject thisDay = new JSONObject();
				thisDay.put(DEVICE_SESSIONS, deviceHits);
				// The web count starts at 0, so a date with only device traffic still carries both
				// keys.
				thisDay.put(WEB_SESSIONS, 0l);
				allDates.put(date, thisDay);
				// The TreeSet compares strings, which matches numeric order as long as every key
				// has the same number of digits.
				sortedDates.add(date);
			}
			Aggregation webAggregationFilter = searchResponse.getAggregations();
			Aggregation webFilterResult = webAggregationFilter.get(WEB_FILTER);
			Aggregation webOpensFacet = webFilterResult.get(WEB_FACET);
			List<Aggregation> webOpensBuckets = webOpensFacet.getBuckets();
			ESUtility.extendHistogram(webOpensBuckets, parameters);
			for (Aggregation bucket : webOpensBuckets) {
				String date = bucket.getLong("key").toString();
				Aggregation cardinality = bucket.get("cardinality");
				Aggregation tokensIssued = bucket.get("filter");
				JSONObject thisDay = null;
				// A date already seen on the device side is updated in place; a date only the web
				// side has gets a device count of 0.
				if (allDates.containsKey(date)) {
					thisDay = (JSONObject) allDates.get(date);
				} else {
					thisDay = new JSONObject();
					thisDay.put(DEVICE_SESSIONS, 0l);
				}
				Long webHits = cardinality.getLongValue() + tokensIssued.getDocCount();
				thisDay.put(WEB_SESSIONS, webHits);
				allDates.put(date, thisDay);
				sortedDates.add(date);
			}
			JSONArray reducedDays = new JSONArray();
			// Dates are walked in sorted order and each entry is copied with its date added, so
			// the output is an ordered array rather than an object keyed by date.
			for (String date : sortedDates) {
				JSONObject thisDay = (JSONObject) allDates.get(date);
				JSONObject dayEntry = new JSONObject();
				Long deviceSessions = (Long) thisDay.get(DEVICE_SESSIONS);
				Long webSessions = (Long) thisDay.get(WEB_SESSIONS);
				dayEntry.put("date", date);
				dayEntry.put(DEVICE_SESSIONS, deviceSessions);
				dayEntry.put(WEB_SESSIONS, webSessions);
				reducedDays.add(dayEntry);
			}
			logger.exiting(DashboardResource.class.getName(), "getSessionsHistogram", reducedDays.toString());
			return Response.ok().entity(reducedDays.toString()).build();
		} catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			logger.exiting(DashboardResource.class.getName(), "getSessionsHistogram", e.getMessage());
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}

	/**
	 * Counts server network transactions per app name through ESUtility.genericFacet with the
	 * caller's filter; the array it builds is returned as is.
	 */
	@GET
	@Path("/getMfpAppUsage")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves the number of sessions per application", produces = MediaType.APPLICATION_JSON, notes = "<strong>returns</strong> a json array with the following structure: <br/><br/>" + "[<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;{<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"count\": ##,<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"term\": (application name)<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;},<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;.<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;.<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;.<br/>" + "]<br/><br/>" + "The length of the array is determined by the number of applications present")
	public Response getAppUsage(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
		logger.entering(DashboardResource.class.getName(), "getAppUsage", parameters);
		try {
			JSONArray facetArray = ESUtility.genericFacet(appId, ServerNetworkTransactionsConstants.MAPPING_TYPE, "mfpAppName", parameters.getFilter());
			logger.exiting(DashboardResource.class.getName(), "getAppUsage", facetArray.toString());
			return Response.ok().entity(facetArray.toString()).build();
		} catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			logger.exiting(DashboardResource.class.getName(), "getAppUsage", e.getMessage());
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}

	/**
	 * Same count through ESUtility.genericFacet, grouped by deviceOS instead of app name.
	 */
	@GET
	@Path("/getDeviceOSUsage")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves the number of sessions per device OS", produces = MediaType.APPLICATION_JSON, notes = "<strong>returns</strong> a json array with the following structure: <br/><br/>" + "[<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;{<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"count\": ##,<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"term\": (device OS)<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;},<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;.<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;.<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;.<br/>" + "]<br/><br/>" + "The length of the array is determined by the number of device OSs present")
	public Response getDeviceOSUsage(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
		logger.entering(DashboardResource.class.getName(), "getAppUsage", parameters);
		try {
			JSONArray facetArray = ESUtility.genericFacet(appId, ServerNetworkTransactionsConstants.MAPPING_TYPE, "deviceOS", parameters.getFilter());
			logger.exiting(DashboardResource.class.getName(), "getAppUsage", facetArray.toString());
			return Response.ok().entity(facetArray.toString()).build();
		} catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			logger.exiting(DashboardResource.class.getName(), "getAppUsage", e.getMessage());
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}

	/**
	 * Same count through ESUtility.genericFacet, grouped by app version.
	 */
	@GET
	@Path("/getMfpAppVersionUsage")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves the number of sessions per application version", produces = MediaType.APPLICATION_JSON, notes = "<strong>returns</strong> a json array with the following structure: <br/><br/>" + "[<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;{<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"count\": ##,<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"term\": (application version)<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;},<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;.<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;.<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;.<br/>" + "]<br/><br/>" + "The length of the array is determined by the number of application versions present")
	public Response getMfpAppVersionUsage(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
		logger.entering(DashboardResource.class.getName(), "getMfpAppVersionUsage", parameters);
		try {
			JSONArray facetArray = ESUtility.genericFacet(appId, ServerNetworkTransactionsConstants.MAPPING_TYPE, "mfpAppVersion", parameters.getFilter());
			logger.exiting(DashboardResource.class.getName(), "getMfpAppVersionUsage", facetArray.toString());
			return Response.ok().entity(facetArray.toString()).build();
		} catch (Exception e) {
			logger.exiting(DashboardResource.class.getName(), "getMfpAppVersionUsage", e.getMessage());
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}

	/**
	 * Counts transactions per adapter name through ESUtility.genericFacet, restricted to
	 * transactions that carry an adapter.
	 */
	@GET
	@Path("/getAdapterUsage")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves the number of adapter calls made by a given application", produces = MediaType.APPLICATION_JSON, notes = "<strong>returns</strong> a json array with the following structure: <br/><br/>" + "[<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;{<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"count\": ##,<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"term\": (adapter name)<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;},<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;.<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;.<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;.<br/>" + "]<br/><br/>" + "The length of the array is determined by the number of adapters present")
	public Response getAdapterUsage(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
		logger.entering(DashboardResource.class.getName(), "getAdapterUsage", parameters);
		try {
			BoolFilterBuilder filter = parameters.getFilter();
			// The exists filter keeps transactions without adapterName out of the grouping, so
			// every bucket names an adapter.
			filter.must(FilterBuilders.existsFilter("adapterName"));
			JSONArray facetArray = ESUtility.genericFacet(appId, ServerNetworkTransactionsConstants.MAPPING_TYPE, "adapterName", filter);
			logger.exiting(DashboardResource.class.getName(), "getAdapterUsage", facetArray.toString());
			return Response.ok().entity(facetArray.toString()).build();
		} catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			logger.exiting(DashboardResource.class.getName(), "getAdapterUsage", e.getMessage());
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}

	/**
	 * Counts devices by the time of their first access, from the devices type, taking the
	 * approximate distinct deviceID count in each date bucket.
	 */
	@GET
	@Path("/getNewDevicesHistogram")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves the number of new devices with respect to time", produces = MediaType.APPLICATION_JSON, notes = "<strong>returns</strong> a json array with the following structure: <br/><br/>" + "[<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;{<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"count\": ##,<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"date\": (time in ms as string)<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;},<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;.<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;.<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;.<br/>" + "]<br/><br/>" + "The length of the array is determined by the <strong>dataPoints</strong> property.  If either the <strong>dataPoints</strong> property is not specified, or a closed time interval has not been provided (i.e. <strong>startDate</strong> and <strong>endDate</strong>), then <strong>dataPoints</strong> will default to: <br/><br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;1) the number of days within the interval, if the supplied interval is greater than one day.<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;2) the number of hours within the interval, if the supplied interval is greater than one hour, but less than or equal to one day.<br/>" + "&nbsp;&nbsp;&nbsp;&nbsp;3) the number of minutes within the interval, if the supplied interval is less than one hour.<br/><br/>" + "<strong>NOTE:</strong> Because of the way Elasticsearch buckets its data, it is possible to receive n + 1 data points, where n is the number of data points specified.")
	public Response getNewDevicesHistogram(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters) {
		logger.entering(DashboardResource.class.getName(), "getNewDevices", parameters);
		try {
			//query devices
			parameters.setTimestampKey("firstAccessTimestamp");
			// The timestamp key is set on the parameters just above, so it is already in place
			// when getFilter builds this filter.
			FilterAggregationBuilder aggregationFilter = AggregationBuilders.filter("filter").filter(parameters.getFilter());
			String searchTypes = DevicesConstants.MAPPING_TYPE;
			DateHistogramBuilder firstAccessHistogram = ESUtility.getDateHistogram(parameters, "firstAccessTimestamp", "dateHistogram");
			SearchRequestBuilder searchRequest = NodeManager.getClient(appId).prepareSearch()
					.setIndices(appId)
					.setTypes(searchTypes)
					.setSearchType(SearchType.COUNT)
					.addAggregation(aggregationFilter.subAggregation(
							firstAccessHistogram.subAggregation(AggregationBuilders.cardinality("cardinality").field("deviceID").precisionThreshold(Constants.PRECISION_THRESHOLD))));
			ESResponseWrapper searchResponse = ESUtility.performSearchRequest(searchRequest, appId, searchTypes, true);
			// The histogram is nested inside the filter aggregation, so it is reached through
			// "filter" first.
			Aggregation dateHistogram = searchResponse.getAggregations().get("filter").get("dateHistogram");
			List<Aggregation> dateBuckets = dateHistogram.getBuckets();
			ESUtility.extendHistogram(dateBuckets, parameters);
			JSONArray allNewDevices = new JSONArray();
			for (Aggregation bucket : dateBuckets) {
				Aggregation cardinality = bucket.get("cardinality");
				JSONObject dateObject = new JSONObject();
				// Unlike getSessionsHistogram, the date is written as a number, not as a string.
				dateObject.put("date", bucket.getLong("key"));
				// Each device falls in the bucket of its first access, so this is the number of
				// devices first seen in that interval, estimated above the precision threshold.
				dateObject.put("count", cardinality.getLongValue());
				allNewDevices.add(dateObject);
			}
			logger.exiting(DashboardResource.class.getName(), "getNewDevices", allNewDevices.toString());
			return Response.ok().entity(allNewDevices.toString()).build();
		} catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			logger.exiting(DashboardResource.class.getName(), "getNewDevices", e.getMessage());
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}
	
	/**
	 * Per date bucket, reports either the number of sessions closed by a crash or the crash
	 * fraction of all sessions, from app session documents, falling back to fatal log counts when
	 * no session document matches.
	 */
	@GET
	@Path("/getCrashTrends")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "retrieves the trend of app crashes over time, either as a count or a rate (percent)", produces = MediaType.APPLICATION_JSON)
	public Response getCrashTrends(
			@ApiParam(value = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")", required = true) @PathParam("appId") String appId,
			@ApiParam(value = "a json object used to filter properties", required = true) @QueryParam("query") FilterParameters parameters, 
			@ApiParam(value = "Indicates the type of crash query. Options are count and rate - will return crash count and crash rate respectively", required = true) @QueryParam("type") String type) {
		logger.entering(DashboardResource.class.getName(), "getCrashTrends", parameters);
		try {
			// type must be exactly rate or count; anything else, null included, returns 400 with
			// no body and no search.
			if (type == null || (!type.equals("rate") && !type.equals("count"))) {
				return Response.status(Status.BAD_REQUEST).build();
			}
			FilterAggregationBuilder aggregationFilter = AggregationBuilders.filter("filter").filter(parameters.getFilter());
			String searchTypes = MfpAppSessionConstants.MAPPING_TYPE;
			DateHistogramBuilder dateHistogramAggregation = ESUtility.getDateHistogram(parameters, "timestamp", "dateHistogram");
			SearchRequestBuilder searchRequest = NodeManager.getClient(appId).prepareSearch()
					.setIndices(appId)
					.setTypes(searchTypes)
					.setSearchType(SearchType.COUNT)
					.addAggregation(
							aggregationFilter.subAggregation(
									dateHistogramAggregation.subAggregation(
											AggregationBuilders.terms("terms").field("closedBy"))));
			ESResponseWrapper searchResponse = ESUtility.performSearchRequest(searchRequest, appId, searchTypes, true);
			// Empty buckets here mean no matching session document, which triggers the fallback to
			// the log type.
			List<Aggregation> dayBuckets = searchResponse.getAggregations().get("filter").get("dateHistogram").getBuckets();
			boolean fallBackToAppLogs = false;
			if (dayBuckets.isEmpty()) {
				//no app sessions found, so fall back to the
				//appLogs mapping type instead
				fallBackToAppLogs = true;
				// A fresh histogram builder is made for the second request instead of reusing the
				// one already attached to the first request.
				dateHistogramAggregation = ESUtility.getDateHistogram(parameters, "timestamp", "dateHistogram");
				searchTypes = MfpAppLogsConstants.MAPPING_TYPE;
				BoolFilterBuilder filter = parameters.getFilter();
				// The fatal level term makes each fallback bucket count fatal log entries rather
				// than all log entries.
				filter.must(FilterBuilders.termFilter("level", Level.FATAL.toString()));
				aggregationFilter = AggregationBuilders.filter("filter").filter(filter);
				// No terms sub-aggregation is added, so fallback buckets carry only their doc
				// count.
				searchRequest = NodeManager.getClient(appId).prepareSearch()
						.setIndices(appId)
						.setTypes(searchTypes)
						.setSearchType(SearchType.COUNT)
						.addAggregation(
								aggregationFilter.subAggregation(dateHistogramAggregation));
				searchResponse = ESUtility.performSearchRequest(searchRequest, appId, searchTypes, true);
				dayBuckets = searchResponse.getAggregations().get("filter").get("dateHistogram").getBuckets();
			}
			JSONArray results = new JSONArray();
			for (Aggregation day : dayBuckets) {
				JSONObject dayResult = new JSONObject();
				// The bucket key is written as a number of epoch milliseconds.
				dayResult.put("date", day.getLong("key"));
				if (!fallBackToAppLogs) {
					long totallAppSessions = day.getDocCount();
					long crashCount = 0;
					// closedBy terms split the day's sessions by how they ended; the crash
					// bucket's doc count is the crash count, and a day with no crash bucket keeps
					// 0.
					List<Aggregation> termBuckets = day.get("terms").getBuckets();
					for (Aggregation term : termBuckets) {
						if (term.getKey().equals(MfpAppSessionConstants.Closer.CRASH.toString())) {
							crashCount = term.getDocCount();
							break;
						}
					}
					if (type.equals("count")) {
						dayResult.put("count", crashCount);
					} else if (type.equals("rate")) {
						// Example: 3 crashes in 120 sessions gives 0.025, rounded to 4 places;
						// this is a fraction, whereas getCrashesTable reports a percentage.
						double crashRate = ((double) crashCount) / totallAppSessions;
						dayResult.put("rate", round(crashRate, 4));
					}
				} else {
					if (type.equals("count")) {
						dayResult.put("count", day.getDocCount());
					} else if (type.equals("rate")) {
						// Leaves the loop at the first bucket before anything is added, so a rate
						// request on the fallback path returns an empty array; log entries give no
						// session total to divide by.
						break;
					} else {
						//should never be hit as we already check for valid type
						throw new RuntimeException("Unexpected type: " + type);
					}
				}
				results.add(dayResult);
			}
			logger.exiting(DashboardResource.class.getName(), "getCrashTrends", results.toString());
			return Response.ok().entity(results.toString()).build();
		} catch (Exception e) {
			logger.severe(ESUtility.stackTraceToString(e));
			logger.exiting(DashboardResource.class.getName(), "getCrashTrends", e.getMessage());
			return ESUtility.getAnalyticsErrorResponse(e);
		}
	}
	
	/**
	 * Rounds by scaling, rounding with Math.round and scaling back: round(0.123456, 4) scales to
	 * 1234.56, rounds to 1235 and returns 0.1235. Negative places throw IllegalArgumentException.
	 */
	private double round(double value, int places) {
		if (places < 0) {
			throw new IllegalArgumentException();
		}
		// Math.pow returns a double, and the cast to long gives an exact power of ten for the
		// scaling and the division below.
		long factor = (long) Math.pow(10, places);
		value = value * factor;
		long tmp = Math.round(value);   
		return (double) tmp / factor;
	}
}
