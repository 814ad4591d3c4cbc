/*
 * Queues reads, saves, deletes and queries for data objects, turns each into a JSON message sent
 * through the IBMData singleton, and routes the server's replies back to per-request callbacks and
 * to registered delegates. Objects wait in mPendingObjects, and each object's own
 * mPendingActionArray holds its queued requests, while queries wait in mPendingQueries.
 * processPending only builds a message for the first action of the first pending object and for
 * the first pending query. Each reply callback removes the finished request and calls
 * processPending again, so work in each queue runs one request at a time. The class also keeps an
 * id-keyed object cache and a class-name-to-subclass map, and can save the pending object queue to
 * local store and restore it.
 */
package com.ibm.mobile.services.data.internal;

import android.util.Log;

import com.ibm.mobile.services.data.IBMData;
import com.ibm.mobile.services.data.IBMDataException;
import com.ibm.mobile.services.data.IBMDataObject;
import com.ibm.mobile.services.data.IBMDataObjectDelegate;
import com.ibm.mobile.services.data.IBMQuery;
import com.ibm.mobile.services.data.IBMQueryCondition;
import com.ibm.mobile.services.data.internal.utils.Messages;

import java.net.HttpURLConnection;
import java.util.ArrayList;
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
 * Implements DataServiceInstance so it can be registered with the IBMData singleton and found
 * again by name. The private constructor leaves getSingleton as the only way an instance is
 * created.
 */
public final class DataServiceInternal implements DataServiceInstance {
	/**
	 * Serves as the lookup key in getSingleton and as the service name passed to createMessage for
	 * every outgoing request.
	 */
	private static final String SERVICE_NAME = "dataobject";
	private static final int MAJOR = 0;
	private static final int MINOR = 0;

	private static final String TAG = DataServiceInternal.class.getSimpleName();

	private final int mMajor = MAJOR;
	private final int mMinor = MINOR;
	private final String mServiceName = SERVICE_NAME;

	// Set of registered delegates
	private final Set<IBMDataObjectDelegate> mObjectDelegates = new HashSet<IBMDataObjectDelegate>();

	// Membership collection and management
	private final Map<String, IBMDataObject> mObjectCacheById = new HashMap<String, IBMDataObject>();

	/**
	 * FIFO of query requests. Only index 0 is ever sent. An entry leaves when its reply succeeds
	 * or when it fails for good.
	 */
	private final List<DataRequest> mPendingQueries = new ArrayList<DataRequest>();
	/**
	 * Objects with queued actions, kept without duplicates by addPendingObject. The head is
	 * removed by a reply callback once its action array is empty, or skipped by
	 * processPendingObjects if it is already empty.
	 */
	private final List<IBMDataObject> mPendingObjects = new ArrayList<IBMDataObject>();
	/**
	 * Maps a class name to the IBMDataObject subclass that should represent objects of that class.
	 */
	private final Map<String, Class<? extends IBMDataObject>> mSpecializationClasses = new HashMap<String, Class<? extends IBMDataObject>>();

	/**
	 * Looks the service up by name in the IBMData registry and creates and registers one only when
	 * none is found, so later calls return the registered instance.
	 */
	public static DataServiceInternal getSingleton() {
		PelmeRixImpl baas = IBMData.getSingleton();
		DataServiceInstance dataService = baas.serviceByName(SERVICE_NAME);

		if (null == dataService) {
			dataService = new DataServiceInternal();
			baas.registerLocalService(dataService);
		}

		return (DataServiceInternal)dataService;
	}

