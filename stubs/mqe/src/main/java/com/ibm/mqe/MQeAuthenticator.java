/*
 * Stand-in for MQ Everyplace's MQeAuthenticator: who an attribute has authenticated.
 */
package com.ibm.mqe;

public class MQeAuthenticator {

	protected String authenticatedID;

	public String type() {
		return getClass().getName();
	}

	public String authenticatedID() {
		return authenticatedID;
	}
}
