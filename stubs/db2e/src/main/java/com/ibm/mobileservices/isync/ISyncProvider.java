/*
 * Stand-in for DB2 Everyplace iSync's provider "isync:db2e:": creates the service of a sync server.
 */
package com.ibm.mobileservices.isync;

import java.util.Properties;

public class ISyncProvider {

	static final String NAME = "isync:db2e:";

	ISyncProvider() {
	}

	/**
	 * server is "host:port"; the properties give isync.user and isync.password, and isync.timeout in seconds (0 for
	 * none).
	 */
	public ISyncService createSyncService(String server, Properties props) {
		return new ISyncService(server, props);
	}
}