	private DataServiceInternal() {
		super();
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
	 * Registers a subclass for IBMDataObject.
	 * 
	 * @param clazz
	 *            The class of the subclass. Must be a subclass of IBMDataObject
	 * @param className
	 *            IBMDataObject subclass to register
	 */
	public void registerSpecializationClass(Class<? extends IBMDataObject> clazz, String className) {
		// A second registration under the same class name replaces the earlier class.
		mSpecializationClasses.put(className, clazz);
	}

	/**
	 * Unregisters a specialization class.
	 * 
	 * @param className
	 *            IBMDataObject subclass to unregister
	 * @return The class, if one was previously registered, null otherwise
	 */
	public Class<? extends IBMDataObject> unRegisterSpecializationClass(String className) {
		return mSpecializationClasses.remove(className);
	}

	/**
	 * Checks the subclass that should be returned for given class name
	 * 
	 * @param className
	 *            The class name that is being checked
	 * @return The specialization class, if registered, null otherwise
	 */
	public Class<? extends IBMDataObject> specializationFor(String className) {
		return mSpecializationClasses.get(className);
	}

	/**
	 * Synchronized to ensure that the delegates list remains in tact
	 * 
	 * @param delegate
	 */
	synchronized void registerObjectDelegate(IBMDataObjectDelegate delegate) {
		// The set is a HashSet, so registering the same delegate twice keeps a single entry.
		mObjectDelegates.add(delegate);
	}

	/**
	 * Synchronized to ensure that the delegates list remains in tact
	 * 
	 * @param delegate
	 */
	synchronized void unregisterObjectDelegate(IBMDataObjectDelegate delegate) {
		mObjectDelegates.remove(delegate);
	}

	/**
	 * Copies the delegate set under the lock so that callers can loop over the copy and call
	 * delegates while other threads register or unregister delegates.
	 */
	private synchronized List<IBMDataObjectDelegate> delegatesSnapshot() {
		return new ArrayList<IBMDataObjectDelegate>(mObjectDelegates);
	}

	/**
	 * Makes sure than an object with the same ID doesn't already exist. This is synchronized so that multiple attempts to register the same object don't occur
	 * 
	 * @param obj
	 *            Object to add to the cache
	 * @throws IBMDataException
	 *             Throws an error if the object has no ID or an object with the same ID exists in the cache
	 */
	synchronized void registerWithObjectCache(IBMDataObject obj) throws IBMDataException {
		String objId = obj.getObjectId();

		if (null == objId) {
			throw new IBMDataException(String.format(Messages.errorObjectNoId, "registerWithObjectCache")); //$NON-NLS-1$
		}

		// Registering the same instance again is a no-op. A different instance with the same id is
		// rejected: if object A with id "x1" is cached, registering A again returns, but
		// registering B with id "x1" throws errorObjectDuplicateId.
		IBMDataObject foundObj = mObjectCacheById.get(objId);
		if (null != foundObj) {
			if (foundObj != obj) {
				throw new IBMDataException(String.format(Messages.errorObjectDuplicateId, "registerWithObjectCache")); //$NON-NLS-1$
			} else {
				return;
			}
		}

		mObjectCacheById.put(objId, obj);
	}

	/**
	 * Synchronized to ensure that updates to the cache by threads are done in an orderly manner.
	 * 
	 * @param obj
	 *            Object to remove from the cache.
	 */
	synchronized void unregisterWithObjectCache(IBMDataObject obj) throws IBMDataException {
		String objId = obj.getObjectId();

		if (null == objId) {
			throw new IBMDataException(String.format(Messages.errorObjectNoId, "unregisterWithObjectCache")); //$NON-NLS-1$
		}

		// Removes whatever is cached under the id, not necessarily this instance, and throws only
		// when nothing was cached under it.
		IBMDataObject foundObj = mObjectCacheById.remove(objId);
		if (null == foundObj) {
			throw new IBMDataException(String.format(Messages.errorObjectNotInCache, "unregisterWithObjectCache")); //$NON-NLS-1$
		}
	}

	/**
	 * Returns null when no object is cached under the id.
	 */
	synchronized IBMDataObject objectFromCache(String objId) {
		return mObjectCacheById.get(objId);
	}

	<U extends IBMDataObject> void findObjectsInQuery(IBMQuery<U> qry, Callback<U> cb) {
		if (null == qry) {
			throw new IllegalArgumentException(Messages.errorQueryMissing);
		}

		DataRequest<U> req = DataRequest.request(DataRequest.DataRequestType.DataRequestType_Query, qry);

		req.mCallbacks = new ArrayList<Callback<U>>();
		req.mCallbacks.add(cb);

		// Appending at the tail means this query is sent only after every earlier query has left
		// the queue.
		mPendingQueries.add(req);

		try {
			// This also advances the object queue, because processPending handles objects before
			// queries.
			processPending();
		} catch (IBMDataException error) {
			Log.e("DataServiceInternal.findObjectsInQuery", error.getMessage(), error); //$NON-NLS-1$
			if (null != cb) {
				cb.onError(error);
			}
		}
	}

	/**
	 * contains uses equals, so an object already queued is not added a second time. Processing is
	 * started either way, exceptions from it reach the caller, and the method always returns true.
	 */
	boolean addPendingObject(IBMDataObject obj) throws IBMDataException {
		// Append to the dataservice queue iff the object is not already in the queue
		if (!mPendingObjects.contains(obj)) {
			mPendingObjects.add(obj);
		}

		processPending();

		return true;
	}

	/**
	 * Objects go first, then queries. The two queues are independent, so the head of each can be
	 * in flight at the same time.
	 */
	private void processPending() throws IBMDataException {
		processPendingObjects();

		processPendingQueries();
	}

	/**
	 * If the head object has no actions left, it is dropped and the method recurses to the next
	 * head. Otherwise only that object's first action is considered. If that action was already
	 * sent, nothing happens until its reply callback calls processPending.
	 */
	private void processPendingObjects() throws IBMDataException {
		if (!mPendingObjects.isEmpty()) {
			IBMDataObject obj = mPendingObjects.get(0);

			if (obj.getInternal().mPendingActionArray.isEmpty()) {
				mPendingObjects.remove(obj);
				processPendingObjects();
			} else {
				DataRequest req = obj.getInternal().mPendingActionArray.get(0);

				if (!req.isSent()) {
					PelmeRixImpl baas = IBMData.getSingleton();

					// Only Read, Update and Delete requests belong in object action arrays. Any
					// other type, including Query, throws errorUnknownRequest.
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
							throw new IBMDataException(String.format(Messages.errorUnknownRequest, "processPending", req.getRequestType()));
					}

					// The recheck after setMessage turns a message that failed to build into
					// errorActionCreateMessage. The create methods return null after they have
					// already reported the JSON error to the request's callbacks.
					if (!req.isSent()) {
						throw new IBMDataException(Messages.errorActionCreateMessage);
					}

					// The reply comes back through the JSONCallback that was given to
					// createMessage for this message.
					baas.sendMessage(req.getMessage());
				}
			}
		}
	}

