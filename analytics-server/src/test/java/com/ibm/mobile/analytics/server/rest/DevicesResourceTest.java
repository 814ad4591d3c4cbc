/*
 * Checks the devices page and the single-device views of BankApp against the shared sample.
 * Session and adapter figures come from the devices' transactions, so the web request s3, which
 * has no deviceID, is not counted here.
 */
package com.ibm.mobile.analytics.server.rest;

import static org.junit.Assert.assertEquals;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import org.junit.Test;

/**
 * The devices page and a single device's page, from the sample's devices and their transactions.
 */
public class DevicesResourceTest extends ConsoleSample {

	private static final String DEVICES = "/devices/apps/ralsalor";
	private static final String DEVICE_A = "{'deviceID':'DEV-A'}";

	@Test
	public void devicesAnswerFromTheAppsDevicesAndTheirTransactions() throws Exception {
		// 3 sessions: s1, s2 and transaction 4's token; adapter calls are 1 and 2. For android
		// only DEV-A's s1 and token remain.
		assertView("{'numSessions':3,'adapterCalls':2,'totalDevices':2}", view(DEVICES + "/getStatistics", "{}"));
		assertView("{'numSessions':2,'adapterCalls':1,'totalDevices':1}", view(DEVICES + "/getStatistics", "{'deviceOS':'android'}"));
		assertView("[{'date':'" + D1 + "','count':1},{'date':'" + D0 + "','count':2}]", view(DEVICES + "/getSessionsHistogram", "{}"));
		assertView("[{'term':'iPhone12','count':1}]", view(DEVICES + "/getDeviceModelUsage", "{'deviceOS':'ios'}"));
		assertView("[{'term':{'deviceOS':'android','deviceOSversion':'13'},'count':1}]", view(DEVICES + "/getDeviceOSVersionUsage", "{'mfpAppVersion':'1.0'}"));
		assertView("[{'term':'android','count':1}]", view(DEVICES + "/getDeviceOSUsage", "{'deviceModel':'Pixel'}"));
		// device to app to server
		assertView("{'nodes':[{'name':'Device'},{'name':'BankApp'},{'name':'10.0.0.5'}],'links':[{'source':0,'target':1,'value':2},{'source':1,'target':2,'value':2}]}",
				view(DEVICES + "/getDeviceFlow", "{'deviceID':'dev-a'}"));

		// part of an id finds the device
		assertView("{'total':1,'hits':[{'deviceID':'DEV-B','deviceOS':'ios','deviceOSversion':'16','deviceModel':'iPhone12','firstAccessTimestamp':" + Y + "}]}",
				view(DEVICES + "/searchDevicesByID", "{'query':'v-b'}"));
		assertView("{'deviceID':'DEV-A','deviceOS':'android','deviceOSversion':'13','deviceModel':'Pixel','firstAccessTimestamp':" + Z + "}",
				view(DEVICES + "/getDeviceByDeviceID", DEVICE_A));
		// DEV-A: s1 plus its issued token, and one adapter call, getBalance.
		assertView("{'numSessions':2,'adapterCalls':1}", view(DEVICES + "/getSingleDeviceStatistics", DEVICE_A));
		assertView("[{'date':'" + D0 + "','count':2}]", view(DEVICES + "/getSingleDeviceSessionsHistogram", DEVICE_A));
		// Transactions 1 and 4 are DEV-A's two BankApp calls.
		assertView("[{'term':'BankApp','count':2}]", view(DEVICES + "/getSingleMfpAppUsage", DEVICE_A));
		assertView("[{'term':'Accounts','count':1}]", view(DEVICES + "/getSingleDeviceAdapterUsage", DEVICE_A));
		// Only transaction 2 is DEV-B's on version 1.1, served by 10.0.0.6.
		assertView("[{'term':'10.0.0.6','count':1}]", view(DEVICES + "/getSingleDeviceServerUsage", "{'deviceID':'DEV-B','mfpAppVersion':'1.1'}"));

		Reply logs = view(DEVICES + "/search/downloadLogs", DEVICE_A);
		// The file name uses the id lower-cased.
		assertEquals("attachment; filename=dev-a-logs.json", logs.headers.get("Content-Disposition").get(0));
		JSONArray deviceLogs = JSONArray.parse(logs.body);
		assertEquals(2, deviceLogs.size());
		// Newest first: the FATAL log at T, formatted as text, precedes the INFO log 30 s earlier.
		assertEquals("15-11-23 10:00:00:000", ((JSONObject) deviceLogs.get(0)).get("timestamp"));
	}
}
