/*
 * Keeps the client-side state of one data object and queues the requests that sync it with the
 * server. Reads look through three layers: values set but not yet sent, values sent but not yet
 * acknowledged, and the last server snapshot. Save, delete and refresh each append a DataRequest
 * to mPendingActionArray and hand the object to the DataServiceInternal singleton. For saves,
 * scanSaves first merges unsent updates and rebuilds the sent-but-unacknowledged layer. The same
 * state can be written to and restored from a SQLite collection, and a nested AsyncTask does that
 * work off the main thread.
 */
package com.ibm.mobile.services.data.internal;

import android.os.AsyncTask;
import android.text.format.Time;
import android.util.Log;
import android.util.TimeFormatException;

import com.ibm.mobile.services.data.IBMDataException;
import com.ibm.mobile.services.data.IBMDataObject;
import com.ibm.mobile.services.data.IBMDataObjectDelegate;
import com.ibm.mobile.services.data.IBMObjectResult;
import com.ibm.mobile.services.data.IBMQuery;
import com.ibm.mobile.services.data.internal.localstore.BaasSqliteClientAdpater;
import com.ibm.mobile.services.data.internal.utils.Messages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are reached through IBMDataObject.getInternal(), and the static helpers use that to
 * reach the state of other objects.
 */
public final class DataServiceObjectInternal {

	// Values explicitly set by the client but not yet saved to the server
	JSONObject mDirtyValues = new JSONObject();
	// Values explicitly set by the client that the server has not acknowledged 
	// but have not actually changed since the last save call in progress
	JSONObject mClientSavedValues = new JSONObject();
	
	// Relations explicitly set by the client but not yet saved to the server
	JSONObject mRelations = new JSONObject();
	// Relations explicitly set by the client that the server has not acknowledged 
	// but have not actually changed since the last save call in progress
	JSONObject mClientSavedRelations = new JSONObject();
	
	// Server values, from last refresh
	JSONObject mServerVersion = new JSONObject();  
	/**
	 * Requests in the order they were queued. scanSaves folds unsent update requests into the
	 * first unsent one, while delete and read requests stay as separate entries.
	 */
	List<DataRequest> mPendingActionArray = new ArrayList<DataRequest>();

	// Any changes you make here must also be reflected in toJSONForLocalStore()
	// and populateInstanceFromLSJson()
	private String mObjectId;
	private String mClassName;
	/**
	 * False for skeletal objects from getSkeletalIBMDataObject and for objects built with the
	 * two-argument constructor. While it is false, getObject, setObject and allKeys throw.
	 */
	private boolean  mIsDataAvailable;
	/**
	 * Set as soon as deleteInBackground queues its request. From then on reads and writes throw
	 * and reapplySaves queues nothing.
	 */
	private boolean  mDeleted;
	private Time mModifiedAt;
	private Time mCreatedAt;
	/**
	 * The string "null" marks an object never saved, and getQuery returns null for it. A Java null
	 * makes every save path throw errorSaveNoVersion.
	 */
	private String mVersion;

	// Not to be called directly by 3rd party developers
	public DataServiceObjectInternal (String cl)
	{
        this.mClassName=cl;
		// Generates a client-side id so a new object can be addressed before the server knows it.
		// applyServerVersionFrom later replaces it with the payload's objectId.
		this.mObjectId=UUID.randomUUID().toString();
		this.mIsDataAvailable=true;
		this.mVersion="null"; //A version of null implies that this object has not been saved to the server 
	} 

	// Not to be called directly by 3rd party developers
	public DataServiceObjectInternal (String cl, String objectId)
	{
		// Here mVersion stays Java null and mIsDataAvailable stays false. Saves throw until
		// applyServerVersionFrom or populateInstanceFromLSJson supplies a version.
		this.mClassName=cl;
		this.mObjectId=objectId;
	}

	/**
	 * Delegates are held by the DataServiceInternal singleton; this class keeps no reference to
	 * them.
	 */
	public static void registerObjectDelegate(IBMDataObjectDelegate delegate) {
		DataServiceInternal.getSingleton().registerObjectDelegate(delegate);
	}

	public static void unregisterObjectDelegate(IBMDataObjectDelegate delegate) {
		DataServiceInternal.getSingleton().unregisterObjectDelegate(delegate);
	}

