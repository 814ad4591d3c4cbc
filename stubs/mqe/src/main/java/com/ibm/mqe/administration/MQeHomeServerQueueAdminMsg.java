/*
 * Stand-in for MQ Everyplace's MQeHomeServerQueueAdminMsg: the admin request that defines a home-server queue: the
 * store-and-forward queue of that name on that (home server) queue manager, from which transmission pulls the
 * messages held for this queue manager when transmission is triggered (parameters: "qd" description, "qti" poll
 * interval, which this stand-in does not poll by: the sample gives 0, none).
 */
package com.ibm.mqe.administration;

import com.ibm.mqe.MQeAdminMsg;
import com.ibm.mqe.MQeFields;

public class MQeHomeServerQueueAdminMsg extends MQeAdminMsg {

	public MQeHomeServerQueueAdminMsg() throws Exception {
	}

	public void setName(String queueManagerName, String queueName) {
		setResource(queueManagerName, queueName);
	}

	public void create(MQeFields parameters) {
		setAction(CREATE, parameters);
	}
}
