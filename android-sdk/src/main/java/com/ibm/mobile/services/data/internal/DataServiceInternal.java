/*
 * Runs the data-object service: reads, saves, deletes, queries and counts are queued as
 * DataRequest entries, each is turned into a JSON message for the service named dataobject and
 * sent through the PelmeRixImpl instance from IBMData.getSingleton, and the reply is routed to the
 * request's callbacks. Object actions are kept in each object's mPendingActionArray, with the
 * object listed in mPendingObjects, while queries and counts are kept in mPendingQueries. The
 * entry points and the reply handlers end by calling processPending, which sends whatever is not
 * yet sent, so each reply moves its queue forward. The class also keeps a weak id-to-object cache,
 * delegates told about save results and conflicts, a class-name map for specialization classes,
 * and hooks that write the pending-object queue to a local store and restore it.
 */
package com.ibm.mobile.services.data.internal;

import com.ibm.mobile.services.core.internal.IBMLogger;
import com.ibm.mobile.services.data.IBMData;
import com.ibm.mobile.services.data.IBMDataException;
import com.ibm.mobile.services.data.IBMDataObject;
import com.ibm.mobile.services.data.IBMDataObjectDelegate;
import com.ibm.mobile.services.data.IBMQuery;
import com.ibm.mobile.services.data.IBMQueryCondition;
import com.ibm.mobile.services.data.internal.utils.Messages;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance reports version 0.0 and the service name dataobject, and getSingleton returns the
 * instance already registered under that name if there is one.
 */
public final class DataServiceInternal implements DataServiceInstance {
    private final static int MAJOR = 0;
    private final static int MINOR = 0;
    private final static String SERVICE_NAME = "dataobject";

    private final static String TAG = DataServiceInternal.class.getSimpleName();
    private final int mMajor;
    private final int mMinor;
    private final String mServiceName;
    
    /**
     * Guarded by this object's monitor: add, remove and snapshot are all synchronized, and callers
     * iterate over snapshots rather than over the set itself.
     */
    private final Set<IBMDataObjectDelegate> mObjectDelegates = new HashSet<IBMDataObjectDelegate>();
    /**
     * Holds weak references, so an entry does not keep its object alive; entries whose referent
     * has been collected stay in the map until cleanupCache removes them.
     */
    private final Map<String, WeakReference<IBMDataObject>> mObjectCacheById = new HashMap<String, WeakReference<IBMDataObject>>();
    /**
     * Query and count requests that are waiting to be sent or waiting for a reply; a request is
     * removed only by its reply handler, so sent requests stay here until the server answers.
     */
    private final List<DataRequest> mPendingQueries = Collections.synchronizedList(new ArrayList<DataRequest>());
    /**
     * Objects with at least one queued action. Iteration happens inside
     * synchronized(mPendingObjects), because a synchronized list does not lock its iterator by
     * itself.
     */
    private final List<IBMDataObject> mPendingObjects = Collections.synchronizedList(new ArrayList<IBMDataObject>());
    /**
     * Maps a server-side class name to the IBMDataObject subclass registered for it. Not
     * synchronized, unlike the other collections.
     */
    private final Map<String, Class<? extends IBMDataObject>> mSpecializationClasses = new HashMap<String, Class<? extends IBMDataObject>>();
    /**
     * Counts calls to registerWithObjectCache since the last cache cleanup; compared against
     * MAX_COUNT.
     */
    private int collectGarbageForCacheCount = 0;
    private final int MAX_COUNT = 400;

    /**
     * Looks the service up by name on the shared PelmeRixImpl instance and, on the first call,
     * creates this service and registers it as a local service there.
     */
    public static DataServiceInternal getSingleton() {

        PelmeRixImpl baas = IBMData.getSingleton();

        DataServiceInstance dataService = baas.serviceByName(SERVICE_NAME);
        if (dataService == null) {
            dataService = new DataServiceInternal();

            baas.registerLocalService(dataService);
        }

        // The cast assumes the service registered under dataobject is this class.
        return (DataServiceInternal) dataService;
    }

    private DataServiceInternal() {
        mMajor = MAJOR;
        mMinor = MINOR;
        mServiceName = SERVICE_NAME;
    }

    @Override
    public int getMajor() {
        return mMajor;
    }

    @Override
    public int getMinor() {
        return mMinor;
    }

    @Override
    public String getServiceName() {
        return mServiceName;
    }

    /**
     * Handles replies for both query and count requests; req.getRequestType tells the two apart,
     * and the request is dropped from mPendingQueries once it has been answered.
     */
    final private class QueryMessageCallback implements JSONCallback {

        private final DataRequest req;
        private final PelmeRixImpl baas;
        private final String TAG = QueryMessageCallback.class.getSimpleName();

        private QueryMessageCallback(DataRequest req, PelmeRixImpl baas) {
            this.req = req;
            this.baas = baas;
        }

