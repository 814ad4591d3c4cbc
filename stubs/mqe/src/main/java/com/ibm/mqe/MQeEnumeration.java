/*
 * Stand-in for MQ Everyplace's MQeEnumeration: the result of a browse.
 */
package com.ibm.mqe;

public interface MQeEnumeration {

	boolean hasMoreElements();

	Object nextElement();
}
