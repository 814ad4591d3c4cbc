/*
 * Receives the outcome of an asynchronous data operation: either a list of result objects or an
 * IBMDataException.
 */
package com.ibm.mobile.services.data.internal;

import com.ibm.mobile.services.data.IBMDataException;
import com.ibm.mobile.services.data.IBMDataObject;

import java.util.List;

public interface Callback<T extends IBMDataObject> {

    void onResult(List<T> result);
    void onError(IBMDataException e);
}
