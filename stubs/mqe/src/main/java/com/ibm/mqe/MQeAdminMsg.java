/*
 * Stand-in for MQ Everyplace's MQeAdminMsg: a request, put on a queue manager's admin queue, to create, update or
 * start one of its resources. The queue manager carries it out and answers with a message of the same class that
 * holds the return code (0 for success) and a reason "Code=n;text".
 */
package com.ibm.mqe;

public class MQeAdminMsg extends MQeMsgObject {

	static final String TARGET_QMGR = "MQeAdmTargetQMgr";
	static final String ACTION = "MQeAdmAction";
	static final String RESOURCE_QMGR = "MQeAdmQMgr";
	static final String NAME = "MQeAdmName";
	static final String PARAMETERS = "MQeAdmParms";
	static final String RC = "MQeAdmRC";
	static final String REASON = "MQeAdmReason";
	static final String ERRORS = "MQeAdmErrors";

	protected static final String CREATE = "create", UPDATE = "update", START = "start", ADD_QMGR = "addQMgr";

	public MQeAdminMsg() throws Exception {
	}

	public void setTargetQMgr(String queueManagerName) {
		putAscii(TARGET_QMGR, queueManagerName);
	}

	public int getRC() throws MQeException {
		return contains(RC) ? getInt(RC) : 0;
	}

	public String getReason() throws MQeException {
		return contains(REASON) ? getAscii(REASON) : "";
	}

	/** The fields in error, by name, for a return code of 2. */
	public MQeFields getErrorFields() throws MQeException {
		return contains(ERRORS) ? getFields(ERRORS) : new MQeFields();
	}

	/** Names the resource: a queue manager's queue, or (queueManagerName null) a resource of the target. */
	protected void setResource(String queueManagerName, String name) {
		if (queueManagerName != null) {
			putAscii(RESOURCE_QMGR, queueManagerName);
		}
		putAscii(NAME, name);
	}

	protected void setAction(String action, MQeFields parameters) {
		putAscii(ACTION, action);
		putFields(PARAMETERS, parameters == null ? new MQeFields() : parameters);
	}
}
