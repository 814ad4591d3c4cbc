package com.ibm.mobile.services.data.internal;

import com.ibm.mobile.services.data.IBMDataException;

/**
 * The parent of all callbacks within the IBM cloud data service client.
 */
public interface BaseCallback {
  /**
   * Called when the operation fails.
   * @param e The error.
   */
  public void onError(IBMDataException e);
}