	// Not to be called directly by 3rd party developers
	public static IBMDataObject objectFromPayload (JSONObject payload, ArrayList<Callback<IBMDataObject>> safeCalls) throws IBMDataException
	{
		//This method can throw an IBMDataException exception
		String className= payload.optString("className", null);
		// objectId may be missing here: the cache lookup is skipped and a new instance is built.
		// applyServerVersionFrom then throws errorObjectNoId for that payload.
		String objectId= payload.optString("objectId", null);
		if(className == null) {
			throw new IBMDataException(String.format(Messages.errorObjectNoClassName, "objectFromPayload")); 
		}
		IBMDataObject obj = null;
		if(objectId!=null)
		{
			// Reusing the cached instance keeps one object per objectId. Only its server layer and
			// header fields are overwritten, so the caller's unsent dirty values survive.
			obj=DataServiceInternal.getSingleton().objectFromCache(objectId);
		}
		if(obj==null) {
			// A registered subclass is built through its no-argument constructor. Any reflection
			// failure is wrapped in an IBMDataException.
			Class<? extends IBMDataObject> clazz = DataServiceInternal.getSingleton().specializationFor(className);
			if (clazz!=null) {
				try{
					obj = clazz.newInstance();
				}catch (Exception error){
					throw new IBMDataException (error);
				}
			} else {
				obj=new IBMDataObject(className);
			}
		}
		obj.getInternal().applyServerVersionFrom(payload,safeCalls);
		return obj;
	}

	public String getObjectId(){
		return mObjectId;
	}

	public String getVersion(){
		return mVersion;
	}

	public String getClassName(){
		return mClassName;
	}

	public Time getModifiedTime(){
		return mModifiedAt;
	}

	public Time getCreatedTime(){
		return mCreatedAt;
	}

	public boolean isDeleted(){
		return mDeleted;
	}

	public void setDeleted(boolean deleted){
		mDeleted=deleted;
	}

	public boolean isDataAvailable(){
		return mIsDataAvailable;
	}

	// Returns null for objects never saved to the server
	@SuppressWarnings("rawtypes")
	public < U extends IBMDataObject> IBMQuery<U> getQuery(){
		// Compares against the literal string "null" set by the one-argument constructor, not
		// against a Java null.
		if("null".equals(mVersion))
			return null;
		else
			return IBMQuery.queryForObjectId(this.mObjectId);
	}

	public IBMDataRelation getRelationForKey(String key, 
			IBMDataObject object) throws IBMDataException {
		// Relations are created lazily, one per key. Later calls for the same key return the same
		// IBMDataRelation, so changes build up on it until processSaves copies them.
		IBMDataRelation ret = (IBMDataRelation) mRelations.opt(key);
		if(null==ret){
			ret = new IBMDataRelation(key, object);
			try{
				this.mRelations.put(key, ret);
			} catch(JSONException error){
				throw new IBMDataException(error);
			}
		}
		return ret;
	}

	// Not to be called directly
	public boolean reapplySaves(IBMDataObject object, Map<String, Object> unsavedFields, Map<String, Object> dirtyFields)throws IBMDataException {
		if (this.mDeleted) {
			return false;
		}
		this.mDirtyValues=new JSONObject(dirtyFields);
		DataRequest req=DataRequest.request(DataRequest.DataRequestType.DataRequestType_Update,object);
		if(this.mVersion==null){
			throw new IBMDataException(String.format(Messages.errorSaveNoVersion, "reapplySaves"));
		}
		req.mUpdates=new JSONObject(unsavedFields);
		this.mPendingActionArray.add(req);
		this.scanSaves();
		DataServiceInternal.getSingleton().addPendingObject(object);
		return true;

	}

