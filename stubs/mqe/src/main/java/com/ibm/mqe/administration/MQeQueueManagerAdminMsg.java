/*
 * Stand-in for MQ Everyplace's MQeQueueManagerAdminMsg: the admin request that updates a queue manager (parameters:
 * "rules", the class of its MQeQueueManagerRule).
 */
package com.ibm.mqe.administration;

import com.ibm.mqe.MQeAdminMsg;
import com.ibm.mqe.MQeFields;

public class MQeQueueManagerAdminMsg extends MQeAdminMsg {

	public MQeQueueManagerAdminMsg() throws Exception {
	}

	public void setName(String queueManagerName) {
		setResource(null, queueManagerName);
	}

	public void update(MQeFields parameters) {
		setAction(UPDATE, parameters);
	}
}
