/*
 * Builds a query for objects of one class, optionally scoped to an object id and relation, and
 * collects its conditions in a map keyed by condition key. Running the query hands the whole
 * object to the DataServiceInternal singleton for an asynchronous lookup, and that lookup's
 * results or error are passed on to the caller's IBMQueryResult.
 */
package com.ibm.mobile.services.data.internal;

import android.util.Log;

import com.ibm.mobile.services.data.IBMDataException;
import com.ibm.mobile.services.data.IBMDataObject;
import com.ibm.mobile.services.data.IBMQuery;
import com.ibm.mobile.services.data.IBMQueryCondition;
import com.ibm.mobile.services.data.IBMQueryResult;
import com.ibm.mobile.services.data.internal.utils.Messages;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DataServiceQueryImpl<T extends IBMDataObject> extends IBMQuery<T> {
  private final String mClassName;
  private final String mObjectId;
  private final String mRelation;
  /**
   * Holds one condition per key, and getKeyConditions returns this same map rather than a copy.
   */
  final private Map<String, IBMQueryCondition> mKeyConditions = new HashMap<String, IBMQueryCondition>();
  private static final String TAG = DataServiceQueryImpl.class.getSimpleName();

  public DataServiceQueryImpl (String className,String objId, String relation) {
    mClassName = className;
    mObjectId = objId;
    mRelation = relation;
  }
  
  @Override
  public String getClassName(){
    return mClassName;
  }
  @Override
  public String getObjectId(){
    return mObjectId;
  }
  @Override
  public String getRelation(){
    return mRelation;
  }
  @Override
  public Map<String, IBMQueryCondition> getKeyConditions (){
    return mKeyConditions;
  }

  @Override
  public void whereKeyEqualsTo (String key, Object value) {
    // The condition is stored under its own key, which addCondition checks for an earlier entry.
    IBMQueryCondition qc = IBMQueryCondition.condition(key, "equals", value);
    addCondition(qc.getKey(), qc);

  }

  @Override
  public void findObjectsInBackground (final IBMQueryResult<T> result) {
   
    // Do asynchronous retrieve
    DataServiceInternal.getSingleton().findObjectsInQuery(this, new Callback<T>() {

      // When the caller passed a null result, both outcomes are dropped without notice.
      public void onResult (List<T> objects) {
        if(result!=null){
          result.onResult(objects);
        }
      }

      public void onError (IBMDataException error) {
        if(result!=null){
          result.onError(error);
        }
      }

    }); // ... internal query
      
  }

  /**
   * A repeated key is not rejected: the exception is thrown and caught at once only so the warning
   * is logged with a stack trace. Then put replaces the earlier condition. For example,
   * whereKeyEqualsTo("age", 1) then whereKeyEqualsTo("age", 2) logs one warning and keeps age
   * equals 2.
   */
  private void addCondition (String key, IBMQueryCondition qc) {
    final String METHOD = TAG + ".addCondition";
    if (mKeyConditions.containsKey(key)) {
      // ...only one condition per key permitted
      try {
        // ...throw exception to log buggy caller
        throw new IBMDataException(String.format(Messages.errorOneCondition,key));
      } catch (IBMDataException error) {
        Log.w(METHOD, error.getMessage(), error);
      }
    }

    // ...save condition to update or insert
    mKeyConditions.put(key, qc);
  }

}
