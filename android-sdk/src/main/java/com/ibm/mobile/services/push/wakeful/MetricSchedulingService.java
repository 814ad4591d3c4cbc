package com.ibm.mobile.services.push.wakeful;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.ibm.mobile.services.push.metrics.Manager;

/**
 * MetricSchedulingService is the class that will be scheduled to run at some point in the future.
 */
public class MetricSchedulingService extends IntentService {

    public static final String TAG = "Metric Scheduling Service";

    public MetricSchedulingService() { super("MetricSchedulingService"); }

    /**
     * When the Alarm Service creates an intent, this method is called to handle it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Sending all the stats");
        String applicationId = intent.getExtras().getString("APPLICATION_ID");
        Log.d(TAG, "applcationId is :"+applicationId);
        // Send all collected metrics for this application.
        Manager.sendAllStats(this.getApplicationContext(), applicationId);
        // Release the wake lock held for this intent.
        AlarmReceiver.completeWakefulIntent(intent);
    }

}
