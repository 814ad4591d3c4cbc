/*
 * Stand-in for DB2 Everyplace iSync's ISyncManager: hands out the provider that syncs DB2e databases.
 */
package com.ibm.mobileservices.isync;

public class ISyncManager {

	public static ISyncProvider getISyncProvider(String name) throws ISyncException {
		if (!ISyncProvider.NAME.equals(name)) {
			throw new ISyncException(ISyncException.EXC_NOT_SUPPORTED, "No iSync provider " + name);
		}
		return new ISyncProvider();
	}
}
