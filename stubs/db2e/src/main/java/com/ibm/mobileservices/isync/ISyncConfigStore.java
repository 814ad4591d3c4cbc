/*
 * Stand-in for DB2 Everyplace iSync's ISyncConfigStore: the local DB2e database in a folder and the subscription
 * sets that its last sync brought (one per subscribed table).
 */
package com.ibm.mobileservices.isync;

public class ISyncConfigStore {

	final ISyncService service;
	final String folder;
	ISyncSubscriptionSet[] subscriptionSets = new ISyncSubscriptionSet[0];

	ISyncConfigStore(ISyncService service, String folder) {
		this.service = service;
		this.folder = folder;
	}

	public ISyncDriver getSyncDriver() {
		return new ISyncDriver(this);
	}

	public ISyncSubscriptionSet[] getSubscriptionSets() {
		return subscriptionSets;
	}
}
