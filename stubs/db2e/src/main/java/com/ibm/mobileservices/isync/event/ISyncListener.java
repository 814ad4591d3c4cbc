/*
 * Stand-in for DB2 Everyplace iSync's ISyncListener: answers the events of a sync.
 */
package com.ibm.mobileservices.isync.event;

public interface ISyncListener {

	int eventIssued(ISyncEvent evt);
}
