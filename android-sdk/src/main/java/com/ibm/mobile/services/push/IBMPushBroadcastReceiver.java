/*
 * The push service's broadcast receiver, declared in the app's manifest. It receives the metrics alarm that either
 * generation's AlarmReceiver sets (action AlarmAction, with the application id). An app on the PelmeRix core has its
 * stored metrics sent by the MetricSchedulingService, which is started with a wake lock held until it is done; one
 * on the IBMBluemix core has them sent here.
 */
package com.ibm.mobile.services.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ibm.mobile.services.core.PelmeRix;
import com.ibm.mobile.services.push.internal.IBMPushUtils;
import com.ibm.mobile.services.push.internal.metrics.Manager;
import com.ibm.mobile.services.push.wakeful.AlarmReceiver;
import com.ibm.mobile.services.push.wakeful.MetricSchedulingService;

public class IBMPushBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		IBMPushUtils.entering("IBMPushBroadcastReceiver.onReceive");
		IBMPushUtils.dumpIntent(intent);
		if (AlarmReceiver.ALARM_ACTION.equals(intent.getAction())) {
			if (onPelmeRixCore()) {
				AlarmReceiver.startWakefulService(context, new Intent(context, MetricSchedulingService.class).putExtras(intent));
			} else {
				Manager.sendAllStats(context, intent.getStringExtra("APPLICATION_ID"));
			}
		}
		IBMPushUtils.exiting("IBMPushBroadcastReceiver.onReceive");
	}

	private static boolean onPelmeRixCore() {
		try {
			PelmeRix.getPluginManager();
			return true;
		} catch (RuntimeException notInitialized) {
			return false;
		}
	}
}
