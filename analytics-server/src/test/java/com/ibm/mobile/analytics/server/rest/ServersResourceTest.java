/*
 * Checks the servers page against the shared sample: sessions and adapter calls per server, the
 * traffic flow, adapter usage, the log histogram and one day's log download.
 */
package com.ibm.mobile.analytics.server.rest;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;

import org.junit.Test;

/**
 * The servers page: sessions and adapter calls per server, and the server logs.
 */
public class ServersResourceTest extends ConsoleSample {

	private static final String SERVERS = "/servers/apps/ralsalor";

	@Test
	public void serversAnswerFromTheTransactionsAndLogsOfEachServer() throws Exception {
		assertView("{'appOpens':4,'adapterCalls':2,'utilization':1.0}", view(SERVERS + "/getStatistics", "{}"));
		// one server's share of all the sessions
		assertView("{'appOpens':1,'adapterCalls':1,'utilization':0.25}", view(SERVERS + "/getStatistics", "{'serverIpAddress':'10.0.0.6'}"));
		// D0 has s1, s3 and the token, with one adapter call.
		assertView("[{'date':'" + D1 + "','Sessions':1,'Adapter Calls':1},{'date':'" + D0 + "','Sessions':3,'Adapter Calls':1}]", view(SERVERS + "/getSessionsHistogram", "{}"));
		assertView("{'nodes':[{'name':'Traffic'},{'name':'10.0.0.5'},{'name':'10.0.0.6'}],'links':[{'source':0,'target':1,'value':6},{'source':0,'target':2,'value':1}]}",
				view(SERVERS + "/getServerUsageFlow", "{}"));
		assertView("[{'term':'Accounts','count':1}]", view(SERVERS + "/getAdapterUsage", "{'serverIpAddress':'10.0.0.5'}"));
		assertView("[{'date':'" + D1 + "','data':{'INFO':1}},{'date':'" + D0 + "','data':{'ERROR':1}}]",
				view(SERVERS + "/getServerLogsHistogram", "{'startDate':'" + D1 + "','endDate':'" + T + "'}"));

		Reply logs = view(SERVERS + "/downloadLogs", "{'serverIpAddress':'10.0.0.5','day':" + D0 + "}");
		// SimpleDateFormat formats D0 in the test JVM's default time zone.
		assertEquals("attachment; filename=" + new SimpleDateFormat("MM-dd-yy").format(D0) + "-serverLog.json", logs.headers.get("Content-Disposition").get(0));
		assertView("[{'timestamp':'15-11-23 10:00:00:000','level':'ERROR','message':'Disk full on volume data','serverIpAddress':'10.0.0.5','appID':'ralsalor'}]", logs);
	}
}