        public void onResult(DataServiceMessage msg, JSONObject json) {
            // optString with no default returns an empty string when status is missing, so a reply
            // without a status is treated as an error.
            String status = json.optString("status");

            try {
                if (!"success".equalsIgnoreCase(status)) {
                    throw new IBMDataException(String.format(Messages.errorNoUnknownStatus, "createQueryMessage", status));
                }

                // A count reply carries its number at object.count. A reply without an object
                // entry throws inside the try and is reported to the callbacks through the catch
                // below.
                if (req.getRequestType() == DataRequest.DataRequestType.DataRequestType_Count){
                    Integer iCount = json.optJSONObject("object").getInt("count");
                    synchronized (req.mCallbacks) {
                        for (IntegerCallback callback : (List<IntegerCallback>) req.getCallbacks())
                            callback.onResult(iCount);
                    }
                }
                else {
                    // A query reply carries an array of raw objects; each one is built into an
                    // IBMDataObject by objectFromPayload, and the whole list goes to every
                    // callback.
                    JSONArray objectList = json.optJSONArray("object");
                    List<IBMDataObject> newObjects = new ArrayList<IBMDataObject>();
                    for (int i = 0; i < objectList.length(); i++) {
                        JSONObject rawObj = objectList.optJSONObject(i);
                        IBMDataObject obj = IBMDataObject.objectFromPayload(rawObj);
                        newObjects.add(obj);
                    }
                    synchronized (req.mCallbacks) {
                        for (ObjectListCallback<IBMDataObject> callback : (List<ObjectListCallback<IBMDataObject>>) req.mCallbacks)
                            callback.onResult(newObjects);
                    }
                }

                // The request is removed before processPending runs, so the queue no longer holds
                // an answered request when the next round of sending starts.
                mPendingQueries.remove(req);
                processPending();
            } catch (Exception error) {
                mPendingQueries.remove(req);
                if (req.mCallbacks != null) {
                    synchronized (req.mCallbacks) {
                        for (BaseCallback cb : (List<BaseCallback>) req.mCallbacks) {
                            cb.onError((new IBMDataException(error)));
                        }
                    }
                }
            }
        }

        public void onError(DataServiceMessage msg, IBMDataException error) {
            // A timeout is retried while the message's retry count is below 5; for example, at
            // count 3 the message is resent later and the callbacks hear nothing, but at count 5
            // control falls through to the error path.
            switch (error.getCode()) {
                case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                    int retryCount = msg.getRetryCount();
                    if (msg.getRetryCount() < 5) {
                        IBMLogger.d(TAG, "Message failed to send due to timeout. Retry count: " + retryCount + "Max: " + 5);
                        // Resending is left to the PelmeRixImpl instance; the request stays in
                        // mPendingQueries while the retry is scheduled.
                        baas.retryRequestLater(msg);
                    }
                    try {
                        processPending();
                    } catch (IBMDataException e) {
                        IBMLogger.e(TAG, e.getMessage(), e);
                    }
                    if (retryCount < 5) {
                        break;
                    }
                    // no retries left: fall through to the error callback
                default:  //call error callback
                    if (req.mCallbacks != null) {
                        synchronized (req.mCallbacks) {
                            for (BaseCallback cb : (List<BaseCallback>) req.mCallbacks) {
                                cb.onError(error);
                            }
                        }
                    }
                    // On a final error the request leaves the queue, so processPending will not
                    // build a new message for it.
                    mPendingQueries.remove(req);
            }

        }
    }

    /**
     * Handles the reply to a delete request by notifying the callbacks with the deleted object,
     * then removing the request from that object's action list.
     */
    final private class DeleteMessageCallback implements JSONCallback {

        private final PelmeRixImpl baas;
        private final DataRequest req;
        private final String TAG = DeleteMessageCallback.class.getSimpleName();

        private DeleteMessageCallback(PelmeRixImpl baas, DataRequest req) {
            this.baas = baas;
            this.req = req;
        }

        public <U extends IBMDataObject> void onResult(DataServiceMessage msg, JSONObject json) {
            // Here a missing status defaults to success, unlike the query handler.
            String status = json.optString("status", "success");

            try {
                if (!"success".equalsIgnoreCase(status)) {
                    throw new IBMDataException(String.format(Messages.errorNoUnknownStatus, "createDeleteMessage", status));
                }

                if (req.mCallbacks != null) {
                    synchronized (req.mCallbacks) {
                        for (ObjectCallback<U> callback : (List<ObjectCallback<U>>)(Object)req.mCallbacks)
                            callback.onResult((U)req.getObject());
                    }
                }

                // Dropping this request lets the object's next queued action move to the head of
                // mPendingActionArray; the object leaves mPendingObjects only when none are left.
                req.getObject().getInternal().mPendingActionArray.remove(req);
                if (req.getObject().getInternal().mPendingActionArray.isEmpty()) {
                    DataServiceInternal.this.mPendingObjects.remove(req.getObject());
                }

                // Sends the object's next action, if any, and any other unsent requests.
                processPending();

            } catch (IBMDataException error) {
                if (req.mCallbacks != null) {
                    synchronized (req.mCallbacks) {
                        for (BaseCallback cb : (List<BaseCallback>) req.mCallbacks) {
                            cb.onError(error);
                        }
                    }
                }
            }

        }

        /**
         * A timeout is resent with no retry limit. Any other error reaches the callbacks, and the
         * request is removed from the object's action list so the following action can be sent.
         */
        public void onError(DataServiceMessage msg, IBMDataException error) {
            switch (error.getCode()) {
                case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                    baas.retryRequestLater(msg);
                break;
                default:  //call error callback
                    if (req.mCallbacks != null) {
                        synchronized (req.mCallbacks) {
                            for (BaseCallback cb : (List<BaseCallback>) req.mCallbacks) {
                                cb.onError(error);
                            }
                        }
                    }
                    req.getObject().getInternal().mPendingActionArray.remove(req);
            }

            // Runs after either branch, so the queues keep moving after a failed delete.
            try {
                processPending();
            } catch (IBMDataException e) {
                IBMLogger.e(TAG, e.getMessage(), e);
            }
        }

    }

