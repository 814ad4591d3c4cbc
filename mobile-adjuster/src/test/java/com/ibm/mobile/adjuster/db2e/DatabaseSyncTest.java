/*
 * Checks that a sync copies the server database into the adjuster's local database and picks up
 * later changes made on the server. It also checks how refused credentials and an unreachable sync
 * server are reported. Setup runs once: a fresh server database with its sync server, then an
 * adjuster workspace pointed at that server's port.
 */
package com.ibm.mobile.adjuster.db2e;

import static org.junit.Assert.assertEquals;

import com.ibm.mobile.adjuster.beans.ClaimInfo;
import com.ibm.mobile.adjuster.service.AdjusterService;
import com.ibm.mobile.adjuster.service.AdjusterWorkspace;
import com.ibm.mobile.adjuster.service.MobileConstants;
import com.ibm.mobile.server.main.ClaimsServerProcess;
import com.sun.net.httpserver.HttpServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The adjuster refreshes its local database from the sync server over the server database.
 */
public class DatabaseSyncTest {

	static HttpServer syncServer;
	static AdjusterService service;

	@BeforeClass
	public static void startSyncServerAndAdjuster() throws Exception {
		syncServer = ServerDatabase.startSyncServer();
		// This must run before AdjusterService is first used, because MobileConstants reads
		// saved.properties only when its class loads.
		AdjusterWorkspace.start("adjuster-sync", "DB2E_SERVERPORT", String.valueOf(syncServer.getAddress().getPort()));
		service = AdjusterService.getInstance();
	}

	@AfterClass
	public static void stopSyncServer() {
		syncServer.stop(0);
	}

	@Test
	public void syncCopiesServerTablesIntoLocalDatabase() throws Exception {
		// The counts after the sync (one claim, two customers, four parts) come from the sample
		// rows that ServerDatabase loads.
		assertEquals(0, service.countClaims());
		assertEquals("Data refreshed successfully", service.performSync("jkadjust", "secret"));
		assertEquals(1, service.countClaims());
		assertEquals(2, service.countCustomers());
		assertEquals(4, service.countParts());
		assertEquals(100, service.getClaim("4309810_jki").getValue());

		// The claim is changed straight in the server database. After a second sync the status is
		// REJECTED and the claim count stays at one, so the sync replaced the local row rather
		// than adding one.
		try (Connection con = DriverManager.getConnection(ServerDatabase.URL);
				PreparedStatement st = con.prepareStatement("UPDATE CLAIMS SET STATUS=? WHERE CLAIMID=?")) {
			st.setString(1, ClaimInfo.REJECTED);
			st.setString(2, "4309810_jki");
			st.executeUpdate();
		}
		assertEquals("Data refreshed successfully", service.performSync("jkadjust", "secret"));
		assertEquals(ClaimInfo.REJECTED, service.getClaim("4309810_jki").getStatus());
		assertEquals(1, service.countClaims());
	}

	@Test
	public void badCredentialsAreRefused() {
		assertEquals("Data refresh failed: ISync.EXC_AUTH_FAILED: DB2e authentication failed", service.performSync("jkadjust", "guess"));
	}

	@Test
	public void unreachableSyncServerIsReported() throws Exception {
		String port = MobileConstants.get(MobileConstants.DB2E_SERVERPORT);
		// Nothing listens on a port that was just found free, so the connection fails. The finally
		// block restores the port, because MobileConstants is static and shared with the other
		// tests.
		MobileConstants.set(MobileConstants.DB2E_SERVERPORT, String.valueOf(ClaimsServerProcess.freePort()));
		try {
			assertEquals("Data refresh failed: ISync.EXC_SERVER_NOT_AVAIL: DB2e Sync Server not available",
					service.performSync("jkadjust", "secret"));
		} finally {
			MobileConstants.set(MobileConstants.DB2E_SERVERPORT, port);
		}
	}
}
