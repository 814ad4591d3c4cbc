package com.ibm.mobile.services.data;

import bolts.Task;

import com.ibm.mobile.services.core.internal.IBMLogger;
import com.ibm.mobile.services.data.internal.DataServiceInternal;
import com.ibm.mobile.services.data.internal.DataServiceObjectInternal;
import com.ibm.mobile.services.data.internal.utils.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Represents a data object stored in the IBM Data Service.
 *
 * Subclasses <b>must</b> have the {@link IBMDataObjectSpecialization} annotation applied, and are registered
 * with {@link #registerSpecialization(Class)}.
 *
 * Each IBMDataObject subclass must also provide a default constructor so that it can be constructed via introspection. This default 
 * constructor must have no side effects (such as object registration) so that it can be used for initialization purposes.
 */
public class IBMDataObject {
	/*
	 * The internal implementation object
	 */
	private DataServiceObjectInternal mInternal;
	
	private static String TAG = IBMDataObject.class.getSimpleName();
	
	/**
	 * The default IBMObjectResult callback, which logs the result of the operation at the DEBUG or ERROR level.
	 */
	protected static class DefaultCallback implements IBMObjectResult<IBMDataObject> {
		private static String TAG = DefaultCallback.class.getSimpleName();
		
		public void onResult(IBMDataObject object) {
			IBMLogger.d(TAG + ".onResult", "Object created.");
		}
		
		public void onError(IBMDataException error) {
			IBMLogger.e(TAG + ".onError", error.getMessage(), error);
		}
	}

	/**
	 * Creates a new DataServiceObject from a JSON payload.
	 * @param payload The JSON payload.
 	 * @return IBMDataObject or a subclass of IBMDataObject (if an appropriate specialization is registered)
	 * to represent the object defined in the JSON payload.
	 */
	public static IBMDataObject objectFromPayload(JSONObject payload) throws IBMDataException {
		return DataServiceObjectInternal.objectFromPayload(payload, null);
	}

	/**
	 * Registers a specific object class to become a specialization of a class name.
	 * After registering a subclass, all objects with the specified class name will be instances of the subclass instead of the parent class.
	 * The subclass must have a no-args constructor.
	 * @param clazz The subclass that will be registered to manage the specified class name.
	 */
	public static void registerSpecialization(Class<? extends IBMDataObject> clazz) {
		try {
			IBMDataObject obj = clazz.newInstance(); //IllegalAccessException if cant' imstantiate class
			DataServiceInternal.getSingleton().registerSpecializationClass(clazz, obj.getClassName());
		} catch (Exception e) { 
			IBMLogger.e(TAG + ".registerSpecialization", String.format(Messages.errorRegisteringSpecialization, e));
		}
	}

	/**
	 * Default constructor for specializations; the class name is taken from the
	 * {@link IBMDataObjectSpecialization} annotation.
	 */
	protected IBMDataObject() {		
		IBMDataObjectSpecialization annotation = getClass().getAnnotation(IBMDataObjectSpecialization.class);
		if (annotation == null) {
			throw new RuntimeException(Messages.errorSubclassMissingRequiredAnnotation);
		}
		String className = annotation.value();
		mInternal = new DataServiceObjectInternal(className);
	}

	/**
	 * Creates a new IBMDataObject instance which has not yet been saved to the server.
	 * 
	 * @param className
	 *          The name of the class for the new object.
	 */
	public IBMDataObject(String className) {
		mInternal = new DataServiceObjectInternal(className);
	}

	/**
	 * Get the IBMData object id.
	 * 
	 * @return the object ID
	 */
	public String getObjectId() {
		return mInternal.getObjectId();
	}

	/**
	 * Gets the IBMData version.
	 * 
	 * @return the version
	 */
	public String getVersion() {
		return mInternal.getVersion();
	}

	/**
	 * Get the name of the class of this DataServiceObject.
	 * @return the class name
	 */	
	public String getClassName() {
		return mInternal.getClassName();
	}

	/**
	 * Gets an array of all the keys defined for this DataServiceObject.
	 * @return A list of all the keys defined for this object.
	 */
	public List<String> allKeys() {
		String TAG = IBMDataObject.TAG + ".allKeys";
		
		List<String> keys = null;
		try {
			keys = mInternal.allKeys();
		} catch (IBMDataException error) {
			keys = new ArrayList<String>();
			IBMLogger.e(TAG, String.format(Messages.errorAllKeys, getObjectId()), error);
		}
		
		return keys;
	}

	/**
	 * Gets - but does not remove - the value for the given key from this object.
	 * @param key The key of the object.
	 * @return the object
	 */
	public Object getObject(String key){
		String TAG = IBMDataObject.TAG + ".getObject";
		
		Object obj = null;
		try {
			obj = mInternal.getObject(key);
		} catch (Exception error) {
			obj = null;
			String errorMessage = String.format(Messages.errorGetObject, key);
			IBMLogger.e(TAG, errorMessage, error);
		}
		
		return obj;
	}

	/**
	 * Set an object for a given key in the DataServiceObject.
	 * @param key The key of the object to set.
	 * @param obj The object to be set.
	 */
	public void setObject(String key, Object obj){
		String TAG = IBMDataObject.TAG + ".setObject";
		
		try {
			mInternal.setObject(key, obj);
		} catch (IBMDataException error) {
			String errorMessage = String.format(Messages.errorSetObject, key);
			IBMLogger.e(TAG, errorMessage, error);
		}
	}

	/** 
	 * Add a delegate to the list of delegates.
	 */
	public static void registerObjectDelegate(IBMDataObjectDelegate delegate) {
		DataServiceObjectInternal.registerObjectDelegate(delegate);
	}

	/** 
	 * Remove a delegate from the list of delegates.
	 */
	public static void unregisterObjectDelegate(IBMDataObjectDelegate delegate) {
		DataServiceObjectInternal.unregisterObjectDelegate(delegate);
	}

	/**
	 * Saves this object back to the server as a new object or updates an existing object if one already exists 
	 * (determined by objectId).
	 * 
	 * @return a Task representing the result of the operation. The IBMDataObject parameter to the 
	 * {@link bolts.Continuation} by this Task is only valid if the underlying save operation was successful. Callers should check 
	 * the task for errors before continuing.
	 */
	public <U extends IBMDataObject> Task<U> save() {
		final Task.TaskCompletionSource task = Task.create();
		
		try {
			saveInBackground(new IBMObjectResult<U>() {
				public void onResult(U object) {
					task.setResult(object);
				}

				public void onError(IBMDataException error) {
					task.setError(error);
				}
			});
			
			return task.getTask();
		} catch (Exception error) {
			task.setError(error);
			return task.getTask();
		}
	}

	/**
	 * Saves this object to the server and reports the result to the callback.
	 *
	 * @param cb The callback that receives the result
	 */
	private <U extends IBMDataObject> void saveInBackground(IBMObjectResult<U> cb) {
		try {
			mInternal.saveInBackground(this, cb);
		} catch (IBMDataException error) {
			if (cb != null) {
				cb.onError(error);
			}
		}
	}

	/**
	 * Deletes this object from the server.
	 * 
	 * @return a Task representing the result of the operation. The IBMDataObject parameter to the 
	 * {@link bolts.Continuation} by this Task is only valid if the underlying delete operation was successful. Callers should check 
	 * the task for errors before continuing.
	 */
	public <U extends IBMDataObject> Task<U> delete() {
		final Task.TaskCompletionSource task = Task.create();
		
		try {
			deleteInBackground(new IBMObjectResult<U>() {
				public void onResult(U object) {
					task.setResult(object);
				}

				public void onError(IBMDataException error) {
					task.setError(error);
				}
			});
			
			return task.getTask();
		} catch (Exception error) {
			task.setError(error);
			return task.getTask();
		}
	}

	/**
	 * Deletes this object on the server and reports the result to the callback.
	 * 
	 * @param cb The callback that receives the result
	 */
	private void deleteInBackground(IBMObjectResult<?> cb) {
		try {
			mInternal.deleteInBackground(this, cb);
		} catch (IBMDataException error) {
			if (cb != null) {
				cb.onError(error);
			}
		}
	}

	/**
	 * Fetches this object with the data from the server.
	 * 
	 * @return a Task representing the result of the operation. The IBMDataObject parameter to the 
	 * {@link bolts.Continuation} by this Task is only valid if the underlying operation was successful. Callers should check 
	 * the task for errors before continuing.
	 *
	 */	
	public <U extends IBMDataObject> Task<U> refresh() {
		final Task.TaskCompletionSource task = Task.create();
		
		try {
			refreshInBackground(new IBMObjectResult<U>() {
				public void onResult(U object) {
					task.setResult(object);
				}

				public void onError(IBMDataException error) {
					task.setError(error);
				}
			});
			
			return task.getTask();
		} catch (Exception error) {
			task.setError(error);
			return task.getTask();
		}
	}

	/**
	 * Fetches this object's data from the server and reports the result to the callback.
	 * 
	 * @param cb The callback that receives the result
	 */
	private <U extends IBMDataObject> void refreshInBackground(IBMObjectResult<U> cb) {
		try {
			mInternal.refreshInBackground(this, cb);
		} catch (IBMDataException error) {
			if (cb != null) {
				cb.onError(error);
			}
		}
	}

	/**
	 * Reapply the changes from a saved operation.
	 *
	 *	<b>This is for unusual cases - most of the time you should not be using this method.</b>
	 *
	 * @param unsavedFields The unsaved values of the object, indexed by key.
	 * @param dirtyFields The changed values of the object, indexed by key.
	 * @return true If the update was successful
	 * @throws IBMDataException
	 */
	public boolean reapplySaves(Map<String, Object> unsavedFields, Map<String, Object> dirtyFields) throws IBMDataException {
		return mInternal.reapplySaves(this, unsavedFields, dirtyFields);
	}

	/**
	 * Gets an IBMQuery for this object.
	 * 
	 * @return A IBMQuery for this object.
	 */
	public <U extends IBMDataObject> IBMQuery<U> getQuery() {
		return mInternal.getQuery();
	}

	/**
	 * Gets a relation representing the list of objects which are associated with this key
	 * of this data object.
	 * 
	 * @param key The key of the relation.
	 * @return The IBMDataRelation for key
	 */
	public IBMDataRelation getRelationForKey(String key) {
		String TAG = IBMDataObject.TAG + ".getRelation";	

		IBMDataRelation ret = null;
		try {
			ret = mInternal.getRelationForKey(key, this);
		} catch (Exception error) {
			String errorMessage = String.format(Messages.errorGetRelation, key);
			IBMLogger.e(TAG, errorMessage, error);
		}
		
		return ret;
	}

	/**
	 * Gets the internal DataServiceObjectInternal object
	 */
	public DataServiceObjectInternal getInternal() {
		return mInternal;
	}
	
	/**
	 * Determine whether data for this object has been fetched and is currently available.
	 * To force retrieval of an IBMDataObject, call {@link #refresh} instead.
	 *
	 * @return whether data is currently available
	 */
	public boolean isDataAvailable() {
		return mInternal.isDataAvailable();
	}

	/**
	 * Get the data of this object from the server if not already retrieved with {@link #isDataAvailable()}, and execute the provided callback
	 * upon completion.
	 * 
	 * To force retrieval of an IBMDataObject, call {@link #refresh} instead.
	 * 
	 * @param cb A callback block that takes the refreshed IBMDataObject as parameter
	 */
	private void fetchIfNecessaryInBackgroundWithCallback(IBMObjectResult<IBMDataObject> cb)  {
		try {
			mInternal.fetchIfNecessaryInBackgroundWithCallback(this, cb);
		} catch (IBMDataException error) {
			if (cb != null) {
				cb.onError(error);
			}
		}
	}
	
	/**
	 * Get the data of this object from the server if not already retrieved with {@link #isDataAvailable()}.
	 * 
	 * To force retrieval of an IBMDataObject, call {@link #refresh} instead.
	 * 
	 * @return a Task representing the result of the operation. The IBMDataObject parameter to the 
	 * {@link bolts.Continuation} by this Task is only valid if the underlying operation was successful. Callers should check 
	 * the task for errors before continuing.
	 */	
	public Task<IBMDataObject> fetchIfNecessary() {
		final Task.TaskCompletionSource task = Task.create();
		
		try {
			fetchIfNecessaryInBackgroundWithCallback(new IBMObjectResult<IBMDataObject>() {
				public void onResult(IBMDataObject object) {
					task.setResult(object);
				}

				public void onError(IBMDataException error) {
					task.setError(error);
				}
			});
			
			return task.getTask();
		} catch (Exception error) {
			task.setError(error);
			return task.getTask();
		}
	}
}
