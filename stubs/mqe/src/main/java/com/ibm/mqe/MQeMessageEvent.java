/*
 * Stand-in for MQ Everyplace's MQeMessageEvent: tells a message listener which message arrived where.
 */
package com.ibm.mqe;

public class MQeMessageEvent {

	private final String queueManagerName;
	private final String queueName;
	private final MQeFields msgFields;

	MQeMessageEvent(String queueManagerName, String queueName, MQeFields msgFields) {
		this.queueManagerName = queueManagerName;
		this.queueName = queueName;
		this.msgFields = msgFields;
	}

	public String getQueueManagerName() {
		return queueManagerName;
	}

	public String getQueueName() {
		return queueName;
	}

	/** The unique id fields of the message that arrived. */
	public MQeFields getMsgFields() {
		return msgFields;
	}
}
