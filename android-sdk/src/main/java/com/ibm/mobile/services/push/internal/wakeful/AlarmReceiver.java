/*
 * Schedules a repeating wake-up broadcast to the push broadcast receiver, tagged with ALARM_ACTION
 * and the configured application id, at roughly half-hour intervals.
 */
package com.ibm.mobile.services.push.internal.wakeful;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.ibm.mobile.services.core.internal.IBMBluemixConfig;
import com.ibm.mobile.services.push.IBMPushBroadcastReceiver;
import com.ibm.mobile.services.push.internal.IBMPushUtils;

/**
 * USED FOR WAKEFUL POLLER
 *
 *
 */
public class AlarmReceiver {
	public static final String ALARM_ACTION = "AlarmAction";
	/**
	 * Both fields are null until setAlarm has run.
	 */
	private AlarmManager alarmMgr;
	private PendingIntent alarmIntent;

	/**
	 * Sets a repeating alarm that broadcasts to the push receiver every half
	 * hour
	 *
	 * @param context
	 *            application context
	 */
	public void setAlarm(Context context) {
		IBMPushUtils.entering("AlarmReceiver.setAlarm");
		alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent();
		i.setClass(context, IBMPushBroadcastReceiver.class);
		i.setPackage(context.getPackageName());
		i.putExtra("APPLICATION_ID", IBMBluemixConfig.getInstance().getApplicationId());
		i.setAction(ALARM_ACTION);
		// Request code 0 with FLAG_UPDATE_CURRENT makes repeat calls match the same pending intent
		// and refresh its extras. Scheduling it again then replaces the existing alarm instead of
		// adding a second one.
		alarmIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		IBMPushUtils.dumpIntent(i);
		// ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device.
		// Inexact repeating lets the system shift deliveries to batch them with other alarms.
		alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR, AlarmManager.INTERVAL_HALF_HOUR,
				alarmIntent);
		
		
		IBMPushUtils.exiting("AlarmReceiver.setAlarm");
	}
}
