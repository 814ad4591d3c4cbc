/*
 * Immutable holder of one query condition: a key, an operator name such as "equals", and a value.
 * Each field is set once in the constructor and returned unchanged by its getter.
 */
package com.ibm.mobile.services.data.internal;

import com.ibm.mobile.services.data.IBMQueryCondition;

public final class DataServiceQueryConditionImpl extends IBMQueryCondition {
  private final String mKey;
  private final String mCondition;
  private final Object mValue;
  
  public DataServiceQueryConditionImpl (String key,String condition, Object value) {
    mKey=key;
    mCondition=condition;
    mValue=value;
  }

  @Override
  public String getKey () {
    return mKey;
  }

  @Override
  public String getCondition () {
    return mCondition;
  }

  @Override
  public Object getValue () {
    return mValue;
  }

}
