/*
 * Stand-in for MQ Everyplace's MQeException: a failure with a numeric code.
 */
package com.ibm.mqe;

public class MQeException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public MQeException(String text) {
		this(0, text);
	}

	public MQeException(int code, String text) {
		super(text);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