    /**
     * Handles the reply to an update (save) request; the server answers with success, conflict or
     * deleted, and each outcome is reported to the request callbacks and the registered delegates.
     */
    final private class SaveMessageCallback implements JSONCallback {

        private final DataRequest req;
        private final String TAG = SaveMessageCallback.class.getSimpleName();

        private SaveMessageCallback(DataRequest req) {
            this.req = req;
        }

        /**
         * The server copy is applied first and scanSaves runs before anything is notified, so the
         * callbacks and the delegates' saveSuccess see the object in its updated state.
         */
        private <U extends IBMDataObject> void handleSuccess (JSONObject newObject) throws IBMDataException {
            req.getObject().getInternal().applyServerVersionFrom(newObject, (ArrayList) req.mCallbacks);
            req.getObject().getInternal().scanSaves();

            if (req.mCallbacks != null) {
                synchronized (req.mCallbacks) {
                    for (ObjectCallback<U> callback : (List<ObjectCallback<U>>)(Object)req.getCallbacks())
                        callback.onResult((U)req.getObject());
                }
            }

            for (IBMDataObjectDelegate del : delegatesSnapshot()) {
                del.saveSuccess(req.getObject());
            }
        }

        /**
         * A missing status defaults to success; the object field may be absent, which matters only
         * on the conflict and deleted paths, where it is checked for null.
         */
        public <U extends IBMDataObject> void onResult(DataServiceMessage msg, JSONObject json) {
            String status = json.optString("status", "success");
            JSONObject newObject = json.optJSONObject("object");

            IBMLogger.d(TAG,"Status: " + status);

            try {
                // Any status other than success, deleted or conflict (case-insensitive) is
                // reported to the callbacks as an error, and the request stays in the object's
                // action list.
                if (!"success".equalsIgnoreCase(status) && !"deleted".equalsIgnoreCase(status) && !"conflict".equalsIgnoreCase(status)) {
                    throw new IBMDataException(String.format(Messages.errorNoUnknownStatus, "createSaveMessage", status));
                }

                // Removed before branching, so the conflict path's clear and the emptiness check
                // below both see the list without this request.
                req.getObject().getInternal().mPendingActionArray.remove(req);

                if ("success".equalsIgnoreCase(status)) {
                    handleSuccess (newObject);
                } else { //notify the delegate of the conflict
                    // A conflict status maps to SAVE; a deleted status maps to DELETE and also
                    // marks the object deleted.
                    IBMDataObjectDelegate.DataConflictType conflictType;
                    if ("conflict".equalsIgnoreCase(status)) {
                        conflictType = IBMDataObjectDelegate.DataConflictType.SAVE;
                    }
                    else {  //deleted
                        conflictType = IBMDataObjectDelegate.DataConflictType.DELETE;
                        req.getObject().getInternal().setDeleted(true);
                    }

                    // If we got a new object back, apply its values.
                    if (newObject != null) {
                        req.getObject().getInternal().applyServerVersionFrom(newObject, (ArrayList) req.mCallbacks);
                    }

                    // The unsaved and client-saved values are captured before both are reset to
                    // empty, so delegates get the values that were lost in the conflict.
                    JSONObject dirtyValues = req.getObject().getInternal().mDirtyValues;
                    JSONObject savedValues = req.getObject().getInternal().mClientSavedValues;
                    req.getObject().getInternal().mDirtyValues = new JSONObject();
                    req.getObject().getInternal().mClientSavedValues = new JSONObject();
                    // Clearing drops every queued action for this object, not just this one, so
                    // the check further down always takes the object out of mPendingObjects after
                    // a conflict.
                    req.getObject().getInternal().mPendingActionArray.clear();

                    // The JSON values are copied into plain maps only when some delegate is
                    // registered; saveConflict receives the client-saved map before the dirty map.
                    if (!mObjectDelegates.isEmpty()) {
                        Map<String, Object> dv = new HashMap<String, Object>();
                        Iterator<String> it = dirtyValues.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            dv.put(key, dirtyValues.opt(key));
                        }

                        Map<String, Object> sv = new HashMap<String, Object>();
                        it = savedValues.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            sv.put(key, savedValues.opt(key));
                        }

                        for (IBMDataObjectDelegate del : delegatesSnapshot()) {
                            del.saveConflict(req.getObject(), conflictType, sv, dv);
                        }
                    }

                    // After a conflict the callbacks still get onResult, with the object in its
                    // server state, rather than onError.
                    if (req.mCallbacks != null) {
                        synchronized (req.mCallbacks) {
                            for (ObjectCallback<U> callback : (List<ObjectCallback<U>>) (Object) req.mCallbacks)
                                callback.onResult((U) req.getObject());
                        }
                    }
                }

                // The object leaves the pending set only when it has no queued actions left;
                // otherwise processPending sends its next action.
                if (req.getObject().getInternal().mPendingActionArray.isEmpty()) {
                    DataServiceInternal.this.mPendingObjects.remove(req.getObject());
                }

