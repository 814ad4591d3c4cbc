/*
 * Stand-in for MQ Everyplace's MQeThread: a named thread.
 */
package com.ibm.mqe;

public class MQeThread extends Thread {

	public MQeThread(String name) {
		super(name);
	}
}
