/*
 * Stand-in for MQ Everyplace's MQeRule: a rule object that belongs to an owner (a queue manager, an attribute).
 */
package com.ibm.mqe;

public class MQeRule {

	protected Object owner;

	/** A new rule of this class for owner. */
	public MQeRule newRule(Object owner, MQeRule rule) throws Exception {
		MQeRule newRule = getClass().getDeclaredConstructor().newInstance();
		newRule.activate(owner);
		return newRule;
	}

	public void activate(Object owner) {
		this.owner = owner;
	}
}
