/*
 * Stand-in for MQ Everyplace's MQeCompressor: an attribute's compression.
 */
package com.ibm.mqe;

public class MQeCompressor {
}
