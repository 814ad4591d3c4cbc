/*
 * Wraps a DataServiceObjectInternal that holds an object's class name, id, version and key values,
 * and forwards reads, writes, save, delete, refresh and fetch to it. Subclasses name their class
 * through the IBMDataObjectSpecialization annotation, and registerSpecialization records that name
 * with the shared DataServiceInternal. Background operations report through an IBMObjectResult,
 * and the no-argument variants use a callback that only logs. Key access methods log their errors
 * and return empty values instead of throwing.
 */
package com.ibm.mobile.services.data;

import android.util.Log;

import com.ibm.mobile.services.data.internal.DataServiceInternal;
import com.ibm.mobile.services.data.internal.DataServiceObjectInternal;
import com.ibm.mobile.services.data.internal.utils.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class IBMDataObject {
	
	/**
	 * Used by the no-argument save, delete and refresh; it only logs, so results and errors are
	 * not otherwise surfaced.
	 */
	protected static class DefaultCallback implements IBMObjectResult<IBMDataObject> {

        private static String TAG = DefaultCallback.class.getSimpleName();
		@Override
		public void onResult(IBMDataObject obj) {
			Log.d(TAG + ".onResult", "Object created.");
		}

		@Override
		public void onError(IBMDataException error) {
			Log.e(TAG + ".onError", error.getMessage(), error);
		}
		
	}
	
    private static String TAG = IBMDataObject.class.getSimpleName();
	private DataServiceObjectInternal mInternal;
	
    public static IBMDataObject objectFromPayload( final JSONObject payload ) throws IBMDataException
    {
    	return DataServiceObjectInternal.objectFromPayload(payload, null);    	
    }
    
	public static void registerSpecialization(Class<? extends IBMDataObject> specializationClass) {
		try {
			// Needs an accessible no-argument constructor, since an instance is built only to read
			// its class name; any failure is logged and the class is not registered.
			IBMDataObject obj = specializationClass.newInstance();
			DataServiceInternal.getSingleton().registerSpecializationClass(specializationClass, obj.getClassName());
		} catch (Exception e) {
			Log.e(TAG + ".registerSpecialization", String.format(Messages.errorRegisteringSpecialization, e));
		}
	}
    	
    // protected empty constructor
	protected IBMDataObject()
	{
		// Subclasses using this constructor must carry IBMDataObjectSpecialization, or
		// construction fails with a RuntimeException.
		IBMDataObjectSpecialization annotation = this.getClass().getAnnotation(IBMDataObjectSpecialization.class);
		if (annotation == null) {
			throw new RuntimeException(Messages.errorSubclassMissingRequiredAnnotation);
		} else {
			String className = annotation.value();
			this.mInternal = new DataServiceObjectInternal(className);
		}
	}
	
	public IBMDataObject(String className)
	{
		this.mInternal = new DataServiceObjectInternal(className);
	}
	
	public String getObjectId()
	{
		return this.mInternal.getObjectId();
	}
	
	public String getVersion()
	{
		return this.mInternal.getVersion();
	}
	
	public String getClassName()
	{
		return this.mInternal.getClassName();
	}
	
	public List<String> allKeys() {
		final String TAG2 = TAG + ".allKeys";
		List<String> allKeys = null;
		// On failure the list is empty, so callers cannot tell an error from an object with no
		// keys.
		try {
			allKeys = this.mInternal.allKeys();
		} catch (IBMDataException error) {
			String errorMessage = String.format(Messages.errorAllKeys, this.getObjectId());
			Log.e(TAG2, errorMessage);
			allKeys = new ArrayList<String>();
		}
		return allKeys;
	}
	
	public Object getObject(String key) {
		final String TAG2 = TAG + ".getObject";
		Object retMe = null;
		try {
			// Any exception yields null, the same result as a missing key.
			retMe = this.mInternal.getObject(key);
		} catch (Exception error) {
			retMe = null;
			String errorMessage = String.format(Messages.errorGetObject, key);
			Log.e(TAG2, errorMessage, error);
		}
		return retMe;
	}
	
	public void setObject(String key, Object value) {
		final String TAG2 = TAG + ".setObject";
		try
		{
			// Errors are logged and dropped, so the value may not have been stored.
			this.mInternal.setObject(key, value);
		} catch (Exception error) {
			String errorMessage = String.format(Messages.errorSetObject, key);
			Log.e(TAG2, errorMessage, error);
		}
	}
	
	public static void registerObjectDelegate(IBMDataObjectDelegate delegate)
	{
	    DataServiceObjectInternal.registerObjectDelegate(delegate);
	}

	public static void unregisterObjectDelegate(IBMDataObjectDelegate delegate)
	{
	    DataServiceObjectInternal.unregisterObjectDelegate(delegate);
	}
	
	public <U extends IBMDataObject> void saveInBackground(final IBMObjectResult<U> cb)
	{
		try
		{
			// Errors thrown before the background work starts go straight to cb.onError; with a
			// null callback they are lost.
			mInternal.saveInBackground(this, cb);
		}
		catch (IBMDataException error)
		{
			if (cb != null) {
				cb.onError(error);
			}
		}
	}
	
	public void saveInBackground()
	{
		saveInBackground(new DefaultCallback());
	}	
	
	public void deleteInBackground(final IBMObjectResult<?> cb)
	{
		try
		{
			mInternal.deleteInBackground(this, cb);
		}
		catch (IBMDataException error)
		{
			if (cb != null) {
				cb.onError(error);
			}
		}
	}
	
	public void deleteInBackground()
	{
		deleteInBackground(new DefaultCallback());
	}	
	
	public <U extends IBMDataObject> void refreshInBackground(final IBMObjectResult<U> cb)
	{
		try
		{
			mInternal.refreshInBackground(this, cb);
		}
		catch (IBMDataException error)
		{
			if (cb != null) {
				cb.onError(error);
			}
		}
	}
	
	public void refreshInBackground()
	{
		refreshInBackground(new DefaultCallback());
	}	
	
	/**
	 * Unlike the other methods, this lets IBMDataException propagate to the caller.
	 */
	public boolean reapplySaves(final Map<String, Object> serverSnapshot, final Map<String, Object> slaves )  throws IBMDataException
	{
		boolean success = this.mInternal.reapplySaves(this, serverSnapshot, slaves );
		return success;
	}
	
	public <U extends IBMDataObject> IBMQuery<U> getQuery()
	{
	    return mInternal.getQuery();
	}
	
	public DataServiceObjectInternal getInternal() {
		return this.mInternal;
	}
	
	public boolean isDataAvailable()
	{
		return this.mInternal.isDataAvailable();
	}
	
	public void fetchIfNecessaryInBackgroundWithCallback(final IBMObjectResult<IBMDataObject> cb)
	{
		try
		{
			this.mInternal.fetchIfNecessaryInBackgroundWithCallback(this, cb);
		}
		catch (IBMDataException error)
		{
			if (cb != null) {
				cb.onError(error);
			}
		}
	}
	
}
