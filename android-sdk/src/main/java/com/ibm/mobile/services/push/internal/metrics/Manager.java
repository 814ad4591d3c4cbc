/*
 * Buffers push usage events in a local metrics store and later posts them as one batch. addMetric
 * writes one row per event, stamped with the current time. sendAllStats reads every stored row,
 * turns them into a JSON object through createMetricsJSONObject, and posts it asynchronously,
 * removing the rows it sent once the request completes without a fault. Both methods lock on the
 * Manager class, so their database reads and inserts never overlap in this process.
 */
package com.ibm.mobile.services.push.internal.metrics;

import android.content.Context;

import bolts.Continuation;
import bolts.Task;

import com.ibm.mobile.services.core.http.IBMMutableHttpRequest;
import com.ibm.mobile.services.core.internal.IBMBluemixConfig;
import com.ibm.mobile.services.core.internal.IBMLogger;
import com.ibm.mobile.services.push.internal.IBMPushInvoker;
import com.ibm.mobile.services.push.internal.IBMPushUrlBuilder;
import com.ibm.mobile.services.push.internal.IBMPushUtils;
import com.ibm.mobile.services.push.internal.db.MetricsDataAccess;
import com.ibm.mobile.services.push.internal.utils.ISO8601;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Manager {

	private static final String TAG = "MetricsManager";

	/**
	 * Attempt to send the JSON object which contains the stats to the push
	 * server using standard post
	 * 
	 * @param context
	 *            Context from which this method was called
	 */
	public static void sendAllStats(final Context context, final String applicationId) {
		// Class-wide lock shared with addMetric, so no row is inserted while this method opens the
		// store and reads the list.
		synchronized (Manager.class) {
			IBMLogger.d(TAG, "Trying to send metrics");
			final MetricsDataAccess statsEntity = new MetricsDataAccess(context);
			statsEntity.open();
			ArrayList<Metric> statsList = statsEntity.getAllMetrics();
			String url = makeMetricURL(context, applicationId);
			IBMLogger.d(TAG, "Metric Url : " + url);

			// A null or empty list sends nothing and only closes the store.
			if (statsList != null && statsList.size() > 0) {
				JSONObject metricJson = createMetricsJSONObject(context, statsList);
				// Null means building failed and was already logged, so no request is made and the
				// stored rows are kept for a later call.
				if (metricJson != null) {
					IBMLogger.i(TAG, "Sending the following metrics json: " + metricJson.toString());
					IBMPushUrlBuilder urlBuilder = new IBMPushUrlBuilder(applicationId);
					// The POST runs asynchronously, so the continuation below may run after this
					// method has returned and released the lock.
					IBMPushInvoker.newInstance().setMethod(IBMMutableHttpRequest.IBMHttpMethod.POST).addHeaders()
							.setResourcePath(urlBuilder.getMetricsUrl(IBMPushUtils.getContentFromSharedPreferences(context, applicationId,
									"deviceId"))).setContent(metricJson).execute()
							.continueWith(new Continuation<JSONObject, Void>() {

								@Override
								public Void then(Task<JSONObject> task) throws Exception {
									// On a fault the rows stay in the store and are sent again by
									// the next sendAllStats call.
									if (task.isFaulted()) {
										IBMPushUtils.error("Failed to send metric " + task.getError().getMessage());
									} else {
										// Remove the successfully sent metrics
										// from the database
										statsEntity.removeReadMetrics();
										IBMLogger.i(TAG, "metrics sent successfully");
										IBMLogger.d("success", "");

									}
									return null;
								}
							});
				}

			} else {
				IBMLogger.d(TAG, "No Metrics to send.");
			}
			statsEntity.close();
		}

	}

	/**
	 * Creates the URL for the metrics service.
	 * 
	 * @param context
	 *            context that was called from
	 * @return String representation of the appropriate URL.
	 */
	private static String makeMetricURL(Context context, String applicationId) {
		return "http://sdk.api.push.example/2.0/metrics/user/" + IBMPushUtils.getContentFromSharedPreferences(context, applicationId, "deviceId");
	}

	/**
	 * Remove All metrics in Metric Table by deleting them from the internal
	 * sqlite database
	 * 
	 * @param context
	 *            calling context
	 */
	public static void removeAllMetrics(Context context) {
		MetricsDataAccess statsEntity = new MetricsDataAccess(context);
		statsEntity.removeAllMetrics();
	}

	/**
	 * Add Metric To the database
	 * 
	 * @param context
	 *            calling context
	 * @param ma
	 *            action type
	 * @param value
	 *            value
	 */
	public static void addMetric(Context context, MetricAction ma, String value) {
		synchronized (Manager.class) {
			IBMLogger.d(TAG, "***~~~ Adding metric with this action = " + ma.getMetricName() + ", and this value = " + value);
			MetricsDataAccess statsEntity = new MetricsDataAccess(context);
			statsEntity.open();
			// The timestamp is taken at insert time, so it records when the event happened rather
			// than when it is sent.
			statsEntity.addMetric(ma.getMetricName(), value, new Date());
			statsEntity.close();
		}
	}

	/**
	 * Converts the metrics from the sqlite database into json so that it can be
	 * sent to the push server
	 * 
	 * @param context
	 *            calling context
	 * @param statsList
	 *            list of metrics
	 * @return the metrics json, or null if it could not be built
	 */
	private static JSONObject createMetricsJSONObject(Context context, ArrayList<Metric> statsList) {
		try {
			JSONObject statsJSON = new JSONObject();
			// appKey is read from the global config, not from the applicationId passed to
			// sendAllStats.
			statsJSON.put("appKey", IBMBluemixConfig.getInstance().getApplicationId());

			JSONArray event = new JSONArray();
			Iterator<Metric> iter = statsList.iterator();
			// Each stored metric becomes one event, kept in list order. For example, two rows give
			// an events array of length 2, each entry holding action, value and an ISO 8601
			// timeStamp.
			while (iter.hasNext()) {
				Metric stat = iter.next();
				JSONObject obj = new JSONObject();
				obj.put("action", stat.getAction());
				obj.put("value", stat.getValue());
				obj.put("timeStamp", ISO8601.toString(stat.getTimeStamp()));
				event.put(obj);
			}

			statsJSON.put("events", event);
			return statsJSON;

		} catch (Exception ex) {
			IBMLogger.e("", "error in stats Json", ex);
		}
		return null;
	}
}
