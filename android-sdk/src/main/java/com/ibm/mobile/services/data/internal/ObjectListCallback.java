package com.ibm.mobile.services.data.internal;

import com.ibm.mobile.services.data.IBMDataObject;

import java.util.List;

/**
 * 
 * Callback for asynchronous operations that retrieve a list of
 * {@link IBMDataObject IBMDataObject}.
 * 
 * @param <T>
 *            the type of {@link IBMDataObject IBMDataObject} the callback is
 *            waiting for.
 * 
 */
public interface ObjectListCallback<T extends IBMDataObject> extends BaseCallback {

	/**
	 * Called when the asynchronous operation completes.
	 * 
	 * @param objects
	 *            result of the asynchronous operation.
	 */
	public void onResult(List<T> objects);

}
