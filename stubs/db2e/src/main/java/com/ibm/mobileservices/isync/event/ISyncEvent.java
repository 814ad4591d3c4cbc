/*
 * Stand-in for DB2 Everyplace iSync's ISyncEvent: an event of a sync, with its type and code.
 */
package com.ibm.mobileservices.isync.event;

public class ISyncEvent {

	public static final int TYPE_ERROR = 5;

	private final int type;
	private final int code;

	public ISyncEvent(int type, int code) {
		this.type = type;
		this.code = code;
	}

	public int getEventType() {
		return type;
	}

	public int getEventCode() {
		return code;
	}
}
