/*
 * Stand-in for MQ Everyplace's MQeCommunicationsListenerAdminMsg: the admin request that creates or starts a
 * listener, which takes other queue managers' connections on a port of the loopback interface.
 */
package com.ibm.mqe.administration;

import com.ibm.mqe.MQeAdminMsg;
import com.ibm.mqe.MQeFields;

public class MQeCommunicationsListenerAdminMsg extends MQeAdminMsg {

	public MQeCommunicationsListenerAdminMsg() throws Exception {
	}

	public void setName(String listenerName) {
		setResource(null, listenerName);
	}

	public void create(String adapterAlias, int port) {
		MQeFields fields = new MQeFields();
		fields.putAscii("adapter", adapterAlias);
		fields.putInt("port", port);
		setAction(CREATE, fields);
	}

	public void start() {
		setAction(START, null);
	}
}
