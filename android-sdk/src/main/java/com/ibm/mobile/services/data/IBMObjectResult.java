/*
 * Callback receiving one data object on success, or an IBMDataException.
 */
package com.ibm.mobile.services.data;

public interface IBMObjectResult<T extends IBMDataObject> {
    public void onResult(T object);
    public void onError(IBMDataException error);
}
