/*
 * Stand-in for MQ Everyplace's MQeConnectionAdminMsg: the admin request that defines the connection to another
 * queue manager (named as that queue manager) through an adapter such as "Network://host:port".
 */
package com.ibm.mqe.administration;

import com.ibm.mqe.MQeAdminMsg;
import com.ibm.mqe.MQeFields;

public class MQeConnectionAdminMsg extends MQeAdminMsg {

	public MQeConnectionAdminMsg() throws Exception {
	}

	public void setName(String queueManagerName) {
		setResource(null, queueManagerName);
	}

	public void create(String adapter, String parameters, String options, String channelAlias, String description) {
		MQeFields fields = new MQeFields();
		fields.putAscii("adapter", adapter);
		setAction(CREATE, fields);
	}
}
