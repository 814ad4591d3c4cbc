/*
 * Checks the network page against the BankApp transactions: overall averages, a per-day response
 * histogram and the request list grouped by adapter and by URL.
 */
package com.ibm.mobile.analytics.server.rest;

import static org.junit.Assert.assertEquals;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import org.junit.Test;

/**
 * The network page: averages over all the transactions of the sample, per adapter and per URL.
 */
public class NetworkResourceTest extends ConsoleSample {

	private static final String NETWORK = "/network/apps/ralsalor";

	@Test
	public void networkAnswersFromTheTransactionsOfTheApp() throws Exception {
		// Averages over the transactions that carry each field: (100+300+20)/3 = 140, (150+350)/2
		// = 250, (500+1500+800)/3 = 2800/3.
		assertView("{'averageBackendTime':140.0,'averageRoundtrip':250.0,'averageBytesReceived':" + 2800.0 / 3 + "}", view(NETWORK + "/getStatistics", "{}"));
		// Version 1.0 calls with a processing time: (100+20)/2 = 60.
		assertView("[{'date':" + D0 + ",'average':60.0}]", view(NETWORK + "/getResponseTimeHistogram", "{'mfpAppVersion':'1.0'}"));

		// the round trip runs from the request going out to the response coming in
		JSONArray requests = JSONArray.parse(view(NETWORK + "/getAllNetworkRequests", "{}").body);
		// Accounts: (100+300)/2 = 200, (500+1500)/2 = 1000, (150+350)/2 = 250.
		assertEquals(JSONObject.parse("{\"name\":\"Accounts\",\"numRequests\":2,\"responseTime\":200.0,\"bytesReceived\":1000.0,\"roundtripTime\":250.0,"
				+ "\"procedures\":[{\"name\":\"getBalance\",\"numRequests\":1,\"responseTime\":100.0},{\"name\":\"transfer\",\"numRequests\":1,\"responseTime\":300.0}]}"),
				requests.get(0));
		assertEquals(JSONObject.parse("{\"name\":\"/token\",\"numRequests\":4,\"responseTime\":0.0,\"bytesReceived\":0.0,\"roundtripTime\":0.0}"), requests.get(1));
		assertEquals(JSONObject.parse("{\"name\":\"/adapters/Accounts/transfer\",\"numRequests\":1,\"responseTime\":300.0,\"bytesReceived\":1500.0,\"roundtripTime\":350.0}"),
				requests.get(3));
		// The Accounts entry plus four URLs: /token, /index.html and the two adapter URLs.
		assertEquals(5, requests.size());
	}
}
