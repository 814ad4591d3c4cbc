package com.ibm.mobile.services.data.internal;

import com.ibm.mobile.services.data.IBMDataException;

import org.json.JSONObject;

/**
 * Callback information for JSON methods
 */
public interface JSONCallback {
  /**
   * Called when JSON operation succeeds
   * @param msg Message that generated result
   * @param json payload
   */
  void onResult (DataServiceMessage msg, JSONObject json);
  /**
   * Called when JSON operation fails
   * @param msg message that generated result
   * @param error exception cause of failure
   */
  void onError (DataServiceMessage msg, IBMDataException error);
}
