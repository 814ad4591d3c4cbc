package com.ibm.mobile.services.data.internal;

/**
 * 
 * Callback for asynchronous operations that retrieve an Integer.
 *
 */
public interface IntegerCallback extends BaseCallback {
	
	/**
	 * Called when the asynchronous operation completes.
	 * @param count result of the asynchronous operation.
	 */
	public void onResult(Integer count);

}