	/**
	 * Only a query that has not been sent yet is built and sent. Any request type other than Query
	 * in this queue throws errorInvalidRequest.
	 */
	private void processPendingQueries() throws IBMDataException {
		if (!mPendingQueries.isEmpty()) {
			DataRequest req = mPendingQueries.get(0);

			if (!req.isSent()) {
				PelmeRixImpl baas = IBMData.getSingleton();

				if (req.getRequestType() == DataRequest.DataRequestType.DataRequestType_Query) {
					req.setMessage(createQueryMessage(req));
				} else {
					throw new IBMDataException(Messages.errorInvalidRequest);
				}

				if (!req.isSent()) {
					throw new IBMDataException(Messages.errorActionCreateMessage);
				}

				baas.sendMessage(req.getMessage());
			}
		}
	}

	/**
	 * Builds a read message whose payload holds only the objectId. It uses the "query" action, and
	 * its reply goes to ReadMessageCallback.
	 */
	private DataServiceMessage createReadMessage(DataRequest req) {
		PelmeRixImpl baas = IBMData.getSingleton();
		JSONObject payload = new JSONObject();

		try {
			try {
				payload.put("objectId", req.getObject().getObjectId()); //$NON-NLS-1$
			} catch (JSONException error) {
				throw new IBMDataException(error);
			}
		} catch (IBMDataException error) {
			// On a JSON error, the request's callbacks receive the error and null is returned to
			// processPendingObjects.
			if (null != req.mCallbacks) {
				// if the error is returned, we have no use for this request anymore
				for (Callback cb : (Iterable<Callback>) req.mCallbacks) {
					cb.onError(error);
				}
			}

			// make sure we watch for null when handling this
			return null;
		}

		DataServiceMessage ret = baas.createMessage(SERVICE_NAME, this, "query", payload, //$NON-NLS-1$
				new ReadMessageCallback(req, baas));

		return ret;
	}

	private final class ReadMessageCallback implements JSONCallback {
		private final String TAG = ReadMessageCallback.class.getSimpleName();
		private final DataRequest req;
		private final PelmeRixImpl baas;

		private ReadMessageCallback(DataRequest req, PelmeRixImpl baas) {
			this.req = req;
			this.baas = baas;
		}

