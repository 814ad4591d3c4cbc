/*
 * Bridges JavaScript calls to the IBM data service, which is initialized once and then used to
 * create, update or delete data objects from JSON arguments. execute checks the action name
 * against validActions and refuses every object action until initializeService has stored the
 * service in dataService. Create copies a flat payload into a new object. Update and delete first
 * flatten the incoming {"_meta", "attributes"} shape into a payload that objectFromPayload reads,
 * then reapply the attributes. Every save or delete runs asynchronously, and DataContinuation
 * turns the outcome back into the same JSON shape on the request's callback.
 */
package com.ibm.mobile.services.cordova.data;

import bolts.Continuation;
import bolts.Task;

import com.ibm.mobile.services.core.internal.IBMLogger;
import com.ibm.mobile.services.data.IBMData;
import com.ibm.mobile.services.data.IBMDataException;
import com.ibm.mobile.services.data.IBMDataObject;
import com.ibm.mobile.services.data.internal.DataServiceObjectInternal;

import java.util.Arrays;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CDVIBMData extends CordovaPlugin {

	private static final String TAG = CDVIBMData.class.getName();

	/**
	 * Set only by initializeService, and execute rejects object actions while it is null. If
	 * IBMData.initializeService throws, the assignment never happens and the earlier value stays.
	 */
	IBMData dataService = null;
	/**
	 * Valid actions
	 */
	private static String validActions[] = {"initializeService",
											"createObject",
											"updateObject",
											"deleteObject" } ;
	
	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		
		// Stays false for rejected requests, which are returned only after the error callback has
		// already been sent.
		boolean result = false;
		IBMLogger.d(TAG, "Received Action " + action);
		// The null check comes first so that action.equals is never called on null.
		if(action != null && Arrays.asList(validActions).contains(action)) {
			if(action.equals("initializeService")) {
						return initializeService(callbackContext);
			} else {
				// Every listed action other than initializeService needs the service, so this
				// check covers create, update and delete.
				if(dataService == null) {
					callbackContext.error("Data Service is not initialized");
					return result;
				}
				if(action.equals("createObject")) {
					return createObject(args, callbackContext);
				} else if(action.equals("updateObject")) {
					return updateObject(args, callbackContext);
				} else if(action.equals("deleteObject")) {
					return deleteObject(args, callbackContext);
				}
			}
		} else {
			callbackContext.error("Invalid action specified");
			return result;
		}
		return result;
	}

	/**
	 * Initialize the data service
	 */
	private boolean initializeService(final CallbackContext callbackContext) {
		// Any exception is caught and its message is passed to the JavaScript error callback.
		try {
			dataService = IBMData.initializeService();
			IBMLogger.i(TAG, "Initialized Data Service.");
			callbackContext.success();
		} catch (Exception e) {
			IBMLogger.e(TAG, "Error while initializing the Data Service:" + e.getMessage());
			callbackContext.error(e.getMessage());
		}
		
		// Returns true even when initialization failed, because the outcome has already been
		// reported through the callback.
		return true;
	}

	/**
	 * Create a data object using the object class and JSON payload dynamically.
	 */
	private boolean createObject(JSONArray args, CallbackContext callbackContext) throws JSONException {
		
		// True means the action was handled, and its real outcome arrives later through the
		// callback.
		boolean result = true;
		// args must hold [className, payload], for example ["Item", {"name": "a"}]. Any extra
		// entries are ignored.
		if(args == null || args.length() < 2) {
			callbackContext.error("Object class name and value are not specified");
			return result;
		}
		// getString and getJSONObject throw JSONException for a missing or wrongly typed entry,
		// and that exception propagates out of execute.
		String className = args.getString(0);
		IBMLogger.d(TAG,"Received createObject request for class " + className);
		JSONObject objectPayload = args.getJSONObject(1);
		IBMLogger.d(TAG,"Received createObject request for payload " + objectPayload.toString());
		
		IBMDataObject dataObject = new IBMDataObject(className);
		
		Iterator<?> keys = objectPayload.keys();
		
	    // Each top-level key of the payload becomes an attribute. Nested JSON values are passed to
	    // setObject as they are.
	    while( keys.hasNext() ){
	        String key = (String)keys.next();
	        Object value = objectPayload.get(key);
	        dataObject.setObject(key, value);
	    }
	    
		// The save runs asynchronously, so this method returns before DataContinuation reports
		// success or error.
		dataObject.save().continueWith(new DataContinuation(callbackContext));
		return result;
	}

	/**
	 * Update an existing data object using the object class and data object dynamically.
	 */
	private boolean updateObject(JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean result = true;
		// args[0] must be an object with "_meta" and "attributes", the shape that DataContinuation
		// and query results produce.
		if(args == null || args.length() < 1) {
			callbackContext.error("Object to updated is not received.");
			return result;
		}
		JSONObject objectForUpdate = args.getJSONObject(0);
		IBMLogger.d(TAG,"Received updateObject request for object " + objectForUpdate);
		
		// A missing "_meta" or "attributes" entry throws JSONException out of execute before any
		// callback is sent.
		JSONObject _meta = objectForUpdate.getJSONObject(DataUtils.META);
		JSONObject attributes = objectForUpdate.getJSONObject(DataUtils.ATRRIBUTES);
		
		// Lifts the meta fields to the top level next to "attributes", reading each with
		// getString. Numeric timestamps such as 1700 therefore arrive as the string "1700".
		JSONObject objectPayload = new JSONObject();
		objectPayload.put(DataUtils.CLASS_NAME,_meta.getString(DataUtils.CLASS_NAME));
		objectPayload.put(DataUtils.VERSION, _meta.getString(DataUtils.VERSION));
		objectPayload.put(DataUtils.OBJECT_ID,_meta.getString(DataUtils.OBJECT_ID));
		objectPayload.put(DataUtils.MODIFIED_AT,_meta.getString(DataUtils.MODIFIED_AT));
		objectPayload.put(DataUtils.CREATED_AT,_meta.getString(DataUtils.CREATED_AT));
		objectPayload.put(DataUtils.ATRRIBUTES,attributes);
		
		try {
			// After the object is built from the payload, each attribute is set again through
			// setObject before saving.
			IBMDataObject dataObject = IBMDataObject.objectFromPayload(objectPayload);
			Iterator<?> keys = attributes.keys();
			
		    while( keys.hasNext() ) {
		        String key = (String)keys.next();
		        Object value = attributes.get(key);
		        dataObject.setObject(key, value);
		    }
				
			dataObject.save().continueWith(new DataContinuation(callbackContext));
		} catch (IBMDataException e) {
			IBMLogger.e(TAG,"Error occurred saving object : " + e.getMessage());
			callbackContext.error("Error occurred saving object : " + e.getMessage());
		}
		return result;
	}

	/**
	 * Delete a data object.
	 */
	private boolean deleteObject(JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean result = true;
		if(args == null || args.length() < 1) {
			callbackContext.error("Object to updated is not received.");
			return result;
		}
		// The input has the same shape and checks as in updateObject.
		JSONObject objectForUpdate = args.getJSONObject(0);
		IBMLogger.d(TAG,"Received deleteObject request for object " + objectForUpdate);
		
		JSONObject _meta = objectForUpdate.getJSONObject(DataUtils.META);
		JSONObject attributes = objectForUpdate.getJSONObject(DataUtils.ATRRIBUTES);
		
		// Builds the same flattened payload as in updateObject, so the object passed to delete
		// carries the meta fields.
		JSONObject objectPayload = new JSONObject();
		objectPayload.put(DataUtils.CLASS_NAME,_meta.getString(DataUtils.CLASS_NAME));
		objectPayload.put(DataUtils.VERSION, _meta.getString(DataUtils.VERSION));
		objectPayload.put(DataUtils.OBJECT_ID,_meta.getString(DataUtils.OBJECT_ID));
		objectPayload.put(DataUtils.MODIFIED_AT,_meta.getString(DataUtils.MODIFIED_AT));
		objectPayload.put(DataUtils.CREATED_AT,_meta.getString(DataUtils.CREATED_AT));
		objectPayload.put(DataUtils.ATRRIBUTES,attributes);
		
		try {
			IBMDataObject dataObject = IBMDataObject.objectFromPayload(objectPayload);
			Iterator<?> keys = attributes.keys();
			
		    while( keys.hasNext() ) {
		        String key = (String)keys.next();
		        Object value = attributes.get(key);
		        dataObject.setObject(key, value);
		    }
			// The delete runs asynchronously, and DataContinuation then receives the object the
			// task returns.
			dataObject.delete().continueWith(new DataContinuation(callbackContext));
		} catch (IBMDataException e) {
			IBMLogger.e(TAG,"Error occurred saving object : " + e.getMessage());
			callbackContext.error("Error occurred saving object : " + e.getMessage());
		}
		return result;
	}
	
	/**
	 * Generic Data Continuation class for executing data service operations.
	 *
	 */
	private class DataContinuation implements Continuation<IBMDataObject, Void> {
		

		/**
		 * Belongs to a single request, because each save or delete creates its own continuation.
		 */
		private CallbackContext callbackContext = null;
		
		public DataContinuation(CallbackContext callbackContext) {
			this.callbackContext = callbackContext;
		}
		
		@Override
		public Void then(Task<IBMDataObject> task) throws Exception {
			// A faulted task sends only the error message and builds no response.
			if (task.isFaulted()) {
				IBMLogger.e(TAG, task.getError().getMessage());
				callbackContext.error(task.getError().getMessage());
				return null;
			}
			IBMDataObject object = task.getResult();
			IBMLogger.d(TAG, "Object saved/deleted succesfully.");
			try {
				
				DataServiceObjectInternal internalObject = object.getInternal();
				JSONObject responseObject = new JSONObject();
				JSONObject currobj_meta = new JSONObject();
				JSONObject currobj_attributes = new JSONObject();
				currobj_meta.put(DataUtils.CLASS_NAME, object.getClassName());
				currobj_meta.put(DataUtils.VERSION, internalObject.getVersion());
				currobj_meta.put(DataUtils.OBJECT_ID, internalObject.getObjectId());
				
				// A deleted object yields only {"_meta": {className, version, objectId}}, with no
				// timestamps and no attributes. A live object also gets createdAt, modifiedAt and
				// "attributes".
				if(!internalObject.isDeleted()) {
					// Times are sent as milliseconds from Date.getTime.
					currobj_meta.put(DataUtils.CREATED_AT, internalObject.getCreatedTime().getTime());
					currobj_meta.put(DataUtils.MODIFIED_AT, internalObject.getModifiedTime().getTime());
					
					for (String key : object.allKeys()) {
						currobj_attributes.put(key, object.getObject(key));
					}
					responseObject.put(DataUtils.ATRRIBUTES, currobj_attributes);
				}
				responseObject.put(DataUtils.META, currobj_meta);

				callbackContext.success(responseObject);
			} catch (JSONException e) {
				callbackContext.error("Error occurred saving object : " + e.getMessage());
			}
			return null;
		}
		
	}

}
