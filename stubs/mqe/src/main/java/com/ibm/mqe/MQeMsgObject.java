/*
 * Stand-in for MQ Everyplace's MQeMsgObject: a message is a set of fields. The queue manager that first puts it
 * stamps it with its unique id (origin queue manager and a unique time), which getMsgUIDFields returns to match it.
 */
package com.ibm.mqe;

public class MQeMsgObject extends MQeFields {

	static final String ORIGIN_QMGR = "MQeOrigQMgr";
	static final String TIME = "MQeTime";

	public MQeMsgObject() throws Exception {
	}

	/** The fields that identify this message on any queue. */
	public MQeFields getMsgUIDFields() throws MQeException {
		MQeFields uid = new MQeFields();
		if (contains(ORIGIN_QMGR)) {
			uid.putAscii(ORIGIN_QMGR, getAscii(ORIGIN_QMGR));
			uid.putLong(TIME, getLong(TIME));
		}
		return uid;
	}

	void stamp(String queueManagerName) {
		if (!contains(ORIGIN_QMGR)) {
			putAscii(ORIGIN_QMGR, queueManagerName);
			putLong(TIME, MQe.uniqueValue());
		}
	}
}