                processPending();

            } catch (IBMDataException error) {
                if (req.mCallbacks != null) {
                    synchronized (req.mCallbacks) {
                        for (BaseCallback cb : (List<BaseCallback>) req.mCallbacks) {
                            cb.onError(error);
                        }
                    }
                }
            }

        }

        /**
         * On a timeout the request stays at the head of the object's action list and only its
         * message is cleared, so the next processPending can build a fresh message and send it. On
         * any other error the request is dropped and the callbacks are notified.
         */
        public void onError(DataServiceMessage msg, IBMDataException error) {
            try {
                switch (error.getCode()) {
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        //create a new message for this request
                        req.clearMessage();
                    break;
                    default:  //call error callback
                        req.getObject().getInternal().mPendingActionArray.remove(req);
                        if (req.mCallbacks != null) {
                            synchronized (req.mCallbacks) {
                                for (BaseCallback cb : (List<BaseCallback>) req.mCallbacks) {
                                    cb.onError(error);
                                }
                            }
                        }
                }
                processPending();

            } catch (IBMDataException e) {
                IBMLogger.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Handles the reply to a read request, which is sent as a query by object id; the first
     * returned object becomes the new state of the local object.
     */
    final private class ReadMessageCallback implements JSONCallback {

        private final DataRequest req;
        private final PelmeRixImpl baas;
        private final String TAG = ReadMessageCallback.class.getSimpleName();

        private ReadMessageCallback(DataRequest req, PelmeRixImpl baas) {
            this.req = req;
            this.baas = baas;
        }

        public <U extends IBMDataObject> void onResult(DataServiceMessage msg, JSONObject json) {
            String status = json.optString("status", "success");
            JSONArray objectArray = json.optJSONArray("object");
            // Only the first element of the object array is used; a missing or empty array leaves
            // newObject null, which is reported as an error below.
            JSONObject newObject = objectArray != null ? objectArray.optJSONObject(0) : null;

            try {
                if (!"success".equalsIgnoreCase(status) || newObject == null) {
                    throw new IBMDataException(String.format(Messages.errorNoUnknownStatus, "createSaveMessage", status));
                }

                // The server copy is applied before the callbacks run, so they receive the
                // refreshed object.
                req.getObject().getInternal().applyServerVersionFrom(newObject, (ArrayList) req.mCallbacks);

                if (req.mCallbacks != null) {
                    synchronized (req.mCallbacks) {
                        for (ObjectCallback<U> callback : (List<ObjectCallback<U>>) (Object) req.mCallbacks)
                            callback.onResult((U) req.getObject());
                    }
                }

                // Same ordering as the other object handlers: the callbacks run first, then the
                // request leaves the action list, and the object leaves the pending set only when
                // its list is empty.
                req.getObject().getInternal().mPendingActionArray.remove(req);
                if (req.getObject().getInternal().mPendingActionArray.isEmpty()) {
                    DataServiceInternal.this.mPendingObjects.remove(req.getObject());
                }

                processPending();

            } catch (IBMDataException error) {
                if (req.mCallbacks != null) {
                    synchronized (req.mCallbacks) {
                        for (BaseCallback cb : (List<BaseCallback>) req.mCallbacks) {
                            cb.onError(error);
                        }
                    }
                }
            }

        }

        /**
         * A timeout is resent with no retry limit; any other error goes to the callbacks and drops
         * the request from the object's action list. processPending runs in both branches.
         */
        public void onError(DataServiceMessage msg, IBMDataException error) {
            switch (error.getCode()) {
                case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                    baas.retryRequestLater(msg);
                    try {
                        processPending();
                    } catch (IBMDataException e) {
                        IBMLogger.e(TAG, e.getMessage(), e);
                    }

                break;
                default:  //call error callback
                    if (req.mCallbacks != null) {
                        synchronized (req.mCallbacks) {
                            for (BaseCallback cb : (List<BaseCallback>) req.mCallbacks) {
                                cb.onError(error);
                            }
                        }
                    }
                    req.getObject().getInternal().mPendingActionArray.remove(req);
                    try {
                        processPending();
                    } catch (IBMDataException e) {
                        IBMLogger.e(TAG, e.getMessage(), e);
                    }
            }
        }
    }

    //============================================
    public void registerSpecializationClass(Class<? extends IBMDataObject> clazz, String className) {
        // Registering a second class under the same name replaces the first;
        // unRegisterSpecializationClass returns the class removed, or null if there was none.
        mSpecializationClasses.put(className, clazz);
    }

    public Class<? extends IBMDataObject> unRegisterSpecializationClass(String className) {
        return mSpecializationClasses.remove(className);
    }

    public Class<? extends IBMDataObject> specializationFor(String className) {
        return mSpecializationClasses.get(className);
    }


    //============================================
    synchronized void registerObjectDelegate(IBMDataObjectDelegate delegate) {
        mObjectDelegates.add(delegate);
    }

    synchronized void unregisterObjectDelegate(IBMDataObjectDelegate delegate) {
        mObjectDelegates.remove(delegate);
    }

    /**
     * Returns a copy taken under the monitor, so callbacks can register or unregister delegates
     * while the snapshot is being iterated.
     */
    private synchronized List<IBMDataObjectDelegate> delegatesSnapshot() {
        return new ArrayList<IBMDataObjectDelegate>(mObjectDelegates);
    }


    //============================================
    public synchronized void registerWithObjectCache(IBMDataObject obj) throws IBMDataException {
        // Every call counts toward cleanup: on the 401st call since the last reset the count goes
        // past MAX_COUNT, cleared references are purged, and the count restarts at 0.
        collectGarbageForCacheCount++;
        if (collectGarbageForCacheCount > MAX_COUNT) {
            cleanupCache();
            collectGarbageForCacheCount = 0;
        }
        String objId = obj.getObjectId();

        // An object without an id cannot be cached and is rejected with an IBMDataException.
        if (objId == null) {
            throw new IBMDataException(String.format(Messages.errorObjectNoId, "registerWithObjectCache"));
        }

        // Check if an object with this id already exists
        WeakReference<IBMDataObject> foundObjRef = mObjectCacheById.get(objId);
        // If an entry already exists for this id, the method returns without replacing it, whether
        // its referent is this object or has been collected; only a different live object with the
        // same id is rejected as a duplicate.
        if (foundObjRef != null) {
            IBMDataObject foundObj = foundObjRef.get();
            if (foundObj != null && foundObj != obj) {
                throw new IBMDataException(String.format(Messages.errorObjectDuplicateId, "registerWithObjectCache"));
            }
            return;
        }

        mObjectCacheById.put(objId, new WeakReference<IBMDataObject>(obj));
    }

    /**
     * Collects the keys of collected references first and removes them afterwards, because
     * removing entries while iterating over keySet would throw ConcurrentModificationException.
     */
    private synchronized void cleanupCache () {
        // Cleanup the cache from reclaimed references.
        Set<String> keysToBeRemoved = new HashSet<String>();

        for (String key : mObjectCacheById.keySet()) {
            final WeakReference<IBMDataObject> foundObjRef = mObjectCacheById.get(key);
            IBMDataObject tempObj = foundObjRef.get();
            if (tempObj == null) { //then remove the key
                keysToBeRemoved.add(key);
            }
        }

        for (String key : keysToBeRemoved) {
            mObjectCacheById.remove(key);
        }
    }

    /**
     * Throws if the object has no id or if no entry exists for that id; a cleared entry still
     * counts as present and is removed.
     */
    synchronized void unregisterWithObjectCache(IBMDataObject obj) throws IBMDataException {
        String objId = obj.getObjectId();
        if (objId == null) {
            throw new IBMDataException(String.format(Messages.errorObjectNoId, "unregisterWithObjectCache"));
        }

        WeakReference<IBMDataObject> foundObjRef = mObjectCacheById.remove(objId);
        if (foundObjRef == null) {
            throw new IBMDataException(String.format(Messages.errorObjectNotInCache, "unregisterWithObjectCache"));
        }
    }

    /**
     * Returns null both when the id was never cached and when the cached object has been
     * collected.
     */
    synchronized IBMDataObject objectFromCache(String objId) {
        WeakReference<IBMDataObject> foundObjRef = mObjectCacheById.get(objId);
        if (foundObjRef != null) {
            return foundObjRef.get();
        }
        return null;
    }


    //============================================
    @SuppressWarnings("unchecked")
    <U extends IBMDataObject> void findObjectsInQuery(IBMQuery<U> qry, ObjectListCallback<U> cb) {
        if (qry == null) {
            throw new IllegalArgumentException(Messages.errorQueryMissing);
        }
        runQryOnServerAsync(qry, cb);
    }

    /**
     * Wraps the single callback in a list, queues the request and starts sending. If
     * processPending throws, the error is logged and this callback is told about it.
     */
    private <U extends IBMDataObject> void runQryOnServerAsync(IBMQuery<U> qry, ObjectListCallback<U> cb){
        DataRequest<U> req = DataRequest.request(DataRequest.DataRequestType.DataRequestType_Query, qry);

        ArrayList<ObjectListCallback<U>> cbList = new ArrayList<ObjectListCallback<U>>();
        cbList.add(cb);
        req.setCallbacks(cbList);
        // Queued before processPending so that this call picks the request up and sends it.
        mPendingQueries.add(req);

        try {
            processPending();
        } catch (IBMDataException error) {
            IBMLogger.e("DataServiceInternal.runQryOnServerAsync", error.getMessage(), error);
            if (cb != null) {
                cb.onError(error);
            }
        }
    }


    //============================================
    <U extends IBMDataObject> void countObjectsInQuery(IBMQuery<U> qry, IntegerCallback cb) {
        if (qry == null) {
            throw new IllegalArgumentException(Messages.errorQueryMissing);
        }
        DataRequest<U> req = DataRequest.request(DataRequest.DataRequestType.DataRequestType_Count, qry);

        ArrayList<IntegerCallback> cbList = new ArrayList<IntegerCallback>();
        cbList.add(cb);
        req.setCallbacks(cbList);
        mPendingQueries.add(req);

        try {
            processPending();
        } catch (IBMDataException error) {
            IBMLogger.e("DataServiceInternal.countObjectsInQuery", error.getMessage(), error);
            if (cb != null) {
                cb.onError(error);
            }
        }
    }

    //============================================
    boolean addPendingObject(IBMDataObject obj) throws IBMDataException{
        if (!mPendingObjects.contains(obj)) {
            mPendingObjects.add(obj);
        }
        processPending();
        return true;
    }

    //============================================
    private void processPending() throws IBMDataException {
        processPendingObjects();
        processPendingQueries();
    }

    /**
     * For each pending object only the head of its action list is sent, so actions on one object
     * go out one at a time in queue order; the reply handler removes the head and calls
     * processPending to send the next one.
     */
    private void processPendingObjects() throws IBMDataException {
        if (!mPendingObjects.isEmpty()) {
            synchronized (mPendingObjects) {
                Iterator<IBMDataObject> iter = mPendingObjects.iterator();
                while (iter.hasNext()) {
                    IBMDataObject obj = iter.next();
                    // An object whose action list has emptied is dropped here through the
                    // iterator, which is allowed while holding the list's lock.
                    if (obj.getInternal().mPendingActionArray.isEmpty()) {
                        iter.remove();
                        continue;
                    }

                    // A head request that has already been sent is skipped, so calling this
                    // repeatedly does not resend in-flight messages.
                    DataRequest req = obj.getInternal().mPendingActionArray.get(0);
                    if (!req.isSent()) {
                        switch (req.getRequestType()) {
                        case DataRequestType_Read:
                            req.setMessage(createReadMessage(req));
                            break;
                        case DataRequestType_Update:
                           req.setMessage(createSaveMessage(req));
                           break;
                        case DataRequestType_Delete:
                            req.setMessage(createDeleteMessage(req));
                            break;
                        default:
                            throw new IBMDataException (String.format(Messages.errorUnknownRequest, "processPending", req.getRequestType()));
                        }

                        // The create methods return null after reporting a JSON error to the
                        // request callbacks; if the request still does not count as sent, the pass
                        // stops with an exception.
                        if (!req.isSent()) {
                            throw new IBMDataException(Messages.errorActionCreateMessage);
                        }

                        IBMData.getSingleton().sendMessage(req.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Unlike object actions, every unsent query and count is sent in the same pass, without
     * waiting for earlier replies. A request of any other type stops the pass with an exception,
     * and the requests after it stay queued.
     */
    private void processPendingQueries() throws IBMDataException {
        if (!mPendingQueries.isEmpty()) {
            synchronized (mPendingQueries) {
                Iterator<DataRequest> iter = mPendingQueries.iterator();
                while (iter.hasNext()) {
                    DataRequest req = iter.next();
                    if (!req.isSent()) {
                        PelmeRixImpl baas = IBMData.getSingleton();

                        if (req.getRequestType() != DataRequest.DataRequestType.DataRequestType_Query &&
                            req.getRequestType() != DataRequest.DataRequestType.DataRequestType_Count) {
                            throw new IBMDataException(Messages.errorInvalidRequest);
                        }

                        req.setMessage(createQueryMessage(req));

                        if (!req.isSent()) {
                            throw new IBMDataException(Messages.errorActionCreateMessage);
                        }

                        baas.sendMessage(req.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Builds a query payload whose predicate matches the object's id and attaches a
     * ReadMessageCallback; if the JSON cannot be built, the callbacks get the error and null is
     * returned.
     */
    private DataServiceMessage createReadMessage(DataRequest req) {
        PelmeRixImpl baas = IBMData.getSingleton();
        DataServiceMessage ret = null;

        JSONObject payload = new JSONObject();
        JSONObject predicateObj = new JSONObject();
        try {
            try {
                predicateObj.put("objectId", req.getObject().getObjectId());
                payload.put("predicate", predicateObj);
            } catch (JSONException error) {
                throw new IBMDataException(error);
            }
        } catch (IBMDataException error) {
            if (req.mCallbacks != null) {
                for (BaseCallback baseCb : (List<BaseCallback>) req.mCallbacks) {
                    baseCb.onError(error);
                }
            }
            return ret;
        }


        IBMLogger.d(TAG, ":createReadMessage: Outgoing JSON: " + payload.toString());
        ret = baas.createMessage(SERVICE_NAME, this, "query", payload, new ReadMessageCallback(req, baas));

        return ret;
    }

    /**
     * Builds the update payload from the object id, version, timestamps, class name and the
     * request's updates, and attaches a SaveMessageCallback; JSON errors are reported to the
     * callbacks and give a null result.
     */
    private DataServiceMessage createSaveMessage(DataRequest req) {

        PelmeRixImpl baas = IBMData.getSingleton();
        DataServiceMessage ret = null;

        JSONObject payload = new JSONObject();

        IBMDataObject obj = req.getObject();
        DataServiceObjectInternal internal = obj.getInternal();

        // A null version is replaced by the string "null" locally, so the className check below
        // can tell an object that has never been saved.
        String version = obj.getVersion();
        if (version == null) {
            version = "null";
        }

        try {
            try {
                payload.put("objectId", req.getObject().getObjectId());
                payload.put("version", obj.getVersion());

                Date createdAt = internal.getCreatedTime();
                Date modifiedAt = internal.getModifiedTime();
                // When creation and modification times are equal, the same serialized date is sent
                // as both createdAt and modifiedAt; otherwise only modifiedAt is sent.
                if (createdAt.equals(modifiedAt)) {
                    JSONObject json = (JSONObject) MBaasJSONSerialization.getJSONSerializableObject(createdAt);
                    payload.put("createdAt", json);
                    payload.put("modifiedAt", json);
                }
                else {
                    JSONObject json = (JSONObject) MBaasJSONSerialization.getJSONSerializableObject(modifiedAt);
                    payload.put("modifiedAt", json);
                }

                // The class name is sent only with an object that has no version yet.
                if (version.equals("null") && obj.getClassName() != null) {
                    payload.put("className", obj.getClassName());
                }


                // Attribute updates and relation updates are each added only when the request
                // carries them.
                if (req.mUpdates != null) {
                    payload.put("updates", req.mUpdates);
                }

                if (req.mRelationUpdates != null) {
                    payload.put("relationupdates", req.mRelationUpdates);
                }


            } catch (JSONException error) {
                throw new IBMDataException(error);
            }
        } catch (IBMDataException error) {
            for (BaseCallback baseCb : (List<BaseCallback>) req.mCallbacks) {
                baseCb.onError(error);
            }
            return ret;
        }

        IBMLogger.d(TAG, ":createSaveMessage: Outgoing JSON: " + payload.toString());
        ret = baas.createMessage(SERVICE_NAME, this, "update", payload, new SaveMessageCallback(req));

        return ret;
    }

    /**
     * The delete payload carries only the object id; the reply goes to a DeleteMessageCallback.
     */
    private DataServiceMessage createDeleteMessage(DataRequest req) {

        PelmeRixImpl baas = IBMData.getSingleton();
        DataServiceMessage ret = null;

        JSONObject payload = new JSONObject();

        try {
            try {
                payload.put("objectId", req.getObject().getObjectId());

            } catch (JSONException error) {
                throw new IBMDataException(error);
            }
        } catch (IBMDataException error) {
            if (req.mCallbacks != null) {
                for (BaseCallback baseCb : (List<BaseCallback>) req.mCallbacks) {
                    baseCb.onError(error);
                }
            }
            return ret;
        }

        IBMLogger.d(TAG, ":createDeleteMessage: Outgoing JSON: " + payload.toString());
        ret = baas.createMessage(SERVICE_NAME, this, "delete", payload, new DeleteMessageCallback(baas, req));

        return ret;
    }

    /**
     * Turns an IBMQuery into a predicate. An object id combined with a relation becomes a relation
     * lookup; otherwise the id, class name and equals conditions become either one key or a $and
     * list.
     */
    private DataServiceMessage createQueryMessage(DataRequest req) {

        PelmeRixImpl baas = IBMData.getSingleton();
        DataServiceMessage ret = null;

        JSONObject payload = new JSONObject();
        JSONObject predicateObj = new JSONObject();

        try {
            try {
                boolean hasObjectId = req.getQuery().getObjectId() != null;
                boolean hasRelation = req.getQuery().getRelation() != null;
                // For example, objectId "a1" with relation "owner" gives
                // {"@to":{"from":{"objectId":"a1"},"relation":{"name":"owner"},"to":{}}}; any
                // class name and key conditions are ignored on this path.
                if (hasRelation && hasObjectId) {
                    JSONObject jsonRelationObj = new JSONObject();

                    JSONObject jsonObjectId = new JSONObject();
                    JSONObject jsonName = new JSONObject();
                    jsonObjectId.put("objectId", req.getQuery().getObjectId());
                    jsonName.put("name", req.getQuery().getRelation());

                    jsonRelationObj.put("from", jsonObjectId);
                    jsonRelationObj.put("relation", jsonName);
                    jsonRelationObj.put("to", new JSONObject());

                    predicateObj.put("@to", jsonRelationObj);
                    payload.put("predicate", predicateObj);

                } else {
                    Map<String, IBMQueryCondition> keyConditions = req.getQuery().getKeyConditions();
                    boolean hasClassname = req.getQuery().getClassName() != null;
                    boolean hasConditions = !keyConditions.isEmpty();

                    //If there is more than one condition, use $and operator
                    if ((hasObjectId && hasClassname) || (hasObjectId && hasConditions) || (hasClassname && hasConditions) || (keyConditions.size() > 1)) {
                        JSONArray jsonAndObj = new JSONArray();

                        if (hasObjectId) {
                            JSONObject jsonObjectId = new JSONObject();
                            jsonObjectId.put("objectId", req.getQuery().getObjectId());
                            jsonAndObj.put(jsonObjectId);
                        }

                        if (hasClassname) {
                            JSONObject jsonClassName = new JSONObject();
                            jsonClassName.put("className", req.getQuery().getClassName());
                            jsonAndObj.put(jsonClassName);
                        }

                        if (hasConditions) {
                            Collection<IBMQueryCondition> values = keyConditions.values();
                            for (IBMQueryCondition condition : values) {
                                // Conditions other than equals add nothing to the predicate, so a
                                // query whose only conditions are of other kinds matches on the
                                // remaining parts alone.
                                if (!"equals".equals(condition.getCondition())) {
                                    continue; //for now process only "equals"
                                }
                                JSONObject jsonCondition = new JSONObject();
                                // Attribute keys are prefixed with "attributes." to match the
                                // server's nested attribute fields.
                                jsonCondition.put("attributes." + condition.getKey(), condition.getValue());
                                jsonAndObj.put(jsonCondition);
                            }
                        }

                        predicateObj.put("$and", jsonAndObj);
                        payload.put("predicate", predicateObj);

                    } else {

                        //There is only one key for the predicate

                        if (hasObjectId) {
                            // With at most one part present, the predicate is a single key; with
                            // none at all it is an empty object.
                            predicateObj.put("objectId", req.getQuery().getObjectId());
                        } else if (hasClassname) {
                            predicateObj.put("className", req.getQuery().getClassName());
                        } else if (hasConditions) {
                            Collection<IBMQueryCondition> values = keyConditions.values();
                            for (IBMQueryCondition condition : values) {
                                if (!"equals".equals(condition.getCondition())) {
                                    continue; //for now process only "equals"
                                }
                                predicateObj.put("attributes." + condition.getKey(), condition.getValue());
                            }
                        }
                        payload.put("predicate", predicateObj);
                    }
                }
            } catch (JSONException error) {
                throw new IBMDataException(error);
            }
        } catch (IBMDataException error) {
            if (req.mCallbacks != null) {
                for (BaseCallback baseCb : (List<BaseCallback>) req.mCallbacks) {
                    baseCb.onError(error);
                }
            }
            return ret;
        }

        IBMLogger.d(TAG, ":createQueryMessage: Outgoing JSON: " + payload.toString());

        // Count and query requests share the same predicate and reply handler; only the operation
        // name sent to the server differs.
        if (req.getRequestType() == DataRequest.DataRequestType.DataRequestType_Count){
            ret = baas.createMessage(SERVICE_NAME, this, "count", payload, new QueryMessageCallback(req, baas));
        } else {
            ret = baas.createMessage(SERVICE_NAME, this, "query", payload, new QueryMessageCallback(req, baas));
        }

        return ret;
    }


    /**
     * @param mgr - main instance of the IBMData
     * @param isAsync - if the function run in Asynchronous mode
     *
     * An access function to deal with all the Persistence related operations
     * In this case - Reading Pending Objects queue from Local Store
     */
    public void readPendingObjectsFromLocalStore(IBMData mgr, boolean isAsync) {

        // In async mode the helper gets the IBMData instance, this service and the read operation,
        // and does the work in the background.
        if (isAsync) {
            DataServiceObjectInternal.PendingObjectPersistenceHelper pHelper = new DataServiceObjectInternal.PendingObjectPersistenceHelper();
            pHelper.execute(new Object[] {mgr, this, DataServiceObjectInternal.PendingObjectPersistenceHelper.OperationType.READ_FROM_LS});
        }
        else {
            // In sync mode the stored objects are read at once and queued again; a null result
            // from the store leaves the queues as they are.
            IBMDataObject []  result = DataServiceObjectInternal.PendingObjectPersistenceHelper.getArrayOfObjectsFromLS();
            if (result != null) {
                addToPendingObjectQueueFromLocalStore(result);
            }
        }


        IBMLogger.d(TAG, "readPendingObjectsFromLocalStore  isAync: " + isAsync);
     }



    /**
     * @param mgr - main instance of the IBMData
     *
     * An access function to deal with all the Persistence related operations
     * In this case - Writing Pending Objects queue to Local Store
     */
    public void writePendingObjectsToLocalStore(IBMData mgr, boolean isAsync) {

        // Should copy the initial content to a temp array list
        ArrayList<IBMDataObject> tempList = new ArrayList<IBMDataObject> (mPendingObjects);

        // The pending list is copied before the write, so a background write works on a fixed list
        // while mPendingObjects keeps changing.
        if (isAsync) {
            DataServiceObjectInternal.PendingObjectPersistenceHelper pHelper = new DataServiceObjectInternal.PendingObjectPersistenceHelper();
            pHelper.execute(new Object[] {mgr, this, DataServiceObjectInternal.PendingObjectPersistenceHelper.OperationType.WRITE_TO_LS, tempList});
        }
        else {
            DataServiceObjectInternal.PendingObjectPersistenceHelper.writePendingObjectToLS(tempList);
        }

        IBMLogger.d(TAG, "readPendingObjectsFromLocalStore (isAync): " + isAsync);
    }




    /**
     * Re-issues the work recorded for each restored object, with no callback: a deleted object is
     * deleted again, and an object with client-saved values is saved again. Objects with neither
     * are not queued, and failures are only logged.
     */
    protected void addToPendingObjectQueueFromLocalStore(IBMDataObject [] dataObjectArray) {
        IBMDataObject tempObj = null;
        DataServiceObjectInternal tempObjInternal = null;

        for (int i = 0; i < dataObjectArray.length; i++) {
            tempObj = dataObjectArray[i];
            tempObjInternal = tempObj.getInternal();

            // Deletion is checked first, so a deleted object that also has saved values is only
            // deleted.
            if(tempObjInternal.isDeleted()) {
                try {
                    tempObjInternal.deleteInBackground(tempObj, null);
                } catch (IBMDataException e) {
                    IBMLogger.d(TAG, "addToPendingObjectQueueFromLocalStore: " + e.getMessage());
                }
            }
            else if (tempObjInternal.mClientSavedValues.length() > 0) {
                try {
                    tempObjInternal.reSaveInBackground(tempObj, null);
                } catch (IBMDataException e) {
                    IBMLogger.d(TAG, "addToPendingObjectQueueFromLocalStore: " + e.getMessage());
                }
            }
        }
    }
}