		@Override
		public void onResult(DataServiceMessage msg, JSONObject json) {
			// A reply without a status field is treated as a success.
			String status = json.optString("status", "success"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			JSONArray objectList = json.optJSONArray("object"); //$NON-NLS-1$
			// The server returns an array of objects, and its first element is taken as this
			// object's server state.
			JSONObject newObject = objectList.optJSONObject(0);

			try {
				if ("success".equalsIgnoreCase(status)) { //$NON-NLS-1$
					// The server state is merged into the existing object, and the callbacks then
					// receive a one-item list holding that same object, not a new copy.
					req.getObject().getInternal().applyServerVersionFrom(newObject, req.mCallbacks);

					if (null != req.mCallbacks) {
						List<IBMDataObject> newObjects = new ArrayList<IBMDataObject>(1);
						newObjects.add(req.getObject());

						for (Callback cb : (Iterable<Callback>) req.mCallbacks) {
							cb.onResult(newObjects);
						}
					}
				} else {
					throw new IBMDataException(String.format(Messages.errorNoUnknownStatus, "createSaveMessage", status)); //$NON-NLS-1$
				}

				// Dropping index 0 relies on the request's object being the head of
				// mPendingObjects. This holds because processPendingObjects only sends the first
				// object's first action.
				req.getObject().getInternal().mPendingActionArray.remove(req);

				if (req.getObject().getInternal().mPendingActionArray.isEmpty()) {
					mPendingObjects.remove(0);
				}

				// Sends the next queued action, if any, and the head query.
				processPending();
			} catch (IBMDataException e) {
				if (null != req.mCallbacks) {
					for (Callback cb : (Iterable<Callback>) req.mCallbacks) {
						cb.onError(e);
					}
				}
			}
		}

		@Override
		public void onError(DataServiceMessage msg, IBMDataException error) {
			// On an HTTP 408 timeout the message is handed back for a later retry and the request
			// stays queued. On any other error the callbacks are told and the request is dropped.
			// An object whose action array is now empty is pruned by processPendingObjects on the
			// next pass.
			switch (error.getCode()) {
				case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
					baas.retryRequestLater(msg);
					try {
						processPending();
					} catch (IBMDataException e) {
						Log.e(TAG, e.getMessage(), e);
					}
					break;
				default:
					if (req.mCallbacks != null) {
						for (Callback cb : (Iterable<Callback>) req.mCallbacks) {
							cb.onError(error);
						}
					}

					// if the error is returned, we have no use for this request anymore
					req.getObject().getInternal().mPendingActionArray.remove(req);
					try {
						processPending();
					} catch (IBMDataException e) {
						Log.e(TAG, e.getMessage(), e);
					}
					break;
			}
		}
	}

	/**
	 * Builds an "update" message carrying the objectId, the version, and whichever increments,
	 * updates and relation updates the request holds. Replies go to SaveMessageCallback.
	 */
	private DataServiceMessage createSaveMessage(DataRequest req) {
		PelmeRixImpl baas = IBMData.getSingleton();
		JSONObject payload = new JSONObject();
		IBMDataObject obj = req.getObject();
		String version = obj.getVersion();

		if (null == version) {
			version = "null"; //$NON-NLS-1$
		}

		try {
			try {
				payload.put("objectId", req.getObject().getObjectId()); //$NON-NLS-1$
				payload.put("version", obj.getVersion()); //$NON-NLS-1$

				// An object with no version gets its class name sent along. An object with version
				// null and class name "Item" adds className "Item" to the payload, while one with
				// version "3" leaves it out.
				if (version.equals("null") && obj.getClassName() != null) { //$NON-NLS-1$
					payload.put("className", obj.getClassName()); //$NON-NLS-1$
				}
				if (null != req.mIncrements) {
					payload.put("increments", req.mIncrements); //$NON-NLS-1$
				}
				if (null != req.mUpdates) {
					payload.put("updates", req.mUpdates); //$NON-NLS-1$
				}
				if (null != req.mRelationUpdates) {
					payload.put("relationupdates", req.mRelationUpdates); //$NON-NLS-1$
				}
			} catch (JSONException error) {
				throw new IBMDataException(error);
			}
		} catch (IBMDataException error) {
			// if the error is returned, we have no use for this request anymore
			for (Callback cb : (Iterable<Callback>) req.mCallbacks) {
				cb.onError(error);
			}

			// make sure we watch for null when handling this
			return null;
		}

		DataServiceMessage ret = baas.createMessage(SERVICE_NAME, this, "update", payload, //$NON-NLS-1$
				new SaveMessageCallback(req));

		return ret;
	}

