/*
 * Stand-in for DB2 Everyplace iSync's ISyncSubscriptionSet: its name and the status of its last sync.
 */
package com.ibm.mobileservices.isync;

public class ISyncSubscriptionSet {

	public static final int STATUS_CANCELED = -2;
	public static final int STATUS_FAILED = -1;
	public static final int STATUS_COMPLETED = 0;
	public static final int STATUS_READY = 1;

	private final String name;
	int status = STATUS_READY;

	ISyncSubscriptionSet(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int getStatus() {
		return status;
	}
}
