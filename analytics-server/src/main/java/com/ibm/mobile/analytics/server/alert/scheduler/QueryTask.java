package com.ibm.mobile.analytics.server.alert.scheduler;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.constants.AlertNotificationConstants;
import com.ibm.mobile.analytics.sdk.constants.MfpAppSessionConstants;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;
import com.ibm.mobile.analytics.sdk.model.AlertDefinition;
import com.ibm.mobile.analytics.sdk.model.AlertNotification;
import com.ibm.mobile.analytics.sdk.model.alert.Action;
import com.ibm.mobile.analytics.server.node.elasticsearch.NodeManager;
import com.ibm.mobile.analytics.server.rest.ESResponseWrapper;
import com.ibm.mobile.analytics.server.rest.ESUtility;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.index.query.AndFilterBuilder;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * Runs one alert definition once per trigger period: it queries the window that just ended, keeps
 * the keys whose values meet the condition and issues one notification for them.
 */
public class QueryTask implements Runnable {
	private final static Logger logger = Logger.getLogger(QueryTask.class.getName());

	private AlertDefinition alert;
	private String tenant;

	public QueryTask(String tenant, AlertDefinition alert) {
		this.alert = alert;
		this.tenant = tenant;
	}

	/**
	 * This is the code that actually gets run when an alert runs. It calls the
	 * input function to get results, sends those results to the trigger function
	 * to determine whether any alerts should be sent, and then does the actions on
	 * those alerts.
	 */
	public void run() {
		logger.entering(QueryTask.class.getName(), "run");
		ESResponseWrapper.Aggregation aggregation;

		// Null Alert - an error
		if (alert == null) {
			logger.logp(Level.FINE, QueryTask.class.getName(), "run", "alert is null");
			return;
		}
		// GET RESULTS FROM ELASTICSEARCH
		aggregation = executeQuery();

		// PARSE RESULTS SO THAT THEY CONTAIN ONLY OFFENDERS
		String strategy = alert.getInput().getEventTypes().get(0) + "_" + alert.getInput().getTerm();
		// The strategy name is the first event type, an underscore and the term, so it must match
		// one of the enum constants below exactly; any other pair makes valueOf throw
		// IllegalArgumentException and this run ends without a notification.
		QueryResultStrategy queryResultStrategy = QueryResultStrategy.valueOf(strategy);
		Map<String, Double> results = queryResultStrategy.parseResults(this, aggregation);

		// OFFENDERS MET THE ALERT THRESHOLD, RUN THE TRIGGER
		if (!results.isEmpty()) {
			issueAlertNotification(results);
		}
		logger.exiting(QueryTask.class.getName(), "run");
	}