	public < U extends IBMDataObject> void saveInBackground(IBMDataObject object, final IBMObjectResult<U> cb) throws IBMDataException {
		// Sends the dirty layer and live relations; reSaveInBackground goes through the same path
		// with the client-saved layers.
		this.processSaves(object,cb,this.mDirtyValues,this.mRelations);

	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private < U extends IBMDataObject> void processSaves(IBMDataObject object, final IBMObjectResult<U> cb, 
			JSONObject values,  JSONObject relations) throws IBMDataException{
		// The request is created before any check, but it only enters the queue at the end. Any
		// throw in between leaves the queue unchanged.
		DataRequest<U> req=(DataRequest<U>) DataRequest.request(DataRequest.DataRequestType.DataRequestType_Update,object);
		//Create a callback argument to be passed into the internal save request
		req.mCallbacks=new ArrayList<Callback<U>>();
		// Requests report a list of objects. This wrapper passes only the first element to the
		// caller's single-object callback and ignores a null caller callback.
		req.mCallbacks.add(new Callback<U>(){
			@Override
			public void onResult(List<U> objects) {
				//When the internal cb is called, it will in turn call the cb that was passed into this function
				if(cb!=null){
					cb.onResult(objects.get(0));	
				}
			}

			@Override
			public void onError(final IBMDataException error) {
				if(cb!=null){
					cb.onError(error);
				}
			}
		});

		// Only a Java null version blocks saving; the "null" string of a new object passes, so a
		// first save goes ahead.
		if(this.mVersion==null) {
			throw new IBMDataException(String.format(Messages.errorSaveNoVersion, "saveInBackgroundWithCallback"));
		}

		req.mUpdates=new JSONObject();
		// Serialize the given values into the request's updates
		Iterator it = values.keys();
		try {
			// Each value is converted by MBaasJSONSerialzation. An unsupported value calls
			// cb.onError and throws mid-loop, before mDirtyValues is cleared, so the dirty layer
			// stays intact.
			while(it.hasNext()){
				String key = (String) it.next();
				Object obj = values.opt(key);
				Object serialized_obj = getJSONSerializedObject(cb, obj);
				req.mUpdates.put(key,serialized_obj);
			}
		}catch(JSONException error){
			throw new IBMDataException(error);
		}
		// An identity check, so only saves of the dirty layer reset it, and reSaveInBackground
		// leaves mClientSavedValues alone. After the reset the values live in req.mUpdates, and
		// scanSaves copies them into mClientSavedValues, so getObject still finds them.
		if(values==this.mDirtyValues)
			this.mDirtyValues=new JSONObject();
		// Move dirty relation updates into the request
		req.mRelationUpdates=new JSONObject();
		it=relations.keys();
		try{
			while(it.hasNext()){
				String key=(String) it.next();
				Object relObj = relations.get(key);
				// An entry that is not an IBMDataRelation is read as a JSONObject with "add" and
				// "remove" arrays. If either array is missing, getJSONArray throws, and the throw
				// surfaces as an IBMDataException.
				if(!(relObj instanceof IBMDataRelation)){
					JSONObject updates = (JSONObject) relObj;
					req.mRelationUpdates.put(key, new RelationUpdates(updates.getJSONArray("add"), updates.getJSONArray("remove")));
					continue;
				}
				IBMDataRelation rel = (IBMDataRelation) relObj;
				// Only relations with pending changes are sent. clearUpdates runs after the copy,
				// so the next save does not send the same additions and removals again.
				if(rel.isDirty()){
					req.mRelationUpdates.put(key, rel.getUpdates());
					rel.clearUpdates();
				}
			}
		} catch (JSONException error){
			throw new IBMDataException(error);
		}
		// Appending first lets scanSaves merge this request into an earlier unsent update and
		// recompute the client-saved layers. addPendingObject then hands the object over for
		// sending.
		this.mPendingActionArray.add(req);
		this.scanSaves();
		DataServiceInternal.getSingleton().addPendingObject(object);


	}

	public < U extends IBMDataObject> void fetchIfNecessaryInBackgroundWithCallback(final IBMDataObject object, final IBMObjectResult<IBMDataObject> cb) throws IBMDataException{
		// A refresh happens only for skeletal objects. The flag is set in the callback on the
		// instance the refresh returns.
		if(!this.mIsDataAvailable) {
			this.refreshInBackground(object, new IBMObjectResult<IBMDataObject>(){
				@Override
				public void onResult(IBMDataObject object) {
					object.getInternal().mIsDataAvailable = true;
					if(cb!=null) {
						cb.onResult(object);
					}
				}

				@Override
				public void onError(IBMDataException error) {
					if(cb!=null) {
						cb.onError(error);
					}
				}
			});
		} else {
		    // Data is already present, so the callback runs at once on the calling thread and no
		    // request is queued.
		    object.getInternal().mIsDataAvailable = true;
            if(cb!=null) {
                cb.onResult(object);
            }
		}
		
	}
	
    /**
     * A cached instance is returned as is, including its availability flag. A null objectId skips
     * the cache and yields an instance with a null id.
     */
    protected static IBMDataObject getSkeletalIBMDataObject(
    		final String className,
			final String objectId) throws IBMDataException {
    	IBMDataObject obj = null;
        if(objectId != null) {
            obj = DataServiceInternal.getSingleton().objectFromCache(objectId);
            if (null != obj) {
                return obj;
            }
        }

        Class<? extends IBMDataObject> clazz = 
            DataServiceInternal.getSingleton().specializationFor(className);
        if (clazz!=null) {
            try{
                obj = clazz.newInstance();
            }catch (Exception error){
                throw new IBMDataException (error);
            }
        } else {
            obj=new IBMDataObject(className);
        }
        // These assignments override whatever a subclass constructor set, such as its own random
        // UUID. The data is marked unavailable, so reads throw until
        // fetchIfNecessaryInBackgroundWithCallback refreshes it.
        obj.getInternal().mClassName = className;
        obj.getInternal().mObjectId = objectId;
        obj.getInternal().mIsDataAvailable = false;
        
        return obj;
    }

    @SuppressWarnings({ "unchecked" })
	private <U extends IBMDataObject> Object getJSONSerializedObject(final IBMObjectResult<U> cb, Object obj) throws IBMDataException {
		IBMDataException error = null;
		// A null result means the value's type cannot be serialized. The error goes to cb and is
		// also thrown, so a caller can see it twice.
		Object serialized_obj = MBaasJSONSerialzation.getJSONSerializableObject(obj);
		if(serialized_obj == null)
		{
			String errorMessage = String.format(Messages.error_object_type_now_allowed,obj);
			error = new IBMDataException(errorMessage);
			if(cb != null){
				cb.onError(error);
			}
			throw error;
		}
		return serialized_obj;
	}

	private <U extends IBMDataObject> Object getJSONDeSerializedObject( Object obj, ArrayList<Callback<U> > cb) throws IBMDataException {
		IBMDataException error = null;
		// On failure every callback in the list gets onError before the throw. For
		// applyServerVersionFrom this is the safeCalls list passed in by the caller.
		Object deserialized_obj = MBaasJSONSerialzation.getJSONDeSerializableObject(obj);
		if(deserialized_obj == null)
		{
			String errorMessage = String.format(Messages.error_object_cannot_be_desialized,obj);
			error = new IBMDataException(errorMessage);
			if(cb != null){
				for (int i = 0;i<cb.size();i++) {
					Callback<U> cbt = (Callback<U>)cb.get(i);
					cbt.onError(error);
				}
			}
			throw error;
		}
		return deserialized_obj;
	}


	@SuppressWarnings({ "rawtypes", "unchecked" })
	public < U extends IBMDataObject> void deleteInBackground(IBMDataObject object, final IBMObjectResult<U> cb) throws IBMDataException{
		// Marked deleted before the request is queued, so reads and writes on this object throw
		// from this call on.
		this.mDeleted = true;
		DataRequest<U> req = (DataRequest<U>) DataRequest.request(DataRequest.DataRequestType.DataRequestType_Delete, object);
		req.mCallbacks=new ArrayList<Callback<U>>();
		req.mCallbacks.add(new Callback<U>(){
			@Override
			public void onResult(List<U> objects) {
				if(cb!=null){
					cb.onResult(objects.get(0));
				}
			}

			@Override
			public void onError(IBMDataException error) {
				if(cb!=null){
					cb.onError(error);
				}
			}
		});
		// Not passed through scanSaves, so nothing merges it. Earlier unsent updates stay in the
		// queue ahead of it.
		this.mPendingActionArray.add(req);
		DataServiceInternal.getSingleton().addPendingObject(object);

	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public <U extends IBMDataObject> void refreshInBackground(IBMDataObject object, final IBMObjectResult<U> cb) throws IBMDataException{
		// A read request carries no updates. Its wrapper callback passes the first returned object
		// to cb, which fetchIfNecessaryInBackgroundWithCallback relies on.
		DataRequest<U> req = (DataRequest<U>) DataRequest.request(DataRequest.DataRequestType.DataRequestType_Read,object);
		//Create an internal callback to be passed into the internal refresh request
		req.mCallbacks = new ArrayList<Callback<U>>();
		req.mCallbacks.add(new Callback<U>(){
			@Override
			public void onResult(List<U> objects) {
				if(cb!=null){
					cb.onResult(objects.get(0));
				}
			}

			@Override
			public void onError(IBMDataException error) {
				if(cb!=null){
					cb.onError(error);
				}
			}
		});
		this.mPendingActionArray.add(req);
		DataServiceInternal.getSingleton().addPendingObject(object);
	}

	@SuppressWarnings("unchecked")
	void applyServerVersionFrom(JSONObject payload, ArrayList<Callback<IBMDataObject>> safeCalls) throws IBMDataException{
		String className = payload.optString("className", null);
		String objectId = payload.optString("objectId", null);
		String version = payload.optString("version",null);
		JSONObject attrs = payload.optJSONObject("attributes");
		Time modifiedAt = null;
		Time createdAt = null;
		
		// Each timestamp is tried as RFC 3339 first. If that fails, it is read as decimal
		// milliseconds since the epoch. If it is neither, the NumberFormatException from
		// Long.parseLong is not caught here.
		String timestamp = payload.optString("modifiedAt",null);
		if(timestamp!=null && !timestamp.equals("")) {
			try {
				modifiedAt = new Time() ;
				modifiedAt.parse3339(timestamp);
			}catch(TimeFormatException error){
				modifiedAt = new Time();
				modifiedAt.set(Long.parseLong(timestamp,10));
			}
		}
		timestamp = payload.optString("createdAt",null);
		if(timestamp!=null && !timestamp.equals("")){
			try{
				createdAt = new Time();
				createdAt.parse3339(timestamp);
			} catch(TimeFormatException error){
				createdAt = new Time();
				createdAt.set(Long.parseLong(timestamp,10));
			}
		}
		// The required fields are checked after the timestamps are parsed, but before anything on
		// this object changes.
		if( className==null ){
			throw new IBMDataException(String.format(Messages.errorObjectNoClassName, "applyServerVersionFrom")); 
		}
		if( objectId ==null ){
			throw new IBMDataException(String.format(Messages.errorObjectNoId, "applyServerVersionFrom"));
		}
		if( version ==null ){
			throw new IBMDataException(String.format(Messages.errorSaveNoVersion, "applyServerVersionFrom"));
		}
		if( attrs ==null ){
			throw new IBMDataException(String.format(Messages.errorObjectNoAttributes, "applyServerVersionFrom"));
		}
		// Adopting a class name is allowed only when none is set or it matches; a differing
		// objectId is not checked.
		if(!(this.mClassName==null || this.mClassName.equals(className))){
			throw new IBMDataException(String.format(Messages.errorObjectImmutableChange,
                    this.mObjectId, objectId)); 
		}

		// The server layer is replaced before the loop. A deserialization failure part way through
		// leaves it partly filled, while className, objectId and version keep their old values.
		this.mServerVersion=new JSONObject();
		Iterator it=attrs.keys();
		try{
			while(it.hasNext()){
				String key = (String) it.next();
				Object value = attrs.opt(key);
				Object deserialized_object = getJSONDeSerializedObject(value,safeCalls);
				this.mServerVersion.put(key, deserialized_object);
			}
		} catch (JSONException error){
			throw new IBMDataException(error);
		}
		// Header fields are assigned only after every attribute has been deserialized.
		this.mClassName=className;
		this.mObjectId=objectId;
		this.mVersion=version;
		this.mModifiedAt=modifiedAt;
		this.mCreatedAt=createdAt;
	}	

	/**
	 * Runs in two passes. The first merges unsent update requests; the second rebuilds
	 * mClientSavedValues and mClientSavedRelations from every update still queued.
	 */
	void scanSaves() throws IBMDataException {
		try{
			List<DataRequest> pendingUpdates = new ArrayList<DataRequest>();
			DataRequest req;
			// Consolidate pending saves
			for(DataRequest r:this.mPendingActionArray){
				if(r.getRequestType()==DataRequest.DataRequestType.DataRequestType_Update){
					pendingUpdates.add(r);
				}
			}
			req=null;
			// The first unsent update becomes the target. Later unsent ones copy their keys in,
			// with later values winning, and merge their relation updates. They also hand over
			// their callbacks and leave the queue. Example: sent A {x:1}, unsent B {x:2}, unsent C
			// {x:3,y:4} leave A and B {x:3,y:4}, and B then holds the callbacks of both B and C.
			for(DataRequest r:pendingUpdates){
				if(!r.isSent()){
					if(null==req){
						req=r;
					} else {
						Iterator it=r.mUpdates.keys();
						while(it.hasNext()){
							String key=(String) it.next();
							req.mUpdates.put(key, r.mUpdates.opt(key));
						}
						it=r.mRelationUpdates.keys();
						while(it.hasNext()){
							String key=(String) it.next();
							if(null==req.mRelationUpdates.opt(key)){
								req.mRelationUpdates.put(key, new RelationUpdates());
							}	

							RelationUpdates u = (RelationUpdates) req.mRelationUpdates.get(key);
							u.merge((RelationUpdates) r.mRelationUpdates.opt(key));
						}
						req.mCallbacks.addAll(r.mCallbacks);
						r.mCallbacks.clear();
						// Removing from mPendingActionArray is fine here because the loop walks
						// the separate pendingUpdates list.
						this.mPendingActionArray.remove(r);
					}
				}
			}


			// Calculate the union of saved but not acknowledged updates
			pendingUpdates = new ArrayList<DataRequest>();
			// Sent updates count as well. In the example above, A {x:1} then B {x:3,y:4} give a
			// client-saved layer of {x:3,y:4}, because later requests overwrite earlier keys.
			for(DataRequest r:this.mPendingActionArray){
				if(r.getRequestType()==DataRequest.DataRequestType.DataRequestType_Update){
					pendingUpdates.add(r);
				}
			}
			JSONObject newSavedValues = new JSONObject();
			JSONObject newSavedRelations = new JSONObject();

			for(DataRequest r:pendingUpdates){
				Iterator it=r.mUpdates.keys();
				while(it.hasNext()){
					String key=(String) it.next();
					newSavedValues.put(key, r.mUpdates.opt(key));
				}

				it=r.mRelationUpdates.keys();
				while(it.hasNext()){
					String key=(String) it.next();
					if(null==newSavedRelations.opt(key)){
						newSavedRelations.put(key, new RelationUpdates());
					}
					RelationUpdates u = (RelationUpdates) newSavedRelations.get(key);
					u.merge((RelationUpdates) r.mRelationUpdates.opt(key));
				}
			}
			// The two layers are replaced wholesale, so they always mirror exactly the update
			// requests left in the queue.
			this.mClientSavedValues=newSavedValues;
			this.mClientSavedRelations=newSavedRelations;
		} catch(JSONException error){
			throw new IBMDataException(error);	
		}


	}

	@SuppressWarnings("unchecked")
	public List<String> allKeys() throws IBMDataException {
		if( !this.mIsDataAvailable) {
			throw new IBMDataException(String.format(Messages.errorObjectNotFetched,"allKeys"));
		}
		if(this.mDeleted) {
			throw new IBMDataException(String.format(Messages.errorObjectDeleted,"allKeys"));
		}
		// Keys come in layer order: server, then client-saved, then dirty, without duplicates.
		// Keys set to null still appear, because setObject stores JSONObject.NULL.
		List<String> list=new ArrayList<String>();
		Iterator<String> iter = (Iterator<String>) this.mServerVersion.keys();
		if( iter !=null){
			while(iter.hasNext()) {
				list.add(iter.next());
			}
		}
		iter = (Iterator<String>) this.mClientSavedValues.keys();
		if( iter !=null){
			while(iter.hasNext()){
				String key= (String) iter.next();
				if(!list.contains(key))
					list.add(key);
			}
		}
		iter = (Iterator<String>)this.mDirtyValues.keys();
		if(iter != null){
			while(iter.hasNext()){
				String key=(String) iter.next();
				if(!list.contains(key))
					list.add(key);
			}
		}
		return list;
	}

	public Object getObject(String key) throws IBMDataException {
		if( !this.mIsDataAvailable ) {
			throw new IBMDataException(String.format(Messages.errorObjectNotFetched, "getObject"));
		}
		if( this.mDeleted ) {
			throw new IBMDataException(String.format(Messages.errorObjectDeleted, "getObject"));
		}
		// The newest layer wins: dirty, then client-saved, then server. A key cleared with
		// setObject(key, null) holds JSONObject.NULL, which opt returns as non-null, so it does
		// not fall through to older values.
		Object ret = this.mDirtyValues.opt(key);
		if(ret==null) {
			ret=this.mClientSavedValues.opt(key);
		}
		if(ret==null) {
			ret=this.mServerVersion.opt(key);
		}
		return ret;
	}

	public void setObject(String key, Object obj) throws IBMDataException{
		if( !this.mIsDataAvailable ) {
			throw new IBMDataException(String.format(Messages.errorObjectNotFetched, "setObject"));
		}
		if( this.mDeleted ){
			throw new IBMDataException(String.format(Messages.errorObjectDeleted, "setObject"));
		}
		if(obj==null) {
			// org.json's put with a null value removes the key. Storing JSONObject.NULL instead
			// records the clearing as an explicit update that gets sent.
			obj=JSONObject.NULL;
		}
		try{
			this.mDirtyValues.put(key, obj);
		} catch(JSONException error){
			throw new IBMDataException(error);
		}
	}

	@SuppressWarnings("rawtypes")
	public < U extends IBMDataObject> void reSaveInBackground(IBMDataObject object, final IBMObjectResult<U> cb) throws IBMDataException{
		// Resends the union of all unacknowledged values and relations. mDirtyValues is untouched
		// because processSaves clears only the layer it was given by identity.
		this.processSaves(object,cb,this.mClientSavedValues,this.mClientSavedRelations);
	}

	/**
	 * Converts IBMDataObject to JSON for use in local store of meta data service
	 * @return
	 * @throws IBMDataException
	 */
	protected JSONObject toJSONForLocalStore() throws IBMDataException {
		// mRelations and mPendingActionArray are not written. Pending relation changes survive
		// only through mClientSavedRelations, and null fields are stored as JSONObject.NULL.
		JSONObject sqlitePayload = new JSONObject();

		try {
			sqlitePayload.put("mServerVersion", this.mServerVersion);
			sqlitePayload.put("mClientSavedValues", this.mClientSavedValues);
			sqlitePayload.put("mClientSavedRelations", this.mClientSavedRelations);
			sqlitePayload.put("mDirtyValues", this.mDirtyValues);
			sqlitePayload.put("mClassName", this.mClassName);
			sqlitePayload.put("mObjectId", this.mObjectId);
			sqlitePayload.put("mVersion", (this.mVersion==null)? JSONObject.NULL : this.mVersion);
			sqlitePayload.put("mIsDataAvailable", this.mIsDataAvailable);
			sqlitePayload.put("mDeleted", this.mDeleted);
			sqlitePayload.put("mModifiedAt", (this.mModifiedAt==null)? JSONObject.NULL : this.mModifiedAt.toString());
			sqlitePayload.put("mCreatedAt", (this.mCreatedAt==null)? JSONObject.NULL : this.mCreatedAt.toString());
		} catch (JSONException error){
			throw new IBMDataException(error);
		}
		
		return sqlitePayload;
	}
	
    /**
     * Sets clientClasseName, instances variables of a bare bones IBMDataObject 
     * that have been gutted and saved to local store
     * @return
     * @throws IBMDataException
     */
	protected IBMDataObject populateInstanceFromLSJson(IBMDataObject dsObject, JSONObject localStorePayload, String className)
	        throws IBMDataException {

	    // Fills the internal state of dsObject, not necessarily this instance.
	    // createDSObjectFromLocalStoreJson passes an object together with its own internal, so
	    // both are the same there.
	    DataServiceObjectInternal dsInternal = dsObject.getInternal();
	    dsInternal.mClassName = className;
        dsInternal.mObjectId = localStorePayload.optString("mObjectId", null);
    
        // A missing mVersion becomes the "null" string, so the restored object is treated as never
        // saved.
        dsInternal.mVersion =
                localStorePayload.optString("mVersion", "null");
        
        // The booleans are written by toJSONForLocalStore and read back through optString and
        // parseBoolean; any text other than "true" gives false.
        dsInternal.mIsDataAvailable = Boolean.parseBoolean(
                localStorePayload.optString("mIsDataAvailable"));
        dsInternal.mDeleted = Boolean.parseBoolean(
                localStorePayload.optString("mDeleted"));
                
        String ts = localStorePayload.optString("mModifiedAt",null);
        dsInternal.mModifiedAt = ts.equals("null") ? null : timeFromLocalStore(ts); 
        ts = localStorePayload.optString("mCreatedAt");
        dsInternal.mCreatedAt =
                (ts.equals("null")) ? null : timeFromLocalStore(ts);

        // optJSONObject gives null for a missing key, so a payload without a layer leaves that
        // field null. mRelations is not restored and keeps the empty object from construction.
        dsInternal.mDirtyValues =
                localStorePayload.optJSONObject("mDirtyValues");
        dsInternal.mServerVersion =
                localStorePayload.optJSONObject("mServerVersion");

        dsInternal.mClientSavedValues =
                localStorePayload.optJSONObject("mClientSavedValues");

        dsInternal.mClientSavedRelations = 
                localStorePayload.optJSONObject("mClientSavedRelations");
        return dsObject;
	}

	private static Time timeFromLocalStore(String ts) {
		// Expects the layout of Time.toString as written by toJSONForLocalStore: 15 characters of
		// date and time, then the timezone up to the first '('.
		Time t = new Time(ts.substring(15, ts.indexOf('(')));
		t.parse(ts.substring(0, 15));
		return t;
	}

    /**
     * Locally persists IBMDataObject to sqlite
     * @throws IBMDataException
     */
    protected void persistLocal() throws IBMDataException {
        // The row is keyed by object id and class name. The whole state, including the three value
        // layers, is stored as one JSON document.
        JSONObject jObj = this.toJSONForLocalStore();
        BaasSqliteClientAdpater sqliteAdapter = getSqliteAdpater();
        String id = this.getObjectId();
        String classType = this.getClassName();
        sqliteAdapter.insertOrReplaceIntoJSONCollection(id, classType, jObj);
    }
    
    /**
     * Gets sqlite adapter created by PelmeRixImpl
	 * TODO: Get rid of this if and when we stop synchronous persistence of offline pending data
     */
	private static BaasSqliteClientAdpater getSqliteAdpater()
	        throws IBMDataException {
		// Throws errorObjectNoId's sibling error_local_store_not_initialized when the manager has
		// no adapter yet, so every local-store path fails the same way.
		PelmeRixImpl mgr = PelmeRixImpl.getSingleton();
	    BaasSqliteClientAdpater sqliteAdapter =
                mgr.getSQLiteAdapter();
        if(sqliteAdapter==null){
            throw new IBMDataException(
                    String.format(Messages.error_local_store_not_initialized,
                            "getSqliteAdpater"));
        }
        return sqliteAdapter;
	}

	private static IBMDataObject createDSObjectFromLocalStoreJson(
	        JSONObject localStoreJson) throws IBMDataException {

        String className = localStoreJson.optString("mClassName",null);
        // Always builds a generic IBMDataObject, even when a subclass is registered for the class
        // name. The UUID from the constructor is overwritten by the stored id.
        IBMDataObject dsObject = new IBMDataObject(className);
        DataServiceObjectInternal dsInternal = dsObject.getInternal();
        dsInternal.populateInstanceFromLSJson(dsObject,localStoreJson,className);

        return dsObject;
	}
	
	/**
     * Gets all objects from local store
     * TODO: Get rid of this if and when we stop synchronous persistence of 
     *       offline pending data
     */
	protected static IBMDataObject[] getAllObjectsFromLocalStore()
	        throws IBMDataException {
	    BaasSqliteClientAdpater sqliteAdapter = getSqliteAdpater();
	    JSONArray jArr = sqliteAdapter.selectAllJSONObjectsFromCollection();

        // Reads every stored row, then clears the whole collection. The restored objects exist
        // only in memory until they are persisted again. A JSON read error throws before the
        // clear, so the rows remain.
        IBMDataObject[] dsArray = new IBMDataObject[jArr.length()];
	    try{
	        for(int i = 0; i < jArr.length(); i++){
	            JSONObject jObj = jArr.getJSONObject(i);
                dsArray[i] = createDSObjectFromLocalStoreJson(jObj);
	        }
        }catch(JSONException je){
            throw new IBMDataException(je);
        }
	    // Delete once you've added them to the dataset
	    clearLocalPersistence();
	    return dsArray;
	}
	
	/**
	 * Gets rid of contents of offline pending table
	 * TODO: Get rid of this if and when we stop synchronous
	 *       persistence of offline pending data
	 * @throws IBMDataException
	 */
	public static void clearLocalPersistence() throws IBMDataException {
	    // Removes every row of the pending-object collection, not just rows for one class.
	    BaasSqliteClientAdpater sqliteAdapter = getSqliteAdpater();
        sqliteAdapter.deleteAllFromJSONCollection();
	}

	/**
	 * Writes objects in pendingObjectQueue to local store on background thread 
	 */
	static class PendingObjectPersistenceHelper extends AsyncTask {
	    /**
	     * Expected parameters: params[0] is the PelmeRixImpl manager, params[1] the
	     * DataServiceInternal, and params[2] an OperationType. For WRITE_TO_LS, params[3] is the
	     * list of objects to persist.
	     */
	    private static final String TAG="PendingObjectPersistenceHelper:";
	    PelmeRixImpl mMgr;
	    DataServiceInternal mDsInternal;

	    public enum OperationType { READ_FROM_LS,
	                                WRITE_TO_LS,
	                                UNKNOWN};

	    /**
	     * mMgr and mDsInternal are set only in doInBackground, from the task parameters.
	     */
	    public PendingObjectPersistenceHelper(){
	    }

	    @Override
		protected Object doInBackground(Object... params) {
			// A task cancelled before it starts returns null, so onPostExecute does nothing.
			if (isCancelled()) return null;

			ArrayList<IBMDataObject> tempList=null;
			mMgr = (PelmeRixImpl) params[0];
			mDsInternal = (DataServiceInternal) params[1];
			Object retVal = null;
			
            // The returned adapter is discarded; the later calls fetch it again through
            // getSqliteAdpater.
            mMgr.getSQLiteAdapter();
			// Only READ_FROM_LS produces a result. WRITE_TO_LS and UNKNOWN return null, so only
			// reads reach onPostExecute's hand-off.
			if(params[2] == OperationType.READ_FROM_LS ) {
				retVal = getArrayOfObjectsFromLS();
			} else if(params[2] == OperationType.WRITE_TO_LS){
				tempList = (ArrayList<IBMDataObject>) params[3];
				writePendingObjectToLS(tempList);
			}
			return retVal;

		}
		
		protected static void writePendingObjectToLS(ArrayList<IBMDataObject> tempList) {
			IBMDataObject ibmObj = null;
			// Each object is persisted on its own. A failure is logged and the loop moves on, so
			// one bad object does not stop the rest.
			for(int i=0; i < tempList.size(); i++){
				ibmObj = tempList.get(i);
				try {
					ibmObj.getInternal().persistLocal();
				} catch (IBMDataException e) { // TODO: Log this to somewhere else?
					Log.d(TAG, e.getMessage());
				}
			}
		}
		
	    protected static IBMDataObject[] getArrayOfObjectsFromLS() {
            IBMDataObject[] ibmDataObjectArray = null;
            try {
                // Errors are logged and null is returned, which onPostExecute treats the same as
                // having nothing to restore.
                ibmDataObjectArray = 
                        getAllObjectsFromLocalStore();
            } catch (IBMDataException e) { // TODO: Log this to somewhere else?
                Log.d(TAG, e.getMessage());
            }
            return ibmDataObjectArray;
        }

	    @Override
	    protected void onPostExecute(Object result){
	        // Runs on the main thread after doInBackground. A non-null result is the array read
	        // from the store, and it is handed to the service's pending-object queue.
	        if (result != null) {
	            super.onPostExecute(result);
	            mDsInternal.addToPendingObjectQueueFromLocalStore((IBMDataObject[]) result);
	        }
	    }
	}
}
