/*
 * Describes one query condition as a key, a condition name and a value; condition returns a
 * DataServiceQueryConditionImpl, and equals is the only named type.
 */
package com.ibm.mobile.services.data;

import com.ibm.mobile.services.data.internal.DataServiceQueryConditionImpl;

public abstract class IBMQueryCondition
{
	public static final String QueryConditionType_Equals = "equals";
	
	public static IBMQueryCondition condition(String key, String condition, Object value)
	{
		return new DataServiceQueryConditionImpl(key, condition, value);
	}
	
	public abstract String getKey();
	public abstract String getCondition();
	public abstract Object getValue();
}
