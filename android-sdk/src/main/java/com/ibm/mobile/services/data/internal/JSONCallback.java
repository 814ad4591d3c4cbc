/*
 * Receives either a JSON result or an IBMDataException, each alongside the DataServiceMessage that
 * the outcome concerns.
 */
package com.ibm.mobile.services.data.internal;

import com.ibm.mobile.services.data.IBMDataException;
import com.ibm.mobile.services.data.IBMDataObject;

import org.json.JSONObject;

public interface JSONCallback {
	public <U extends IBMDataObject> void onResult(DataServiceMessage message, JSONObject result);
	public void onError(DataServiceMessage message, IBMDataException exception);
}
