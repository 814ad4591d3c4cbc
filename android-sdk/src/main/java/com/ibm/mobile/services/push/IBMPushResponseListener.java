/*
 * Hears of the result of a request to the push service.
 */
package com.ibm.mobile.services.push;

public interface IBMPushResponseListener<T> {

	void onSuccess(T response);

	void onFailure(IBMPushException exception);
}
