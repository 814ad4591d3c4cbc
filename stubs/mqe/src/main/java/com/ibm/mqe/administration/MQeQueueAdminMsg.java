/*
 * Stand-in for MQ Everyplace's MQeQueueAdminMsg: the admin request that creates a local queue (parameters: "qd"
 * description).
 */
package com.ibm.mqe.administration;

import com.ibm.mqe.MQeAdminMsg;
import com.ibm.mqe.MQeFields;

public class MQeQueueAdminMsg extends MQeAdminMsg {

	public MQeQueueAdminMsg() throws Exception {
	}

	public void setName(String queueName) {
		setResource(null, queueName);
	}

	public void create(MQeFields parameters) {
		setAction(CREATE, parameters);
	}
}