	private final class SaveMessageCallback implements JSONCallback {
		private final String TAG = SaveMessageCallback.class.getSimpleName();
		private final DataRequest req;

		private SaveMessageCallback(DataRequest req) {
			super();
			this.req = req;
		}

		@Override
		public void onResult(DataServiceMessage msg, JSONObject json) {
			// A missing status counts as success. Only "success", "deleted" and "conflict" are
			// accepted, compared without regard to case.
			String status = json.optString("status", "success"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			JSONObject newObject = json.optJSONObject("object"); //$NON-NLS-1$

			try {
				if ("success".equalsIgnoreCase(status) || "deleted".equalsIgnoreCase(status) || "conflict".equalsIgnoreCase(status)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
					if ("success".equalsIgnoreCase(status)) { //$NON-NLS-1$
						// On success, server values are merged first, then every delegate's
						// saveSuccess runs, then the callbacks receive the object.
						req.getObject().getInternal().applyServerVersionFrom(newObject, req.mCallbacks);

						for (IBMDataObjectDelegate del : delegatesSnapshot()) {
							del.saveSuccess(req.getObject());
						}

						if (null != req.mCallbacks) {
							List<IBMDataObject> newObjects = new ArrayList<IBMDataObject>(1);
							newObjects.add(req.getObject());

							for (Callback cb : (Iterable<Callback>) req.mCallbacks) {
								cb.onResult(newObjects);
							}
						}
					} else {
						// "conflict" is reported as a SAVE conflict. "deleted" first marks the
						// object deleted and is reported as a DELETE conflict.
						IBMDataObjectDelegate.DataConflictType conflictType;

						if ("conflict".equalsIgnoreCase(status)) { //$NON-NLS-1$
							conflictType = IBMDataObjectDelegate.DataConflictType.SAVE;
						} else {
							req.getObject().getInternal().setDeleted(true);
							conflictType = IBMDataObjectDelegate.DataConflictType.DELETE;
						}

						if (null != newObject) {
							// Some failures can have a null object contained within the message. Won't overwrite the current values in that case
							req.getObject().getInternal().applyServerVersionFrom(newObject, req.mCallbacks);
						}
						// The dirty and client-saved values are captured before both are reset, so
						// delegates still see what the client had. Clearing mPendingActionArray
						// also discards every later queued action on this object.
						JSONObject dirtyValues = req.getObject().getInternal().mDirtyValues;
						JSONObject savedValues = req.getObject().getInternal().mClientSavedValues;

						req.getObject().getInternal().mDirtyValues = new JSONObject();
						req.getObject().getInternal().mClientSavedValues = new JSONObject();
						req.getObject().getInternal().mPendingActionArray.clear();

						// The JSON fields are copied into plain maps only when at least one
						// delegate is registered.
						if (!mObjectDelegates.isEmpty()) {
							Map<String, Object> dv = new HashMap<String, Object>();
							@SuppressWarnings("unchecked")
							Iterator<String> it = dirtyValues.keys();
							String key;

							while (it.hasNext()) {
								key = it.next();

								dv.put(key, dirtyValues.opt(key));
							}

							Map<String, Object> sv = new HashMap<String, Object>();

							it = savedValues.keys();

							while (it.hasNext()) {
								key = it.next();

								sv.put(key, savedValues.opt(key));
							}

							for (IBMDataObjectDelegate del : delegatesSnapshot()) {
								// Delegates receive the client-saved values first and the dirty
								// values second.
								del.saveConflict(req.getObject(), conflictType, sv, dv);
							}
						}

						// On a conflict the callbacks still get onResult with the object, not
						// onError.
						if (null != req.mCallbacks) {
							List<IBMDataObject> newObjects = new ArrayList<IBMDataObject>(1);
							newObjects.add(req.getObject());

							for (Callback cb : (Iterable<Callback>) req.mCallbacks) {
								cb.onResult(newObjects);
							}
						}
					}
				} else {
					throw new IBMDataException(String.format(Messages.errorNoUnknownStatus, "createSaveMessage", status)); //$NON-NLS-1$
				}

				// After a conflict the array is already empty, so this removal finds nothing.
				// scanSaves runs on the object either way before the head object is popped.
				req.getObject().getInternal().mPendingActionArray.remove(req);
				req.getObject().getInternal().scanSaves();

				if (req.getObject().getInternal().mPendingActionArray.isEmpty()) {
					mPendingObjects.remove(0);
				}

				processPending();
			} catch (IBMDataException error) {
				if (null != req.mCallbacks) {
					for (Callback cb : (Iterable<Callback>) req.mCallbacks) {
						cb.onError(error);
					}
				}
			}
		}

		@Override
		public void onError(DataServiceMessage msg, IBMDataException error) {
			try {
				switch (error.getCode()) {
					case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
						req.clearMessage();
						break;
					default:
						// if the error is returned, we have no use for this request anymore
						req.getObject().getInternal().mPendingActionArray.remove(req);

						if (req.mCallbacks != null) {
							for (Callback cb : (Iterable<Callback>) req.mCallbacks) {
								cb.onError(error);
							}
						}
						break;
				}

				processPending();
			} catch (IBMDataException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * Builds a "delete" message whose payload holds only the objectId. Replies go to
	 * DeleteMessageCallback.
	 */
	private DataServiceMessage createDeleteMessage(DataRequest req) {
		PelmeRixImpl baas = IBMData.getSingleton();
		JSONObject payload = new JSONObject();

		try {
			try {
				payload.put("objectId", req.getObject().getObjectId()); //$NON-NLS-1$
			} catch (JSONException error) {
				throw new IBMDataException(error);
			}
		} catch (IBMDataException error) {
			// if the error is returned, we have no use for this request anymore
			if (null != req.mCallbacks) {
				for (Callback cb : (Iterable<Callback>) req.mCallbacks) {
					cb.onError(error);
				}
			}

			// make sure we watch for null when handling this
			return null;
		}

		DataServiceMessage ret = baas.createMessage(SERVICE_NAME, this, "delete", payload, //$NON-NLS-1$
				new DeleteMessageCallback(baas, req));

		return ret;
	}

	private final class DeleteMessageCallback implements JSONCallback {
		private final String TAG = DeleteMessageCallback.class.getSimpleName();
		private final PelmeRixImpl baas;
		private final DataRequest req;

		private DeleteMessageCallback(PelmeRixImpl baas, DataRequest req) {
			super();
			this.baas = baas;
			this.req = req;
		}

		@Override
		public void onResult(DataServiceMessage msg, JSONObject json) {
			String status = json.optString("status", "success"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			JSONObject newObject = json.optJSONObject("object"); //$NON-NLS-1$

			try {
				// On success the callbacks get the object unchanged. No server state is applied
				// and the object is not marked deleted here.
				if ("success".equalsIgnoreCase(status)) { //$NON-NLS-1$
					if (null != req.mCallbacks) {
						List<IBMDataObject> newObjects = new ArrayList<IBMDataObject>(1);
						newObjects.add(req.getObject());

						for (Callback cb : (Iterable<Callback>) req.mCallbacks) {
							cb.onResult(newObjects);
						}
					}
				} else {
					throw new IBMDataException(String.format(Messages.errorNoUnknownStatus, "createDeleteMessage", status)); //$NON-NLS-1$
				}

				// Same bookkeeping as the other callbacks: drop the request, pop the head object
				// if its array is empty, then continue.
				req.getObject().getInternal().mPendingActionArray.remove(req);

				if (req.getObject().getInternal().mPendingActionArray.isEmpty()) {
					mPendingObjects.remove(0);
				}

				processPending();
			} catch (IBMDataException error) {
				if (null != req.mCallbacks) {
					for (Callback cb : (Iterable<Callback>) req.mCallbacks) {
						cb.onError(error);
					}
				}
			}
		}

		@Override
		public void onError(DataServiceMessage msg, IBMDataException error) {
			switch (error.getCode()) {
				case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
					baas.retryRequestLater(msg);
					break;
				default:
					if (req.mCallbacks != null) {
						for (Callback cb : (Iterable<Callback>) req.mCallbacks) {
							cb.onError(error);
						}
					}

					req.getObject().getInternal().mPendingActionArray.remove(req);
					break;
			}

			try {
				processPending();
			} catch (IBMDataException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * Builds a "query" message from the optional objectId, className and relation. Only conditions
	 * of type "equals" are sent, each as a flat "attributes."-prefixed field: key "color" with
	 * value "red" becomes "attributes.color": "red". Conditions of other types do not reach the
	 * payload.
	 */
	private DataServiceMessage createQueryMessage(DataRequest req) {
		PelmeRixImpl baas = IBMData.getSingleton();
		JSONObject payload = new JSONObject();

		try {
			try {
				if (null != req.getQuery().getObjectId()) {
					payload.put("objectId", req.getQuery().getObjectId()); //$NON-NLS-1$
				}

				if (req.getQuery().getClassName() != null) {
					payload.put("className", req.getQuery().getClassName()); //$NON-NLS-1$
				}

				if (req.getQuery().getRelation() != null) {
					payload.put("relation", req.getQuery().getRelation()); //$NON-NLS-1$
				}

				Map<String, IBMQueryCondition> keyConditions = req.getQuery().getKeyConditions();

				if (!keyConditions.isEmpty()) {
					for (IBMQueryCondition condition : keyConditions.values()) {
						if ("equals".equals(condition.getCondition())) { //$NON-NLS-1$
							payload.put("attributes." + condition.getKey(), condition.getValue()); //$NON-NLS-1$
						}
					}
				}
			} catch (JSONException error) {
				throw new IBMDataException(error);
			}
		} catch (IBMDataException error) {
			// if the error is returned, we have no use for this request anymore
			if (null != req.mCallbacks) {
				for (Callback cb : (Iterable<Callback>) req.mCallbacks) {
					cb.onError(error);
				}
			}

			// make sure we watch for null when handling this
			return null;
		}

		DataServiceMessage ret = baas.createMessage(SERVICE_NAME, this, "query", payload, //$NON-NLS-1$
				new QueryMessageCallback(req, baas));

		return ret;
	}

	private final class QueryMessageCallback implements JSONCallback {
		private final String TAG = QueryMessageCallback.class.getSimpleName();
		private final DataRequest req;
		private final PelmeRixImpl baas;

		private QueryMessageCallback(DataRequest req, PelmeRixImpl baas) {
			this.req = req;
			this.baas = baas;
		}

		@Override
		public void onResult(DataServiceMessage msg, JSONObject json) {
			String status = json.optString("status", "success"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			JSONArray objectList = json.optJSONArray("object"); //$NON-NLS-1$

			try {
				if ("success".equalsIgnoreCase(status)) { //$NON-NLS-1$
					List<IBMDataObject> newObjects = new ArrayList<IBMDataObject>();

					// Each raw object is turned into an IBMDataObject by objectFromPayload, and
					// the list keeps the server's order.
					for (int i = 0; i < objectList.length(); ++i) {
						JSONObject rawObj = objectList.optJSONObject(i);
						IBMDataObject obj = IBMDataObject.objectFromPayload(rawObj);

						newObjects.add(obj);
					}

					// findObjectsInQuery always sets mCallbacks, so queries queued through it
					// always have a list here.
					for (Callback cb : (Iterable<Callback>) req.mCallbacks) {
						cb.onResult(newObjects);
					}
				} else {
					throw new IBMDataException(String.format(Messages.errorNoUnknownStatus, "createQueryMessage", status)); //$NON-NLS-1$
				}

				// A query request may have no object, and only then is it left out of an object's
				// action array.
				if (req.getObject() != null) {
					req.getObject().getInternal().mPendingActionArray.remove(req);
				}

				// Removing the query lets the next one become the head that processPending sends.
				mPendingQueries.remove(req);

				processPending();
			} catch (IBMDataException error) {
				if (null != req.mCallbacks) {
					for (Callback cb : (Iterable<Callback>) req.mCallbacks) {
						cb.onError(error);
					}
				}
			}
		}

		@Override
		public void onError(DataServiceMessage msg, IBMDataException error) {
			switch (error.getCode()) {
				case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
					// Retry the query while fewer than 5 attempts have been made
					int retryCount = msg.getRetryCount();
					if (msg.getRetryCount() < 5) {
						Log.d(TAG, "Message failed to send due to timeout. Retry count: " + retryCount + "Max: " + 5); //$NON-NLS-1$ //$NON-NLS-2$
						baas.retryRequestLater(msg);
					} else {
						if (req.mCallbacks != null) {
							for (Callback cb : (Iterable<Callback>) req.mCallbacks) {
								cb.onError(error);
							}
						}

						mPendingQueries.remove(req);
					}

					try {
						processPending();
					} catch (IBMDataException e) {
						Log.e(TAG, e.getMessage(), e);
					}
					break;
				// This branch does not call processPending, so the next queued query waits for a
				// later call that starts processing.
				default:
					if (req.mCallbacks != null) {
						for (Callback cb : (Iterable<Callback>) req.mCallbacks) {
							cb.onError(error);
						}
					}

					mPendingQueries.remove(req);
					break;
			}

		}
	}

	/**
	 * This will read the pending objects from Local store asynchronously or synchronously
	 * 
	 * @param mgr
	 * @param isAsync
	 *            - true:READ_FROM_LS asynchronously false:READ_FROM_LS synchronously
	 */
	public void readPendingObjectsFromLocalStore(IBMData mgr, boolean isAsync) {
		if (isAsync) {
			DataServiceObjectInternal.PendingObjectPersistenceHelper pHelper = new DataServiceObjectInternal.PendingObjectPersistenceHelper();
			pHelper.execute(new Object[] { mgr, this, DataServiceObjectInternal.PendingObjectPersistenceHelper.OperationType.READ_FROM_LS });
		} else {
			// Call this synchronously
			IBMDataObject[] result = DataServiceObjectInternal.PendingObjectPersistenceHelper.getArrayOfObjectsFromLS();

			if (result != null) {
				addToPendingObjectQueueFromLocalStore(result);
			}
		}

		Log.d(TAG, "readPendingObjectsFromLocalStore  isAync: " + isAsync); //$NON-NLS-1$
	}

	/**
	 * This will write out the pending objects to Local store asynchronously or synchronously
	 * 
	 * @param mgr
	 * @param isAsync
	 *            - true:WRITE_TO_LS asynchronously false:WRITE_TO_LS synchronously
	 */
	public void writePendingObjectsToLocalStore(IBMData mgr, boolean isAsync) {
		// The queue is copied first, so later changes to mPendingObjects do not change the list
		// being written.
		ArrayList<IBMDataObject> tempList = new ArrayList<IBMDataObject>(mPendingObjects);
		if (isAsync) {
			DataServiceObjectInternal.PendingObjectPersistenceHelper pHelper = new DataServiceObjectInternal.PendingObjectPersistenceHelper();
			pHelper.execute(new Object[] { mgr, this, DataServiceObjectInternal.PendingObjectPersistenceHelper.OperationType.WRITE_TO_LS, tempList });
		} else {
			DataServiceObjectInternal.PendingObjectPersistenceHelper.writePendingObjectToLS(tempList);
		}

		Log.d(TAG, "readPendingObjectsFromLocalStore (isAync): " + isAsync); //$NON-NLS-1$
	}

	/**
	 * A restored object that is marked deleted gets a background delete. Otherwise, one with
	 * client-saved values gets a background re-save, and any other object is skipped. Both calls
	 * pass a null callback. A failure is logged and the loop moves on to the next object.
	 */
	protected void addToPendingObjectQueueFromLocalStore(IBMDataObject[] dataObjectArray) {
		IBMDataObject tempObj = null;
		DataServiceObjectInternal tempObjInternal = null;
		for (int i = 0; i < dataObjectArray.length; i++) {
			tempObj = dataObjectArray[i];
			tempObjInternal = tempObj.getInternal();
			if (tempObjInternal.isDeleted()) {
				try {
					tempObjInternal.deleteInBackground(tempObj, null);
				} catch (IBMDataException e) {
					Log.d(TAG, "addToPendingObjectQueueFromLocalStore: " + e.getMessage()); //$NON-NLS-1$
				}
			} else if (tempObjInternal.mClientSavedValues.length() > 0) {
				try {
					tempObjInternal.reSaveInBackground(tempObj, null);
				} catch (IBMDataException e) {
					Log.d(TAG, "addToPendingObjectQueueFromLocalStore: " + e.getMessage()); //$NON-NLS-1$
				}
			}
		}
	}
}
