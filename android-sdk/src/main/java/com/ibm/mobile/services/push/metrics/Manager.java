/*
 * Queues metric events in a local store and uploads them as one batch. addMetric records one
 * action code with the current time. sendAllStats reads every stored record, builds a JSON payload
 * of an appKey plus an events array, and posts it through the push invoker. The records sent are
 * removed only in the success callback, so a failed upload leaves them for a later send. Both
 * methods lock on the class object, so an add and a read never overlap within this process.
 */
package com.ibm.mobile.services.push.metrics;

import android.content.Context;
import android.util.Log;

import com.ibm.mobile.services.core.PelmeRix;
import com.ibm.mobile.services.push.IBMPushException;
import com.ibm.mobile.services.push.IBMPushResponseListener;
import com.ibm.mobile.services.push.db.MetricsDataAccess;
import com.ibm.mobile.services.push.internal.IBMPushInvoker;
import com.ibm.mobile.services.push.internal.IBMPushUrlBuilder;
import com.ibm.mobile.services.push.internal.IBMPushUtils;
import com.ibm.mobile.services.push.utils.ISO8601;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Manager {
    private static final String TAG = "MetricsManager";

    public static void sendAllStats(Context context, String applicationId) {
        synchronized (Manager.class) {
            Log.d(Manager.TAG, "Trying to send metrics");
            final MetricsDataAccess statsEntity = new MetricsDataAccess(context);
            statsEntity.open();
            // The store must be opened before this read; the matching close comes after the
            // branch, so it runs whether or not anything was sent.
            final ArrayList<Metric> statsList = statsEntity.getAllMetrics();
            String url = makeMetricURL(context, applicationId);
            Log.d(TAG, "Metric Url : " + url);
    
            // A null or empty list posts nothing.
            if (statsList != null && statsList.size() > 0) {
                final JSONObject metricJson = createMetricsJSONObject(context, statsList);
                // createMetricsJSONObject returns null if building fails, and then nothing is sent
                // and the records stay stored.
                if (metricJson != null) {
                    Log.i(Manager.TAG, "Sending the following metrics json: " + metricJson.toString());

                    final IBMPushUrlBuilder urlBuilder = new IBMPushUrlBuilder(applicationId);
                    IBMPushInvoker invoker = IBMPushInvoker.newInstance().setMethod(IBMPushInvoker.PushInvokerMethod.POST)
                            .addHeaders()
                            .setResourcePath(urlBuilder.getMetricsUrl(IBMPushUtils.getContentFromSharedPreferences(context, applicationId, "deviceId")))
                            .setContent(metricJson)
                            .setResponseListener(new IBMPushResponseListener<JSONObject>(){

                                @Override
                                public void onSuccess(JSONObject response) {
                                    // The records sent are removed only after the server accepts the
                                    // batch, so no metric is dropped before it is delivered.
                                    statsEntity.removeReadMetrics();
                                    Log.i(Manager.TAG, "metrics sent successfully");
                                    Log.d("success", "");
                                }
                                
                                @Override
                                public void onFailure(IBMPushException exception) {
                                    // On failure nothing is removed, so the same records are
                                    // resent on the next call.
                                    IBMPushUtils.error("Failed to send metric " + exception.getMessage());
                                }
                            });
                    
                    invoker.execute();
                }
            } 
            else {
                Log.d(Manager.TAG, "No Metrics to send.");
            }

            statsEntity.close();
        }
    }

    /**
     * Appends the stored device id for this application to a fixed base and is used here only for
     * the log line.
     */
    private static String makeMetricURL(Context ctx, String applicationId) {
        return "http://sdk.api.metrics.example/2.0/metrics/user/" +
               IBMPushUtils.getContentFromSharedPreferences(ctx, applicationId, "deviceId");
    }

    /**
     * Deletes every stored metric through a new data-access object without taking the class lock.
     */
    public static void removeAllMetrics(Context context) {
        MetricsDataAccess statsEntity = new MetricsDataAccess(context);
        statsEntity.removeAllMetrics();
    }

    public static void addMetric(Context context, MetricAction ma, String value) {
        synchronized (Manager.class) {
            Log.d(Manager.TAG, "***~~~ Adding metric with this action = " + ma.getMetricName() + 
                    ", and this value = " + value);
            MetricsDataAccess statsEntity = new MetricsDataAccess(context);
            statsEntity.open();
            // The enum's short code is stored, not its constant name, together with the current
            // time.
            statsEntity.addMetric(ma.getMetricName(), value, new Date());
            statsEntity.close();
        }
    }

    /**
     * For two stored metrics this gives an object with appKey and an events array of two objects,
     * each with action, value and an ISO 8601 timeStamp, in list order. appKey comes from
     * PelmeRix's global application id, not from a parameter.
     */
    private static JSONObject createMetricsJSONObject(Context context, ArrayList<Metric> statsList) {
        try {
            JSONObject statsJSON = new JSONObject();
            statsJSON.put("appKey", PelmeRix.getApplicationId());
            JSONArray event = new JSONArray();
            Iterator<Metric> iter = statsList.iterator();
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
        }
        catch (Exception ex) {
            Log.e("", "error in stats Json",ex);
        }
        return null;
    }

}
