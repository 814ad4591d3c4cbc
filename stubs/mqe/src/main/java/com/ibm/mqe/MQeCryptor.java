/*
 * Stand-in for MQ Everyplace's MQeCryptor: an attribute's encryption, named by its level ("XOR", "DES", "3DES", ...).
 */
package com.ibm.mqe;

public class MQeCryptor {

	protected String securityLevel;

	public String securityLevel() {
		return securityLevel;
	}
}
