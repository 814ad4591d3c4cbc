/*
 * Stand-in for MQ Everyplace's MQeRemoteQueueAdminMsg: the admin request that defines another queue manager's queue
 * (parameters: "qd" description, "qm" 1 for asynchronous, where messages wait until sent, or 2 for synchronous).
 */
package com.ibm.mqe.administration;

import com.ibm.mqe.MQeAdminMsg;
import com.ibm.mqe.MQeFields;

public class MQeRemoteQueueAdminMsg extends MQeAdminMsg {

	public MQeRemoteQueueAdminMsg() throws Exception {
	}

	public void setName(String queueManagerName, String queueName) {
		setResource(queueManagerName, queueName);
	}

	public void create(MQeFields parameters) {
		setAction(CREATE, parameters);
	}
}
