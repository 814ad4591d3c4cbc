package com.ibm.mobile.services.data.internal;

import com.ibm.mobile.services.data.IBMDataObject;

/**
 * 
 * Callback for asynchronous operations that retrieve a {@link IBMDataObject
 * IBMDataObject}.
 * 
 * @param <T>
 *            the type of {@link IBMDataObject IBMDataObject} the callback is
 *            waiting for.
 * 
 */
public interface ObjectCallback<T extends IBMDataObject> extends BaseCallback {

	/**
	 * Called when the asynchronous operation completes.
	 * 
	 * @param object
	 *            result of the asynchronous operation.
	 */
	public void onResult(T object);

}
