/*
 * Callback receiving the list of matching objects, or an IBMDataException.
 */
package com.ibm.mobile.services.data;

import java.util.List;

public interface IBMQueryResult<T extends IBMDataObject> {
    public void onResult(List<T> objects);
    public void onError(IBMDataException exception);
}
