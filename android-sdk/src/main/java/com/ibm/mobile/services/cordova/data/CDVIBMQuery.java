/*
 * Runs data-service queries either by class name or by object id and returns the matches to
 * JavaScript as a JSON array. execute validates the action and confirms the service is reachable,
 * then dispatches the query. Each query's find runs asynchronously, and QueryContinuation converts
 * every result into a {"_meta", "attributes"} object, the same shape CDVIBMData's update and
 * delete read.
 */
package com.ibm.mobile.services.cordova.data;

import bolts.Continuation;
import bolts.Task;

import com.ibm.mobile.services.core.internal.IBMLogger;
import com.ibm.mobile.services.data.IBMData;
import com.ibm.mobile.services.data.IBMDataObject;
import com.ibm.mobile.services.data.IBMQuery;
import com.ibm.mobile.services.data.internal.DataServiceObjectInternal;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CDVIBMQuery extends CordovaPlugin {

	private static String validActions[] = {"queryForClass", "queryForObjectId" } ;
	private static final String TAG = CDVIBMQuery.class.getName();
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean result = false;
		IBMLogger.i(TAG, "Received Action " + action);
		// An unlisted or null action is rejected here with "Invalid action specified".
		if(action != null && Arrays.asList(validActions).contains(action)) {
			// A query needs the data service, as CDVIBMData's object actions do.
			try {
				// The return value is discarded. Only a RuntimeException from this call is treated
				// as "not initialized".
				IBMData.getService();
			} catch (RuntimeException e) {
				callbackContext.error("Data Service is not initialized");
				return result;
			}
			if(action.equals("queryForClass")) {
				return queryForClass(args, callbackContext);
			} else if(action.equals("queryForObjectId")) {
					return queryForObjectId(args, callbackContext);
			}
		} else {
			callbackContext.error("Invalid action specified");
			return result;
		}
		return result;
	}

	/**
	 * Query the data service using the object class
	 */
	private boolean queryForClass(JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean result = true;
		IBMLogger.d(TAG, "queryForClass called");
		// args[0] must be the class name string, and any further entries are ignored.
		if(args == null || args.length() < 1) {
			callbackContext.error("Object class name is not specified.");
			return result;
		}
		final String className = args.getString(0);
		IBMLogger.d(TAG,"Received queryForClass request for class " + className);
		IBMQuery<IBMDataObject> query = IBMQuery.queryForClass(className);
		IBMLogger.d(TAG, "Querying Objects for class.. "+ className);
		// Returns true immediately, and the results reach JavaScript later through
		// QueryContinuation.
		query.find().continueWith(new QueryContinuation(callbackContext));
		return result;
	}
	
	/**
	 * Query the data service using the objectId
	 */
	private boolean queryForObjectId(JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean result = true;
		IBMLogger.d(TAG, "queryforObjectId called");
		if(args == null || args.length() < 1) {
			callbackContext.error("Object Id is not specified.");
			return result;
		}
		// The id is read as a string, and the results still come back as an array even though they
		// are looked up by a single id.
		final String objectId = args.getString(0);
		IBMLogger.d(TAG,"Received queryForObjectId request for " + objectId);
		IBMQuery<IBMDataObject> query = IBMQuery.queryForObjectId(objectId);
		IBMLogger.d(TAG, "Querying Objects for Id.. "+ objectId);
		query.find().continueWith(new QueryContinuation(callbackContext));
		return result;
	}
	/**
	 * Handle the result received after executing Query.
	 *
	 */
	private class QueryContinuation implements Continuation<List<IBMDataObject>, Void> {
		

		/**
		 * Belongs to a single request, because each query creates its own continuation.
		 */
		private CallbackContext callbackContext = null;
		
		public QueryContinuation(CallbackContext callbackContext) {
			this.callbackContext = callbackContext;
		}
		
		@Override
		public Void then(Task<List<IBMDataObject>> task) throws Exception {
			if (task.isFaulted()) {
				IBMLogger.e(TAG, task.getError().getMessage());
				callbackContext.error(task.getError().getMessage());
				return null;
			}
			// An empty result list produces a successful empty array, [].
			List<IBMDataObject> objects = task.getResult();
			JSONArray queryResult = new JSONArray();
			IBMLogger.d(TAG, "Object query completed succesfully.");
			try {
				for(IBMDataObject dataObject:objects) {
					
					Iterator<String> keyiter = dataObject.allKeys().iterator();
					JSONObject currobj = new JSONObject();
					JSONObject currobj_attributes = new JSONObject();
					JSONObject currobj_meta = new JSONObject();
					DataServiceObjectInternal internalObject = dataObject.getInternal();
					while(keyiter.hasNext()) {
						String key = keyiter.next();
						currobj_attributes.put(key,dataObject.getObject(key));
					}
					currobj_meta.put(DataUtils.CLASS_NAME, dataObject.getClassName());
					// Unlike DataContinuation, this adds timestamps and attributes for every
					// object, with no check for deletion. Times are in milliseconds.
					currobj_meta.put(DataUtils.CREATED_AT,internalObject.getCreatedTime().getTime());
					currobj_meta.put(DataUtils.MODIFIED_AT,internalObject.getModifiedTime().getTime());
					currobj_meta.put(DataUtils.VERSION,internalObject.getVersion());
					currobj_meta.put(DataUtils.OBJECT_ID,internalObject.getObjectId());
					currobj.put(DataUtils.META, currobj_meta);
					currobj.put(DataUtils.ATRRIBUTES, currobj_attributes);
					// The array keeps the order of the list that the query returned.
					queryResult.put(currobj);
				}

				callbackContext.success(queryResult);
				
			} catch (JSONException e) {
				e.printStackTrace();
				IBMLogger.e(TAG, "JSONException : " + e.getMessage());
				callbackContext.error("JSON error querying objects by id: "
						+ e.getLocalizedMessage());
			}
			return null;
		}

		
	}

}
