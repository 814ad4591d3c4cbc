/*
 * Checks each adapters view of the app against the shared event sample of ConsoleSample, through
 * its view and assertView helpers. Each call sends a JSON query, either empty or with a single
 * filter. The answer is then compared with the expected figures for the sample's transactions that
 * name an adapter.
 */
package com.ibm.mobile.analytics.server.rest;

import org.junit.Test;

/**
 * The adapters page: only the transactions of the sample that name an adapter count.
 */
public class AdaptersResourceTest extends ConsoleSample {

	private static final String ADAPTERS = "/adapters/apps/ralsalor";

	@Test
	public void adaptersAnswerFromTheAdapterCallsOfTheApp() throws Exception {
		// These are averages over the adapter calls of the sample.
		assertView("{'averageBackendTime':200.0,'averageRoundtrip':250.0,'averageBytesReceived':1000.0}", view(ADAPTERS + "/getStatistics", "{}"));
		// There is one call per date, listed in the order given here.
		assertView("[{'date':'" + D1 + "','count':1},{'date':'" + D0 + "','count':1}]", view(ADAPTERS + "/getAdapterCallsHistogram", "{}"));
		assertView("[{'term':'BankApp','count':2}]", view(ADAPTERS + "/getMfpAppUsage", "{}"));
		assertView("[{'term':'transfer','count':1}]", view(ADAPTERS + "/getProcedureUsage", "{'serverIpAddress':'10.0.0.6'}"));
		assertView("[{'term':'10.0.0.5','count':1}]", view(ADAPTERS + "/getServerUsage", "{'procedureName':'getBalance'}"));
		assertView("[{'date':" + D1 + ",'average':300.0},{'date':" + D0 + ",'average':100.0}]", view(ADAPTERS + "/getResponseTimeHistogram", "{}"));
		// value is each procedure's average, while max is the highest average over all procedures,
		// 300.0 for both.
		assertView("[{'name':'getBalance','value':100.0,'max':300.0},{'name':'transfer','value':300.0,'max':300.0}]", view(ADAPTERS + "/procedureResponseTimes", "{}"));
		// With an android filter only getBalance remains, averaging 500 bytes sent.
		assertView("[{'name':'getBalance','value':500.0,'max':500.0}]", view(ADAPTERS + "/getProcedureBytesSent", "{'deviceOS':'android'}"));
		// server time over round trip, in percent
		assertView("{'serverTimePercentage':80.0}", view(ADAPTERS + "/getNetworkFlow", "{}"));
	}
}