	/**
	 * Run the alert's query against elastic search over the last trigger period.
	 * 
	 * @return the aggregations of the search response
	 */
	protected ESResponseWrapper.Aggregation executeQuery() {
		logger.entering(QueryTask.class.getName(), "executeQuery");

		// GET INDICES, EVENT TYPES, AND QUERY WRAPPED IN A FILTER
		String[] indices = new String[alert.getInput().getIndices().size()];
		String[] eventTypes = new String[alert.getInput().getEventTypes().size()];
		alert.getInput().getIndices().toArray(indices);
		alert.getInput().getEventTypes().toArray(eventTypes);
		JSONObject source = alert.getInput().getSource();

		// BUILD A RANGE FILTER BASED ON TIME
		long end = System.currentTimeMillis();
		long start = end - alert.getTrigger().getPeriod();

		// The window covers exactly one trigger period ending now, so runs at a fixed rate with
		// the same period cover back-to-back windows. For example, a 300000 ms period at end =
		// 1000000 gives start = 700000.
		AndFilterBuilder filter = FilterBuilders.andFilter(new FilterBuilder[] { FilterBuilders.rangeFilter(
				"timestamp").from(start).to(end) });
		// The alert's own filter is combined with the time range by AND, so it narrows the window
		// and never widens it.
		if (source.containsKey("filter"))
			filter.add(FilterBuilders.wrapperFilter(source.get("filter").toString()));

		QueryBuilder query = QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), filter);

		// PERFORM THE SEARCH REQUEST
		SearchRequestBuilder srb = NodeManager.getClient(tenant).prepareSearch(indices).setTypes(eventTypes).setQuery(query).setExtraSource(source);

		ESResponseWrapper response = ESUtility.performSearchRequest(srb, null, null, false);
		logger.exiting(QueryTask.class.getName(), "executeQuery");
		return response.getAggregations();
	}

	/**
	 * Run the alert's trigger step to determine whether an alert should be generated.
	 * @param value - the metric value of interest to check against the threshold
	 * @return true if the threshold has been met
	 */
	protected boolean thresholdIsMet(double value){
		return alert.getCondition().isMet(value);
	}
	
	/**
	 * Create a notification from the results of a query, run the alert's
	 * actions on it in a separate thread and index the notification.
	 * @param results the results of a query
	 */
	protected void issueAlertNotification(Map<String, Double> results) {
		logger.entering(QueryTask.class.getName(), "issueAlertNotification");

		// The caller already checks for an empty map; this check keeps the method from indexing an
		// empty notification when it is called from somewhere else.
		if (!results.isEmpty()) {
			// Create notification based on query results, and save it
			final AlertNotification notification = new AlertNotification();
			notification.setAlert(alert);
			notification.setOffenders(results);
			try {
				notification.setTimestamp(new Date());
			} catch (AnalyticArgumentException e) {
				// the notification is saved without a timestamp
			}

			// Spawn a thread that runs each action
			if ((alert.getActions() != null) && alert.getActions().size() > 0) {
				// Actions run on their own thread so that a slow action does not hold up indexing
				// the notification below or the next scheduled run.
				Thread actionThread = new Thread() {
					public void run() {
						Iterator<Entry<String, Action>> actionIterator = alert.getActions().entrySet().iterator();
						while (actionIterator.hasNext()) {
							Entry<String, Action> actionEntry = actionIterator.next();
							logger.logp(Level.FINE, QueryTask.class.getName(), "issueAlertNotification",
									"Executing action " + actionEntry.getValue().getId());
							actionEntry.getValue().execute(notification);
						}
					}
				};
				actionThread.start();
			}
			// The notification is indexed in an index named after the tenant, and actionGet blocks
			// until that is done. The indexing does not wait for the action thread.
			NodeManager
			.getClient(tenant)
			.prepareIndex(tenant,
					AlertNotificationConstants.MAPPING_TYPE)
			.setSource(notification.toJSONObject().toString())
			.execute().actionGet();
			logger.exiting(QueryTask.class.getName(), "issueAlertNotification");
		}
	}

	interface AppInstanceCommand {

		void execute(String appName, String appVersion, String deviceID, Long instanceCount);
	}

	public enum QueryResultStrategy {

		ServerLogs_level {
			// server logs - level COUNT per server, or AVG across all servers
			public Map<String, Double> parseResults(QueryTask task,
					ESResponseWrapper.Aggregation queryResults) {
				Map<String, Double> results = new HashMap<String, Double>();

				AlertDefinition.Input.QueryType queryType = task.alert.getInput().getQueryType();
				if (queryType == AlertDefinition.Input.QueryType.COUNT) {
					for (ESResponseWrapper.Aggregation serverIpAgg : queryResults.get(
							"terms").getBuckets()) {
						if (task.thresholdIsMet(serverIpAgg.getDocCount())) {
							String serverIp = (String) serverIpAgg.getKey();
							results.put(serverIp, (double) serverIpAgg.getDocCount());
						}
					}
				} else if (queryType == AlertDefinition.Input.QueryType.AVG) {
					// Every server's count adds to the total that is divided by every bucket. For
					// example, counts 10, 2 and 6 give (10 + 2 + 6) / 3 = 6.
					double totalDocCount = 0;
					for (ESResponseWrapper.Aggregation serverIpAgg : queryResults.get(
							"terms").getBuckets()) {
						totalDocCount += serverIpAgg.getDocCount();
					}
					// With no server buckets this is 0 / 0, which gives NaN.
					double avg = totalDocCount / queryResults.get("terms").getBuckets().size();
					if (task.thresholdIsMet(avg))
						results.put("AVG across all servers", avg);
				}
				return results;
			}
		},
		MfpAppSession_closedBy {
			// app sessions /closed_by_AVG and /closed_by_COUNT - Parse each
			// app/version combo
			public Map<String, Double> parseResults(QueryTask task,
					ESResponseWrapper.Aggregation queryResults) {
				Map<String, Double> results = new HashMap<String, Double>();

				AlertDefinition.Input.QueryType queryType = task.alert.getInput().getQueryType();

				for (ESResponseWrapper.Aggregation appNameAgg : queryResults.get("terms").getBuckets()) {
					String appName = (String) appNameAgg.getKey();
					for (ESResponseWrapper.Aggregation appVersionAgg : appNameAgg.get("terms").getBuckets()) {
						String appVersion = (String) appVersionAgg.getKey();
						for (ESResponseWrapper.Aggregation closedByAgg : appVersionAgg.get("terms").getBuckets()) {
							String closedBy = (String) closedByAgg.getKey();
							// got a close by
							if (MfpAppSessionConstants.Closer.CRASH.equals(MfpAppSessionConstants.Closer.fromString(closedBy))) {
								// The crash count is over the threshold so sent notification
								if(queryType == AlertDefinition.Input.QueryType.COUNT) {
									if (task.thresholdIsMet(closedByAgg.getDocCount()))
										results.put(appName + " " + appVersion,(double) closedByAgg.getDocCount());
								}else if(queryType == AlertDefinition.Input.QueryType.AVG){
									// This is the crash percentage of all sessions for this app
									// version. For example, 3 crashes out of 60 sessions gives
									// 5.0.
									double crashRate = ((double)closedByAgg.getDocCount()/(double)appVersionAgg.getDocCount())*100;
									if(task.thresholdIsMet(crashRate))
										results.put(appName + " " + appVersion, crashRate);
								}
							}

						}
					}
				}
				return results;

			}
		},

		MfpAppLogs_level {
			// app logs - level COUNT
			// app/ver/device should only appear once in the results to ensure we
			// don't
			// trip the alert more than once
			public Map<String, Double> parseResults(QueryTask task,
					ESResponseWrapper.Aggregation queryResults) {
				Map<String, Double> results = new HashMap<String, Double>();

				// grab the query type from the task
				AlertDefinition.Input.QueryType queryType = task.alert.getInput().getQueryType();

				for (ESResponseWrapper.Aggregation appNameAgg : queryResults.get("terms").getBuckets()) {
					String appName = (String) appNameAgg.getKey();
					for (ESResponseWrapper.Aggregation appVersionAgg : appNameAgg.get("terms").getBuckets()) {
						String appVersion = (String) appVersionAgg.getKey();
						List<ESResponseWrapper.Aggregation> deviceIdAggs = appVersionAgg.get("terms").getBuckets();
						if(queryType == AlertDefinition.Input.QueryType.COUNT){
							for (ESResponseWrapper.Aggregation deviceIdAgg : deviceIdAggs) {
								if (task.thresholdIsMet(deviceIdAgg.getDocCount())){
									String deviceId = (String) deviceIdAgg.getKey();
									results.put(appName + " " + appVersion + " " + deviceId,(double) deviceIdAgg.getDocCount());
								}
							}
						}
						// The query type is averaged, find the average value of these instances and send notification
						else if(queryType == AlertDefinition.Input.QueryType.AVG){
							// As in the server average, every device counts here. For example,
							// devices with 4, 6 and 8 entries give an average of 6.0 for the app
							// version, whether or not each device meets the condition alone.
							double totalAppInstanceCount = 0;
							for(ESResponseWrapper.Aggregation deviceIdAgg : deviceIdAggs) {
								totalAppInstanceCount += deviceIdAgg.getDocCount();
							}
							double appAverage = totalAppInstanceCount/deviceIdAggs.size();
							if(task.thresholdIsMet(appAverage)){
								results.put(appName + " "+appVersion, appAverage);
							}

						}
					}

				}
				return results;
			}
		},

		ServerNetworkTransactions_authSuccess {
			// ESERVER auth failure - device count

			public Map<String, Double> parseResults(QueryTask task,
					ESResponseWrapper.Aggregation queryResults) {
				Map<String, Double> results = new HashMap<String, Double>();
				for (ESResponseWrapper.Aggregation appNameAgg : queryResults.get("terms").getBuckets()) {
					String appName = (String) appNameAgg.getKey();
					for (ESResponseWrapper.Aggregation appVersionAgg : appNameAgg.get("terms").getBuckets()) {
						String appVersion = (String) appVersionAgg.getKey();
						// Only COUNT alerts produce offenders for this strategy; any other query
						// type returns an empty map.
						if(task.alert.getInput().getQueryType() == AlertDefinition.Input.QueryType.COUNT){
							for (ESResponseWrapper.Aggregation deviceIdAgg : appVersionAgg.get("terms").getBuckets()) {
								if (task.thresholdIsMet(deviceIdAgg.getDocCount())){
									String deviceId = (String) deviceIdAgg.getKey();
									results.put(appName + " " + appVersion + " " + deviceId,(double) deviceIdAgg.getDocCount());
								}
							}
						}

					}

				}
				return results;
			}
		},

		ServerNetworkTransactions_serverProcessingTime {
			// ESERVER serverProcessing AVG
			public Map<String, Double> parseResults(QueryTask task,
					ESResponseWrapper.Aggregation queryResults) {
				return parseResultsTermAverageAggregation(task, queryResults);
			}
		},

		ServerNetworkTransactions_roundTripTime {
			// ESERVER roundTrip AVG
			public Map<String, Double> parseResults(QueryTask task,
					ESResponseWrapper.Aggregation queryResults) {
				return parseResultsTermAverageAggregation(task, queryResults);
			}
		},

		ServerNetworkTransactions_validationCode {
			// ESERVER /validationCode (device count) published device IDs
			public Map<String, Double> parseResults(QueryTask task,
					ESResponseWrapper.Aggregation queryResults) {
				Map<String, Double> results = new HashMap<String, Double>();
				AlertDefinition.Input.QueryType queryType = task.alert.getInput().getQueryType();
				for (ESResponseWrapper.Aggregation appNameAgg : queryResults.get("terms").getBuckets()) {
					String appName = (String) appNameAgg.getKey();
					for (ESResponseWrapper.Aggregation appVersionAgg : appNameAgg.get("terms").getBuckets()) {
						String appVersion = (String) appVersionAgg.getKey();
						if(queryType == AlertDefinition.Input.QueryType.COUNT){
							for (ESResponseWrapper.Aggregation deviceIdAgg : appVersionAgg.get("terms").getBuckets()) {
								String deviceID = (String) deviceIdAgg.getKey();
								Long instanceCount = deviceIdAgg.getDocCount();
								if (task.thresholdIsMet(instanceCount))
									results.put(appName + " " + appVersion + " " + deviceID,(double) instanceCount);
							}
						}
					}

				}

				return results;
			}
		};

		public abstract Map<String, Double> parseResults(QueryTask task,
				ESResponseWrapper.Aggregation queryResults);

		/**
		 * Each resource bucket must hold an "average" sub-aggregation, and its value is both
		 * checked and reported.
		 */
		private static Map<String, Double> parseResultsTermAverageAggregation(QueryTask task,
				ESResponseWrapper.Aggregation queryResults) {
			Map<String, Double> results = new HashMap<String, Double>();
			for (ESResponseWrapper.Aggregation resourceAgg : queryResults.get(
					"terms").getBuckets()) {
				if (task.thresholdIsMet(resourceAgg.get("average").getDoubleValue()))
					results.put((String) resourceAgg.getKey(), resourceAgg.get("average").getDoubleValue());
			}
			return results;
		}

		/**
		 * Walks the app name, app version and device ID buckets and passes each device's document
		 * count to the command.
		 */
		private static void parseAppInstanceResults(ESResponseWrapper.Aggregation queryResults,
				AppInstanceCommand command) {
			for (ESResponseWrapper.Aggregation appNameAgg : queryResults.get(
					"terms").getBuckets()) {
				String appName = (String) appNameAgg.getKey();
				for (ESResponseWrapper.Aggregation appVersionAgg : appNameAgg.get(
						"terms").getBuckets()) {
					String appVersion = (String) appVersionAgg.getKey();
					for (ESResponseWrapper.Aggregation deviceIdAgg : appVersionAgg.get(
							"terms").getBuckets()) {
						String deviceID = (String) deviceIdAgg.getKey();
						Long instanceCount = deviceIdAgg.getDocCount();
						command.execute(appName, appVersion, deviceID, instanceCount);
					}

				}

			}

		}
	}
}
