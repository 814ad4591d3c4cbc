/*
 * Stand-in for DB2 Everyplace iSync's ISyncService: one sync server and user.
 */
package com.ibm.mobileservices.isync;

import java.util.Properties;

public class ISyncService {

	final String server;
	final Properties props;

	ISyncService(String server, Properties props) {
		this.server = server;
		this.props = props;
	}

	/**
	 * The configuration of the local DB2e database in the folder.
	 */
	public ISyncConfigStore getConfigStore(String folder) {
		return new ISyncConfigStore(this, folder);
	}
}
