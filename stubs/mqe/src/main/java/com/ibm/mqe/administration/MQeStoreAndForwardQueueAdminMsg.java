/*
 * Stand-in for MQ Everyplace's MQeStoreAndForwardQueueAdminMsg: the admin request that creates a store-and-forward
 * queue, which holds the messages for its target queue managers until their home-server queues pull them, or adds a
 * target to it.
 */
package com.ibm.mqe.administration;

import com.ibm.mqe.MQeAdminMsg;
import com.ibm.mqe.MQeFields;

public class MQeStoreAndForwardQueueAdminMsg extends MQeAdminMsg {

	public MQeStoreAndForwardQueueAdminMsg() throws Exception {
	}

	public void setName(String queueManagerName, String queueName) {
		setResource(queueManagerName, queueName);
	}

	public void create(MQeFields parameters) {
		setAction(CREATE, parameters);
	}

	public void addQueueManager(String queueManagerName) {
		MQeFields parameters = new MQeFields();
		parameters.putAscii("qmgr", queueManagerName);
		setAction(ADD_QMGR, parameters);
	}
}
