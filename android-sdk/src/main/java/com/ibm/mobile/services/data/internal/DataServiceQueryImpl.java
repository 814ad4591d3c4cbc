package com.ibm.mobile.services.data.internal;

import bolts.Task;

import com.ibm.mobile.services.core.internal.IBMLogger;
import com.ibm.mobile.services.data.IBMDataException;
import com.ibm.mobile.services.data.IBMDataObject;
import com.ibm.mobile.services.data.IBMQuery;
import com.ibm.mobile.services.data.IBMQueryCondition;
import com.ibm.mobile.services.data.internal.utils.Messages;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Proxy to a {@link IBMQuery IBMQuery} to find objects on Data Service.
 * 
 */
public final class DataServiceQueryImpl<T extends IBMDataObject> extends IBMQuery<T> {

	private final String mClassName;
	private final String mObjectId;
	private final String mRelation;
	private final Map<String, IBMQueryCondition> mKeyConditions = new HashMap<String, IBMQueryCondition>();
	private static final String TAG = DataServiceQueryImpl.class.getSimpleName();

	public DataServiceQueryImpl(String className, String objId, String relation) {
		this.mClassName = className;
		mObjectId = objId;
		mRelation = relation;
	}

	public String getClassName() {
		return mClassName;
	}
	
	public String getObjectId() {
		return mObjectId;
	}
	
	public String getRelation() {
		return mRelation;
	}
	
	/**
	 * @return contains conditions on the keys of the objects to find.
	 */
	public Map<String, IBMQueryCondition> getKeyConditions() {
		return mKeyConditions;
	}

	@Override
	public void whereKeyEqualsTo(String key, Object value) {
		IBMQueryCondition qc = IBMQueryCondition.condition(key, "equals", value);
		addCondition(qc.getKey(), qc);
	}

	/**
	 * Asynchronously finds all the objects matching the conditions set to this
	 * Query instance.
	 * 
	 * @return a task that will be resolved when the request is finished. The
	 *         task yields the list of {@link IBMDataObject IBMDataObject}
	 *         retrieved.
	 * 
	 */
	@Override
	public Task<List<T>> find() {
		final Task<List<T>>.TaskCompletionSource tcs = Task.create();

		try {
			DataServiceInternal.getSingleton().findObjectsInQuery(this, new ObjectListCallback<T>() {

				@Override
				public void onResult(List<T> objects) {
					tcs.setResult(objects);
				}

				@Override
				public void onError(IBMDataException error) {
					tcs.setError(error);
				}
			});
		} catch (Exception error) {
			tcs.setError(error);
		}

		return tcs.getTask();
	}

	/**
	 * Asynchronously counts all the objects matching the conditions set to this
	 * Query instance.
	 * 
	 * @return a task that will be resolved when the request is finished. The
	 *         task returns an Integer represent the number of data objects.
	 * 
	 */
	@Override
	public Task<Integer> count() {
		final Task<Integer>.TaskCompletionSource tcs = Task.create();
		try {
			DataServiceInternal.getSingleton().countObjectsInQuery(this, new IntegerCallback() {

				@Override
				public void onResult(Integer iCount) {
					tcs.setResult(iCount);
				}

				@Override
				public void onError(IBMDataException error) {
					tcs.setError(error);
				}
			});
		} catch (Exception error) {
			tcs.setError(error);
		}

		return tcs.getTask();
	}

	private void addCondition(String key, IBMQueryCondition qc) {
		final String TAG = DataServiceQueryImpl.TAG + ".addCondition";
		if (this.mKeyConditions.containsKey(key)) {
			try {
				throw new IBMDataException(String.format(Messages.errorOneCondition, key));
			} catch (IBMDataException error) {
				IBMLogger.w(TAG, error.getMessage(), error);
			}
		}
		this.mKeyConditions.put(key, qc);
	}

}
