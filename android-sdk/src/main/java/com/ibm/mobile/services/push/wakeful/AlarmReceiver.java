/*
 * Schedules a repeating wakeup broadcast to the push broadcast receiver. setAlarm builds an
 * explicit intent that carries the application id and ALARM_ACTION, wraps it in a PendingIntent,
 * and registers it with AlarmManager.
 */
package com.ibm.mobile.services.push.wakeful;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import com.ibm.mobile.services.core.PelmeRix;
import com.ibm.mobile.services.push.IBMPushBroadcastReceiver;
import com.ibm.mobile.services.push.internal.IBMPushUtils;

import java.util.HashMap;
import java.util.Map;

public class AlarmReceiver {
    public static final String ALARM_ACTION = "AlarmAction";
    private static final String WAKE_LOCK_ID = "com.ibm.mobile.services.push.wakeful.WAKE_LOCK_ID";
    private static final long WAKE_LOCK_TIMEOUT = 60 * 1000;
    private static final Map<Integer, PowerManager.WakeLock> wakeLocks = new HashMap<Integer, PowerManager.WakeLock>();
    private static int nextWakeLockId = 1;
    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;

    public void setAlarm(Context context) {
	IBMPushUtils.entering("AlarmReceiver.setAlarm");
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent();
        i.setClass(context, IBMPushBroadcastReceiver.class);
        i.setPackage(context.getPackageName());
        i.putExtra("APPLICATION_ID", PelmeRix.getApplicationId());
        i.setAction(ALARM_ACTION);

        // The fixed request code 0 and FLAG_UPDATE_CURRENT make every call reuse the same
        // PendingIntent and refresh its extras, so calling again replaces the alarm instead of
        // adding a second one.
        alarmIntent = PendingIntent.getBroadcast(
                context,
                0,
                i,
                PendingIntent.FLAG_UPDATE_CURRENT);

        IBMPushUtils.dumpIntent(i);

        // Times use the elapsed-since-boot clock and wake the device, and an inexact repeat lets
        // the system batch deliveries around the half-hour interval.
        alarmMgr.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR,
                AlarmManager.INTERVAL_HALF_HOUR,
                alarmIntent);

	IBMPushUtils.exiting("AlarmReceiver.setAlarm");
    }

    /**
     * Starts the service that the intent names, holding a partial wake lock (for a minute at most) until the
     * service calls completeWakefulIntent with the intent.
     */
    public static void startWakefulService(Context context, Intent intent) {
        synchronized (wakeLocks) {
            int id = nextWakeLockId++;
            intent.putExtra(WAKE_LOCK_ID, id);
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "push:metrics");
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(WAKE_LOCK_TIMEOUT);
            wakeLocks.put(id, wakeLock);
            context.startService(intent);
        }
    }

    /**
     * Releases the wake lock held for an intent that startWakefulService started.
     */
    public static void completeWakefulIntent(Intent intent) {
        synchronized (wakeLocks) {
            PowerManager.WakeLock wakeLock = wakeLocks.remove(intent.getIntExtra(WAKE_LOCK_ID, 0));
            if (wakeLock != null) {
                wakeLock.release();
            }
        }
    }
}
