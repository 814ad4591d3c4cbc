/*
 * Checks the dashboard views of BankApp against the shared sample: crash tables, summaries,
 * details, logs and downloads, session counts, usage, new devices and crash trends, then the crash
 * views of OtherApp, which has no sessions.
 */
package com.ibm.mobile.analytics.server.rest;

import static org.junit.Assert.assertEquals;

import com.ibm.json.java.JSONArray;

import org.junit.Test;

/**
 * The dashboard's crashes, sessions, usage and new devices, from the sample of the app in the path.
 */
public class DashboardResourceTest extends ConsoleSample {

	private static final String DASHBOARD = "/dashboard/apps/ralsalor";
	private static final String CRASH = "'NullPointerException in MainActivity'";

	@Test
	public void dashboardAnswersFromTheAppsSessionsCrashesAndTransactions() throws Exception {
		// Three sessions, one closed by CRASH: 1 / 3 × 100 = 33.33, a percentage.
		assertView("[{'mfpAppName':'BankApp','crashCount':1,'total':3,'crashRate':33.33333333333333}]", view(DASHBOARD + "/getCrashesTable", "{}"));
		// The two FATAL logs differ in deviceOS, giving 2 entries; ascending puts android before
		// ios, so page 1 of size 1 returning ios shows pages counting from zero.
		assertView("{'totalCrashSummaryEntries':2,'crashSummaryEntries':[{'message':" + CRASH + ",'mfpAppName':'BankApp','deviceOS':'ios','latestOccurrence':" + Y
				+ ",'crashInstances':1,'devicesAffected':1}]}", view(DASHBOARD + "/getCrashSummary", "{'sortKey':'deviceOS','sortAscending':true,'pageSize':1,'page':1}"));
		assertView("{'totalCrashDetailsEntries':1,'crashDetailsEntries':[{'timestamp':'" + T + "','mfpAppVersion':'1.0','deviceModel':'Pixel','deviceID':'DEV-A'}]}",
				view(DASHBOARD + "/getCrashDetails", "{'message':" + CRASH + ",'mfpAppName':'BankApp','deviceOS':'android'}"));
		assertEquals(400, view(DASHBOARD + "/getCrashDetails", "{'message':" + CRASH + ",'mfpAppName':'BankApp'}").status);
		// The lower-case dev-a still finds DEV-A's log.
		assertView("{'timestamp':'" + T + "','mfpAppName':'BankApp','mfpAppVersion':'1.0','deviceOS':'android','deviceModel':'Pixel','deviceID':'DEV-A','pkg':'bank.ui',"
				+ "'level':'FATAL','message':" + CRASH + ",'stacktrace':['at bank.ui.Main.onCreate','at android.app.Activity']}",
				view(DASHBOARD + "/getCrashLog", "{'message':" + CRASH + ",'deviceID':'dev-a','timestamp':" + T + "}"));
		// the device's logs from a minute before the crash
		Reply download = view(DASHBOARD + "/downloadCrashLogs", "{'deviceID':'DEV-A','timestamp':" + T + "}");
		assertEquals("attachment; filename=crashLogs.json", download.headers.get("Content-Disposition").get(0));
		// DEV-A's FATAL log at T and INFO log at T-30000 both fall inside that minute.
		assertEquals(2, JSONArray.parse(download.body).size());

		// sessions: distinct session ids plus issued tokens, with a device id or from the web
		assertView("{'totalSessions':4,'deviceSessions':3,'webSessions':1}", view(DASHBOARD + "/getStatistics", "{}"));
		// All: s1, s2 and transaction 4's token are device sessions, s3 is web, 4 in all. With ios
		// only s2 remains; 5 to 7 are ios but issue no token.
		assertView("{'totalSessions':1,'deviceSessions':1,'webSessions':0}", view(DASHBOARD + "/getStatistics", "{'deviceOS':'ios'}"));
		// D2 is empty; s2 falls on D1; s1, the token and s3 on D0.
		assertView("[{'date':'" + D2 + "','Device Sessions':0,'Web Sessions':0},{'date':'" + D1 + "','Device Sessions':1,'Web Sessions':0},{'date':'" + D0
				+ "','Device Sessions':2,'Web Sessions':1}]", view(DASHBOARD + "/getSessionsHistogram", "{'startDate':'" + D2 + "','endDate':'" + T + "'}"));
		// Version 1.0 transactions per OS, highest first: 5, 6, 7 ios; 1, 4 android; 3 web.
		assertView("[{'term':'ios','count':3},{'term':'android','count':2},{'term':'web','count':1}]", view(DASHBOARD + "/getDeviceOSUsage", "{'mfpAppVersion':'1.0'}"));
		assertView("[{'term':'Accounts','count':2}]", view(DASHBOARD + "/getAdapterUsage", "{}"));
		// Bucketed by firstAccessTimestamp: Z on D2, Y on D1; dates are numbers here, strings
		// above.
		assertView("[{'date':" + D2 + ",'count':1},{'date':" + D1 + ",'count':1},{'date':" + D0 + ",'count':0}]",
				view(DASHBOARD + "/getNewDevicesHistogram", "{'startDate':'" + D2 + "','endDate':'" + T + "'}"));
		// A per-day fraction: D1 has one session and no crash, D0 two sessions and one crash, 1 /
		// 2 = 0.5.
		assertView("[{'date':" + D1 + ",'rate':0.0},{'date':" + D0 + ",'rate':0.5}]", view(DASHBOARD + "/getCrashTrends?type=rate", "{}"));
		assertView("[{'date':" + D1 + ",'count':0},{'date':" + D0 + ",'count':1}]", view(DASHBOARD + "/getCrashTrends?type=count", "{}"));
	}

	@Test
	public void withoutSessionsCrashesAreTheFatalLogsOfTheAppInThePath() throws Exception {
		// Without sessions, OtherApp's one FATAL log gives the count, with no total or crashRate;
		// the rate trend is empty and an unknown type answers 400.
		assertView("[{'mfpAppName':'OtherApp','crashCount':1}]", view("/dashboard/apps/" + OTHER + "/getCrashesTable", "{}"));
		assertView("[{'date':" + D0 + ",'count':1}]", view("/dashboard/apps/" + OTHER + "/getCrashTrends?type=count", "{}"));
		assertView("[]", view("/dashboard/apps/" + OTHER + "/getCrashTrends?type=rate", "{}"));
		assertEquals(400, view("/dashboard/apps/" + OTHER + "/getCrashTrends?type=total", "{}").status);
	}
}
