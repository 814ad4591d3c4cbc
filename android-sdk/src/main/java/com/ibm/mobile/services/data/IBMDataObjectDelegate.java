/*
 * Receives save outcomes: saveSuccess, or saveConflict with SAVE or DELETE plus the server
 * snapshot and slaves maps.
 */
package com.ibm.mobile.services.data;

import java.util.Map;

public interface IBMDataObjectDelegate
{
    public enum DataConflictType 
    {
        SAVE,
        DELETE;
    }
	
	public void saveSuccess(IBMDataObject object);
	public void saveConflict(IBMDataObject object, DataConflictType conflictType, final Map<String, Object> serverSnapshot, final Map<String, Object> slaves );
}
