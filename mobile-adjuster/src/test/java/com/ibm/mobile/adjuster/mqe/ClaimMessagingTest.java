package com.ibm.mobile.adjuster.mqe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.mobile.adjuster.beans.ClaimInfo;
import com.ibm.mobile.adjuster.beans.MessageInfo;
import com.ibm.mobile.adjuster.db2e.ServerDatabase;
import com.ibm.mobile.adjuster.service.AdjusterService;
import com.ibm.mobile.adjuster.service.AdjusterWorkspace;
import com.ibm.mobile.server.main.ClaimsServerProcess;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The adjuster (this process, in its platform) refreshes its database from the sync server and submits claims
 * through AdjusterService, whose MQe transport sends them to the claims server (its own process); the replies come
 * back through the server's store-and-forward queue when the adjuster checks its message queue, and
 * ClaimTransportListener writes them into the adjuster's database.
 */
public class ClaimMessagingTest {

	static ClaimsServerProcess server;
	static HttpServer syncServer;
	static AdjusterService service;

	@BeforeClass
	public static void startServersAndAdjuster() throws Exception {
		server = new ClaimsServerProcess(new File("target/claims-server"), ClaimsServerProcess.freePort());
		server.start();
		syncServer = ServerDatabase.startSyncServer();
		AdjusterWorkspace.start("adjuster-workspace", "MQE_SERVERPORT", String.valueOf(server.port),
				"DB2E_SERVERPORT", String.valueOf(syncServer.getAddress().getPort()));
		service = AdjusterService.getInstance();
		assertEquals("Data refreshed successfully", service.performSync("jkadjust", "secret"));
	}

	@AfterClass
	public static void stopServers() throws Exception {
		server.stop();
		syncServer.stop(0);
	}

	/** Submits a new claim of the value, as the adjuster does. */
	static void submit(String claimID, int value) {
		service.submitClaim(new ClaimInfo(claimID, "jkadjust", "JW29UE01", new Date(), "JK Auto Luxury Sedan 2.5", value + 250,
				"", "", ClaimInfo.NOTSUBMITTED, false, "notes", value));
	}

	/** Checks the message queue, as the adjuster does, until the claim's reply has arrived. */
	static MessageInfo checkMessageQueueFor(String claimID) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (service.getMessage(claimID) == null) {
			assertTrue("no reply for " + claimID + ":\n" + server.output(), System.currentTimeMillis() < end);
			service.checkMessageQueue();
			Thread.sleep(200);
		}
		return service.getMessage(claimID);
	}

	@Test
	public void claimUnder500IsApprovedAndFrom500Rejected() throws Exception {
		submit("C499", 499);
		submit("C500", 500);
		assertEquals(ClaimInfo.SUBMITTED, service.getClaim("C499").getStatus());
		MessageInfo approved = checkMessageQueueFor("C499");
		MessageInfo rejected = checkMessageQueueFor("C500");

		assertEquals("Completed", service.getClaim("C499").getStatus());
		assertEquals("Completed", approved.getStatus());
		assertTrue(approved.getMessage(), approved.getMessage().startsWith("Claim C499 was approved. \nPayment of $499"));
		assertEquals("Rejected", service.getClaim("C500").getStatus());
		assertTrue(rejected.getMessage(), rejected.getMessage().startsWith("Claim C500 was rejected. \nPayment of $500"));

		int messages = service.countMessages();
		assertEquals(messages, service.getMessages().size());
		assertTrue(service.deleteMessage("C499"));
		assertNull(service.getMessage("C499"));
		assertEquals(messages - 1, service.countMessages());
	}

	@Test
	public void replyWaitsInStoreAndForwardQueueUntilAdjusterChecksMessageQueue() throws Exception {
		submit("C100", 100);
		server.waitFor("Process Claim: claimid[C100]", 30000);
		Thread.sleep(1000);
		assertEquals(ClaimInfo.SUBMITTED, service.getClaim("C100").getStatus());

		checkMessageQueueFor("C100");
		assertEquals("Completed", service.getClaim("C100").getStatus());
	}

	@Test
	public void claimSubmittedWhileServerIsDownIsSentByTheNextTransmission() throws Exception {
		server.stop();
		submit("C700", 700);
		Thread.sleep(1000);
		server.start();
		Thread.sleep(1000);
		assertFalse(server.output().contains("claimid[C700]"));

		checkMessageQueueFor("C700");
		assertEquals("Rejected", service.getClaim("C700").getStatus());
	}
}
