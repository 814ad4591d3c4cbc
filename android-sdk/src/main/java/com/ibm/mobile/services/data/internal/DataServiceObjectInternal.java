/*
 * Holds the client-side state of one data-service object as layered JSON maps: the last server
 * copy, the values already queued for saving, and local edits not yet queued. It turns save,
 * delete and read operations into DataRequest entries on a per-object pending list, and registers
 * the object with the DataServiceInternal singleton as pending. Reads check the dirty layer first,
 * then the queued-save layer, then the server copy. A save moves dirty values into an update
 * request, and scanSaves folds unsent updates into one request and rebuilds the queued-save layer
 * from what is still queued. Server payloads replace the server layer through
 * applyServerVersionFrom, and the whole state can be written to a SQLite-backed local store and
 * rebuilt from it, with a nested AsyncTask doing that work off the main thread.
 */
package com.ibm.mobile.services.data.internal;

import android.os.AsyncTask;

import com.ibm.mobile.services.core.internal.IBMLogger;
import com.ibm.mobile.services.data.IBMDataException;
import com.ibm.mobile.services.data.IBMDataObject;
import com.ibm.mobile.services.data.IBMDataObjectDelegate;
import com.ibm.mobile.services.data.IBMDataRelation;
import com.ibm.mobile.services.data.IBMObjectResult;
import com.ibm.mobile.services.data.IBMQuery;
import com.ibm.mobile.services.data.internal.DataRequest.DataRequestType;
import com.ibm.mobile.services.data.internal.localstore.BaasSqliteClientAdpater;
import com.ibm.mobile.services.data.internal.utils.Messages;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The object managed by backend data service.
 */
public final class DataServiceObjectInternal {
	private static final String TAG = DataServiceObjectInternal.class.getSimpleName();

	/**
	 * Edits made through setObject since the last save; processSaves serializes them into a
	 * request and then swaps in an empty map, so each edit is queued at most once.
	 */
	JSONObject mDirtyValues = new JSONObject();
	/**
	 * Merged values of every queued update request, rebuilt from scratch by each scanSaves;
	 * getObject reads it after the dirty layer, and reSaveInBackground resends it.
	 */
	JSONObject mClientSavedValues = new JSONObject();
	/**
	 * Relation objects per key, created lazily by getRelationForKey; saveInBackground collects the
	 * dirty ones into the request's relation updates.
	 */
	JSONObject mRelations = new JSONObject();
	/**
	 * Merged RelationUpdates of the queued updates, rebuilt by scanSaves; after a restore from the
	 * local store it holds plain JSON instead, which processSaves converts back.
	 */
	JSONObject mClientSavedRelations = new JSONObject();
	/**
	 * Deserialized attribute values from the last applied server payload; getObject reads this
	 * layer last.
	 */
	JSONObject mServerVersion = new JSONObject();
	private String mClassName;
	private String mObjectId;
	/**
	 * The string "null" marks an object made locally and not yet confirmed by the server; a Java
	 * null instead makes every save path throw.
	 */
	private String mVersion;
	private Date mModifiedAt;
	private Date mCreatedAt;
	private boolean mDeleted;
	/**
	 * False for skeletal objects that carry only a class name and id; allKeys, getObject and
	 * setObject throw until this turns true.
	 */
	private boolean mIsDataAvailable;
	/**
	 * Requests queued for this object in the order they were made; scanSaves merges unsent updates
	 * in place and removes the absorbed ones.
	 */
	List<DataRequest> mPendingActionArray = new ArrayList<DataRequest>();

	/**
	 * New local object: a random UUID as id, data marked available, and version "null", so
	 * getQuery returns null until a server version is applied.
	 */
	public DataServiceObjectInternal(String classname) {
		mClassName = classname;
		mObjectId = UUID.randomUUID().toString();
		mIsDataAvailable = true;
		mVersion = "null";
	}

	/**
	 * Version stays Java null and data unavailable, so saves throw and accessors throw until a
	 * payload or local-store state fills these fields in.
	 */
	public DataServiceObjectInternal(String classname, String idNum) {
		mClassName = classname;
		mObjectId = idNum;
	}

	public static void registerObjectDelegate(IBMDataObjectDelegate delegate) {
		DataServiceInternal.getSingleton().registerObjectDelegate(delegate);
	}

	public static void unregisterObjectDelegate(IBMDataObjectDelegate delegate) {
		DataServiceInternal.getSingleton().unregisterObjectDelegate(delegate);
	}

	/**
	 * Reuses the cached instance when the payload's id is cached. Otherwise it instantiates the
	 * subclass registered for the class name, or a plain IBMDataObject when none is registered.
	 * Either way the payload is then applied as the server version. A payload without className
	 * fails before any lookup; one without objectId skips the cache and always gets a fresh
	 * instance.
	 */
	public static IBMDataObject objectFromPayload(JSONObject payload,
			ArrayList<ObjectListCallback<IBMDataObject>> callbacks)
			throws IBMDataException {
		String className = payload.optString("className", null);
		String objectId = payload.optString("objectId", null);

		if (className == null) {
			throw new IBMDataException(String
					.format(Messages.errorObjectNoClassName,
							"objectFromPayload"));
		}

		IBMDataObject obj = null;
		// Try from cache when objectId is available
		if (objectId != null) {
			obj = DataServiceInternal.getSingleton()
					.objectFromCache(objectId);
		}
		// obj is not in cache or objectId is null, create
		// object based on the class name
		if (obj == null) {
			Class<? extends IBMDataObject> clazz = DataServiceInternal
					.getSingleton().specializationFor(className);

			if (clazz != null) {
				try {
					// newInstance needs an accessible no-argument constructor; any reflection
					// failure is rethrown wrapped in IBMDataException.
					obj = clazz.newInstance();
				} catch (Exception error) {
					throw new IBMDataException(error);
				}
			} else {
				obj = new IBMDataObject(className);
			}
		}

		// For a cached instance this replaces its server state in place, so every holder of that
		// instance sees the new values.
		obj.getInternal().applyServerVersionFrom(payload, callbacks);

		return obj;
	}

	public String getObjectId() {
		return mObjectId;
	}

	public String getVersion() {
		return mVersion;
	}

	public String getClassName() {
		return mClassName;
	}

	public Date getModifiedTime() {
		return mModifiedAt;
	}

	public Date getCreatedTime() {
		return mCreatedAt;
	}

	public boolean isDeleted() {
		return mDeleted;
	}

	public void setDeleted(boolean value) {
		mDeleted = value;
	}

	public boolean isDataAvailable() {
		return mIsDataAvailable;
	}

	public <U extends IBMDataObject> IBMQuery<U> getQuery() {
		// Returns null for an object never stored on the server, as marked by version "null";
		// otherwise it returns a query for this id.
		if ("null".equals(mVersion)) {
			return null;
		}
		return IBMQuery.queryForObjectId(mObjectId);
	}

	public IBMDataRelation getRelationForKey(String key, IBMDataObject parent)
			throws IBMDataException {
		// Hands back the same relation instance for a key on every call. The first call creates it
		// and stores it in mRelations, so later edits on it are picked up by the next save.
		IBMDataRelation ret = (IBMDataRelation) mRelations.opt(key);

		if (null == ret) {
			ret = new IBMDataRelation(key, parent);
			try {
				mRelations.put(key, ret);
			} catch (JSONException error) {
				throw new IBMDataException(error);
			}
		}

		return ret;
	}

	/**
	 * Requeues earlier unsaved work for this object. A deleted object is skipped and false is
	 * returned. dirtyFields replaces the whole dirty layer, and unsavedFields become the request's
	 * updates with no relation changes. scanSaves then merges the request into any earlier unsent
	 * update and rebuilds the saved layer before the object is registered as pending.
	 */
	public boolean reapplySaves(IBMDataObject object,
			Map<String, Object> unsavedFields, Map<String, Object> dirtyFields)
			throws IBMDataException {
		if (mDeleted) {
			return false;
		}

		mDirtyValues = new JSONObject(dirtyFields);
		DataRequest req = DataRequest.request(
				DataRequestType.DataRequestType_Update, object);

		if (mVersion == null) {
			throw new IBMDataException(String.format(
					Messages.errorSaveNoVersion, "reapplySaves"));
		}
		req.mUpdates = new JSONObject(unsavedFields);
		req.mRelationUpdates = new JSONObject();

		mPendingActionArray.add(req);

		scanSaves();

		DataServiceInternal.getSingleton().addPendingObject(object);

		return true;
	}

	public <U extends IBMDataObject> void saveInBackground(
			final IBMDataObject object,
			final IBMObjectResult<U> cb) throws IBMDataException {
		// The first save gives creation and modification time the same Date, and later saves only
		// move the modification time. These local stamps are overwritten when a server payload is
		// applied.
		if (mCreatedAt == null) {
			mCreatedAt = new Date();
			IBMLogger.d(TAG, "createdAt: " + mCreatedAt.toString());
			mModifiedAt = mCreatedAt;
			IBMLogger.d(TAG, "modifiedAt: " + mModifiedAt.toString());
		} else {
			mModifiedAt = new Date();
			IBMLogger.d(TAG, "modifiedAt: " + mModifiedAt.toString());
		}

		processSaves(object, cb, mDirtyValues, mRelations);
	}

	/**
	 * Builds one update request from the given value and relation layers and wraps cb, so a null
	 * cb is allowed. Values are serialized first, and an unsupported type throws before anything
	 * is queued or cleared. After queuing, scanSaves merges the request into an earlier unsent
	 * update if there is one.
	 */
	private <U extends IBMDataObject> void processSaves(
			final IBMDataObject object,
			final IBMObjectResult<U> cb,
			JSONObject valuesToBeDbUpdated, JSONObject relationsToBeDBUpdated)
			throws IBMDataException {
		final DataRequest<U> req = DataRequest.request(
				DataRequestType.DataRequestType_Update, object);

		ArrayList<ObjectCallback<U>> cbList = new ArrayList<ObjectCallback<U>>();

		cbList.add(new ObjectCallback<U>() {
			@Override
			public void onResult(U object) {
				if (cb != null) {
					cb.onResult(object);
				}
			}

			@Override
			public void onError(IBMDataException error) {
				if (cb != null) {
					cb.onError(error);
				}
			}
		});

		req.setCallbacks(cbList);

		// The request already exists at this point, but nothing has been queued or cleared yet, so
		// a throw here leaves the object's state unchanged.
		if (mVersion == null) {
			throw new IBMDataException(String.format(
					Messages.errorSaveNoVersion,
					"saveInBackgroundWithCallback"));
		}

		req.mUpdates = new JSONObject();

		try {
			for (Iterator<?> iter = valuesToBeDbUpdated.keys(); iter.hasNext();) {
				String key = (String) iter.next();
				Object obj = valuesToBeDbUpdated.opt(key);
				Object serialized_obj = getJSONSerializedObject(cb, obj);

				req.mUpdates.put(key, serialized_obj);
			}
		} catch (JSONException error) {
			throw new IBMDataException(error);
		}
		// Compares by identity: only a save of the dirty layer empties it. A resend from
		// mClientSavedValues keeps that map, and scanSaves rebuilds it right after.
		if (valuesToBeDbUpdated == mDirtyValues) {
			mDirtyValues = new JSONObject();
		}

		req.mRelationUpdates = new JSONObject();

		try {
			for (Iterator<?> iter = relationsToBeDBUpdated.keys(); iter.hasNext();) {
				String key = (String) iter.next();
				Object value = relationsToBeDBUpdated.get(key);
				if (!(value instanceof IBMDataRelation)) {
					// updates saved before, which are re-sent (read back from the local store as plain JSON)
					JSONObject updates = (JSONObject) value;
					// getJSONArray throws when either the add or the remove array is missing, and
					// that ends the save as an IBMDataException.
					req.mRelationUpdates.put(key, new RelationUpdates(updates.getJSONArray("add"), updates.getJSONArray("remove")));
					continue;
				}
				IBMDataRelation rel = (IBMDataRelation) value;
				// Only dirty relations are sent, and their changes are cleared at once, so a
				// second save with no new edits sends nothing for that key.
				if (rel.isDirty()) {
					req.mRelationUpdates.put(key, rel.getUpdates());
					rel.clearUpdates();
				}
			}
		} catch (JSONException error) {
			throw new IBMDataException(error);
		}

		mPendingActionArray.add(req);
		scanSaves();
		DataServiceInternal.getSingleton().addPendingObject(object);
	}

	public <U extends IBMDataObject> void fetchIfNecessaryInBackgroundWithCallback(
			final IBMDataObject object,
			final IBMObjectResult<IBMDataObject> cb)
			throws IBMDataException {
		// basically just calls refresh but with a wrapper callback.
		if (!mIsDataAvailable) {
			refreshInBackground(object,
					new IBMObjectResult<IBMDataObject>() {
						@Override
						public void onResult(IBMDataObject object) {
							object.getInternal().mIsDataAvailable = true;
							if (cb != null) {
								cb.onResult(object);
							}
						}

						@Override
						public void onError(IBMDataException error) {
							if (cb != null) {
								cb.onError(error);
							}
						}
					});
		} else {
			if (cb != null) {
				cb.onResult(object);
			}
		}
	}

	/**
	 * Returns a cached instance unchanged when the id is cached. Otherwise it creates an instance
	 * that holds only the class name and id, marked unavailable so its accessors throw until it is
	 * fetched.
	 */
	protected static IBMDataObject getSkeletalIBMDataObject(String className,
			String objectId) throws IBMDataException {
		IBMDataObject obj = null;
		// Try from cache when objectId is available
		if (objectId != null) {
			obj = DataServiceInternal.getSingleton()
					.objectFromCache(objectId);
			if (obj != null) {
				return obj;
			}
		}

		Class<? extends IBMDataObject> clazz = DataServiceInternal
				.getSingleton().specializationFor(className);

		if (clazz != null) {
			try {
				obj = clazz.newInstance();
			} catch (Exception error) {
				throw new IBMDataException(error);
			}
		} else {
			obj = new IBMDataObject(className);
		}
		obj.getInternal().mClassName = className;
		obj.getInternal().mObjectId = objectId;
		obj.getInternal().mIsDataAvailable = false;

		return obj;
	}

	private <U extends IBMDataObject> Object getJSONSerializedObject(
			final IBMObjectResult<U> cb, Object obj) throws IBMDataException {
		IBMDataException error = null;
		// Check the serialized object is a valid type
		Object serialized_obj = MBaasJSONSerialization
				.getJSONSerializableObject(obj);
		if (serialized_obj == null) {
			String errorMessage = String.format(
					Messages.errorObjectTypeNotAllowed, obj);
			// thrown to the caller of the save, which reports it to the callback
			error = new IBMDataException(errorMessage);
			throw error;
		}

		return serialized_obj;
	}

	private <U extends IBMDataObject> Object getJSONDeSerializedObject(
			Object obj, ArrayList<ObjectListCallback<U>> cb)
			throws IBMDataException {
		IBMDataException error = null;
		// Check the object can be deserialized
		Object deserialized_obj = MBaasJSONSerialization
				.getJSONDeSerializableObject(obj);
		if (deserialized_obj == null) {
			String errorMessage = String.format(
					Messages.errorObjectCannotBeDeserialized, obj);
			error = new IBMDataException(errorMessage);
			if (cb != null) {
				synchronized (cb) {
					for (ObjectListCallback<U> c : cb) {
						c.onError(error);
					}
				}
			}
			throw error;
		}

		return deserialized_obj;
	}

	public <U extends IBMDataObject> void deleteInBackground(
			final IBMDataObject object,
			final IBMObjectResult<U> cb) throws IBMDataException {
		// The object is flagged deleted at once, so getObject, setObject, allKeys and reapplySaves
		// reject it before the server has acted. The request skips scanSaves, so updates queued
		// earlier stay ahead of it in the list.
		mDeleted = true;
		DataRequest<U> req = DataRequest.request(
				DataRequestType.DataRequestType_Delete, object);

		ArrayList<ObjectCallback<U>> cbList = new ArrayList<ObjectCallback<U>>();

		cbList.add(new ObjectCallback<U>() {
			@Override
			public void onResult(U object) {
				if (cb != null) {
					cb.onResult(object);
				}
			}

			@Override
			public void onError(IBMDataException error) {
				if (cb != null) {
					cb.onError(error);
				}
			}
		});

		req.setCallbacks(cbList);

		mPendingActionArray.add(req);
		DataServiceInternal.getSingleton().addPendingObject(object);
	}

	@SuppressWarnings("unchecked")
	public <U extends IBMDataObject> void refreshInBackground(
			final IBMDataObject object, final IBMObjectResult<U> cb)
			throws IBMDataException {
		// Only queues a read request and registers the object as pending; no local field changes
		// here.
		DataRequest<U> req = DataRequest.request(
				DataRequestType.DataRequestType_Read, object);

		ArrayList<ObjectCallback<U>> cbList = new ArrayList<ObjectCallback<U>>();

		cbList.add(new ObjectCallback<U>() {
			@Override
			public void onResult(U object) {
				if (cb != null) {
					cb.onResult(object);
				}
			}

			@Override
			public void onError(IBMDataException error) {
				if (cb != null) {
					cb.onError(error);
				}
			}

		});

		req.setCallbacks(cbList);

		mPendingActionArray.add(req);
		DataServiceInternal.getSingleton().addPendingObject(object);
	}

	@SuppressWarnings("unchecked")
	void applyServerVersionFrom(JSONObject payload,
			ArrayList<ObjectListCallback<IBMDataObject>> callbacks)
			throws IBMDataException {
		// Reads identity, version and attributes from a server payload. Each date is either a JSON
		// object decoded by MBaasJSONSerialization or a string of epoch milliseconds; for example
		// "1000" becomes one second after 1970.
		String className = payload.optString("className", null);
		String objectId = payload.optString("objectId", null);
		String version = payload.optString("version", null);
		JSONObject attrs = payload.optJSONObject("attributes");

		Date modifiedAt = null, createdAt = null;
		JSONObject time = payload.optJSONObject("modifiedAt");
		if (time != null) {
			modifiedAt = (Date) MBaasJSONSerialization
					.getJSONDeSerializableObject(time);
		} else {
			IBMLogger.e(className,
					"Date format is incorrect, attempting to parse a long value");
			String s = payload.optString("modifiedAt");
			// optString returns "" for an absent key, so a missing modifiedAt ends here. A
			// non-numeric string instead makes Long.parseLong throw NumberFormatException, which
			// is not an IBMDataException.
			if (s.equals("")) {
				IBMLogger.e(TAG, "modifiedAt is empty");
				throw new IBMDataException("modifiedAt is empty");
			} else
				modifiedAt = new Date(Long.parseLong(s));
		}

		time = payload.optJSONObject("createdAt");
		if (time != null) {
			createdAt = (Date) MBaasJSONSerialization
					.getJSONDeSerializableObject(time);
		} else {
			IBMLogger.e(className,
					"Date format is incorrect, attempting to parse a long value");
			String s = payload.optString("createdAt");
			if (s.equals("")) {
				throw new IBMDataException("createdAt is empty");
			} else
				createdAt = new Date(Long.parseLong(s));
		}

		// These checks run after the dates are parsed but before any field changes, so a payload
		// that fails them leaves the object untouched.
		if (className == null) {
			throw new IBMDataException(String.format(
					Messages.errorObjectNoClassName,
					"applyServerVersionFrom"));
		}
		if (objectId == null) {
			throw new IBMDataException(String.format(Messages.errorObjectNoId,
					"applyServerVersionFrom"));
		}
		if (version == null) {
			throw new IBMDataException(String.format(
					Messages.errorSaveNoVersion, "applyServerVersionFrom"));
		}
		if (attrs == null) {
			throw new IBMDataException(String.format(
					Messages.errorObjectNoAttributes,
					"applyServerVersionFrom"));
		}

		// While the current class name is null any class name is accepted; once set, a payload
		// with a different class name is refused.
		if (mClassName != null && !mClassName.equals(className)) {
			throw new IBMDataException(String.format(
					Messages.errorObjectImmutableChange, mObjectId, objectId));
		}

		// The old server layer is dropped before deserializing, so a failure in the loop leaves it
		// partly filled, while the identity fields and dates keep their old values.
		mServerVersion = new JSONObject();
		try {
			for (Iterator<?> iter = attrs.keys(); iter.hasNext();) {
				String key = (String) iter.next();
				Object value = attrs.opt(key);

				Object deserialized_object = getJSONDeSerializedObject(value,
						callbacks);

				mServerVersion.put(key, deserialized_object);
			}
		} catch (JSONException error) {
			throw new IBMDataException(error);
		}
		// Identity, version and dates are assigned only after every attribute has deserialized.
		mClassName = className;
		mObjectId = objectId;
		mVersion = version;
		mModifiedAt = modifiedAt;
		mCreatedAt = createdAt;
		IBMLogger.d(TAG, "applyServerVersion complete!");
	}

	// scanSaves: This code looks for duplicate save requests, and merges the
	// updates from the duplicate events.
	void scanSaves() throws IBMDataException {
		// First pass: the earliest unsent update absorbs every later unsent one. Values overwrite
		// by key, relation changes merge, and callbacks move over so every caller is still
		// answered when the merged request completes. For example, unsent A {x:1} followed by
		// unsent B {x:2, y:3} leaves only A, holding {x:2, y:3}. Sent requests are left alone.
		try {
			List<DataRequest> pendingUpdates = new ArrayList<DataRequest>();
			for (DataRequest r : mPendingActionArray) {
				if (r.getRequestType() == DataRequestType.DataRequestType_Update) {
					pendingUpdates.add(r);
				}
			}

			DataRequest req = null;
			// The loop walks a separate list, so absorbed requests can be removed from
			// mPendingActionArray without disturbing it.
			for (DataRequest r : pendingUpdates) {
				if (!r.isSent()) {
					if (null == req) {
						req = r;
					} else {
						for (Iterator<?> iter = r.mUpdates.keys(); iter
								.hasNext();) {
							String key = (String) iter.next();
							req.mUpdates.put(key, r.mUpdates.opt(key));
						}
						for (Iterator<?> iter = r.mRelationUpdates.keys(); iter
								.hasNext();) {
							String key = (String) iter.next();
							// A key absent from the surviving request gets an empty
							// RelationUpdates first, so merge always has a target.
							if (null == req.mRelationUpdates.opt(key)) {
								req.mRelationUpdates.put(key,
										new RelationUpdates());
							}
							RelationUpdates u = (RelationUpdates) req.mRelationUpdates
									.get(key);
							u.merge((RelationUpdates) r.mRelationUpdates
									.opt(key));
						}
						req.mCallbacks.addAll(r.mCallbacks);
						r.mCallbacks.clear();
						mPendingActionArray.remove(r);
					}
				}
			}

			// At this point we've merged any successive updates on the
			// pendingActionArray to one request
			// So, now calculate the new local save updates.
			pendingUpdates = new ArrayList<DataRequest>();
			// Second pass, over the queue after merging: it includes sent updates as well as the
			// one unsent survivor.
			for (DataRequest r : mPendingActionArray) {
				if (r.getRequestType() == DataRequestType.DataRequestType_Update) {
					pendingUpdates.add(r);
				}
			}

			// Values are collected in queue order, so a later request's value for a key wins. For
			// example, a sent {x:1} followed by an unsent {x:2} gives a saved layer with x=2.
			JSONObject newSavedValues = new JSONObject();
			JSONObject newSavedRelations = new JSONObject();

			for (DataRequest r : pendingUpdates) {
				for (Iterator<?> iter = r.mUpdates.keys(); iter.hasNext();) {
					String key = (String) iter.next();
					newSavedValues.put(key, r.mUpdates.opt(key));
				}
				for (Iterator<?> iter = r.mRelationUpdates.keys(); iter
						.hasNext();) {
					String key = (String) iter.next();
					if (null == newSavedRelations.opt(key)) {
						newSavedRelations.put(key, new RelationUpdates());
					}
					RelationUpdates u = (RelationUpdates) newSavedRelations
							.get(key);
					u.merge((RelationUpdates) r.mRelationUpdates.opt(key));
				}
			}

			// Both layers are replaced outright, so a key stays in them only while some queued
			// update still carries it.
			mClientSavedValues = newSavedValues;
			mClientSavedRelations = newSavedRelations;
		} catch (JSONException error) {
			throw new IBMDataException(error);
		}
	}

	public List<String> allKeys() throws IBMDataException {
		// Availability is checked before deletion, so an unfetched deleted object reports the
		// not-fetched error.
		if (!mIsDataAvailable) {
			throw new IBMDataException(String.format(
					Messages.errorObjectNotFetched, "allKeys"));
		}
		if (mDeleted) {
			throw new IBMDataException(String.format(
					Messages.errorObjectDeleted, "allKeys"));
		}

		// Union of keys from the server, saved and dirty layers, in that order, with each key
		// listed once; the list lookup makes this quadratic in the number of keys.
		List<String> list = new ArrayList<String>();
		Iterator<?> iter = mServerVersion.keys();
		if (iter != null) {
			while (iter.hasNext()) {
				list.add((String) iter.next());
			}
		}

		iter = mClientSavedValues.keys();
		if (iter != null) {
			while (iter.hasNext()) {
				String key = (String) iter.next();
				if (!list.contains(key)) {
					list.add(key);
				}
			}
		}

		iter = mDirtyValues.keys();
		if (iter != null) {
			while (iter.hasNext()) {
				String key = (String) iter.next();
				if (!list.contains(key)) {
					list.add(key);
				}
			}
		}

		return list;
	}

	public Object getObject(String key) throws IBMDataException {
		if (!mIsDataAvailable) {
			throw new IBMDataException(String.format(
					Messages.errorObjectNotFetched, "getObject"));
		}
		if (mDeleted) {
			throw new IBMDataException(String.format(
					Messages.errorObjectDeleted, "getObject"));
		}
		// The newest layer wins. opt returns null only for an absent key, and a cleared value is
		// stored as JSONObject.NULL, so a cleared key returns JSONObject.NULL instead of falling
		// through to an older value.
		Object ret = mDirtyValues.opt(key);
		if (ret == null) {
			ret = mClientSavedValues.opt(key);
		}
		if (ret == null) {
			ret = mServerVersion.opt(key);
		}
		return ret;
	}

	public void setObject(String key, Object obj) throws IBMDataException {
		if (!mIsDataAvailable) {
			throw new IBMDataException(String.format(
					Messages.errorObjectNotFetched, "setObject"));
		}
		if (mDeleted) {
			throw new IBMDataException(String.format(
					Messages.errorObjectDeleted, "setObject"));
		}
		// Keys containing a dot or a space are rejected before anything is stored.
		if (key.contains(".") || key.contains(" ")) {
			throw new IBMDataException(
					String.format(
							Messages.errorSetObjectInvalidCharacters, key));
		}
		if (obj == null) {
			// JSONObject.put with null would remove the key, so JSONObject.NULL is stored to
			// record the clearing as an edit.
			obj = JSONObject.NULL;
		}
		try {
			mDirtyValues.put(key, obj);
		} catch (JSONException error) {
			throw new IBMDataException(error);
		}
	}

	public <U extends IBMDataObject> void reSaveInBackground(
			final IBMDataObject object,
			final IBMObjectResult<U> cb) throws IBMDataException {
		// Resends the saved layers as a fresh request, which scanSaves then merges into any
		// earlier unsent update.
		processSaves(object, cb, mClientSavedValues, mClientSavedRelations);
	}

	public JSONObject toJSONForLocalStore() throws IBMDataException {
		// Snapshot for SQLite. The attribute maps go through MBaasJSONSerialization so they can be
		// stored as JSON, the relation layer is stored as it is, and a null version or date is
		// written as JSONObject.NULL because put with null would drop the key.
		JSONObject sqlitePayload = new JSONObject();
		try {
			sqlitePayload.put("mServerVersion",
					getJSONSerializableObject(mServerVersion));
			sqlitePayload.put("mClientSavedValues",
					getJSONSerializableObject(mClientSavedValues));
			// Stored without conversion, so when it holds RelationUpdates values they are written
			// in whatever form JSONObject gives them.
			sqlitePayload.put("mClientSavedRelations", (mClientSavedRelations));
			sqlitePayload.put("mDirtyValues",
					getJSONSerializableObject(mDirtyValues));
			sqlitePayload.put("mClassName", mClassName);
			sqlitePayload.put("mObjectId", mObjectId);
			sqlitePayload.put("mVersion",
					mVersion == null ? JSONObject.NULL : mVersion);
			sqlitePayload.put("mIsDataAvailable", mIsDataAvailable);
			sqlitePayload.put("mDeleted", mDeleted);
			// the dates in their JSON form, which populateInstanceFromLSJson reads back
			sqlitePayload.put("mModifiedAt",
					mModifiedAt == null ? JSONObject.NULL : MBaasJSONSerialization
							.getJSONSerializableObject(mModifiedAt));
			sqlitePayload.put("mCreatedAt",
					mCreatedAt == null ? JSONObject.NULL : MBaasJSONSerialization
							.getJSONSerializableObject(mCreatedAt));

		} catch (JSONException error) {
			throw new IBMDataException(error);
		}

		return sqlitePayload;
	}

	/**
	 * Returns a new object with each value converted; a key that fails is logged and left out, so
	 * one bad value does not block the others.
	 */
	private Object getJSONSerializableObject(JSONObject object) {
		if (object == null)
			return null;
		JSONObject serializable = new JSONObject();
		Iterator<String> keyIterator = object.keys();
		while (keyIterator.hasNext()) {
			String key = keyIterator.next();
			try {
				serializable.put(key, MBaasJSONSerialization
						.getJSONSerializableObject(object.get(key)));
			} catch (JSONException e) {
				IBMLogger.d(TAG + ".getJSONSerializableObject",
						"Error in getting attributes from JSON Object", e);
			}
		}
		return serializable;
	}

	/**
	 * Reverses toJSONForLocalStore. The class name comes from the caller. A missing or JSON-null
	 * version reads as the string "null", and the booleans are parsed from strings, so a missing
	 * key gives false. Relations stay as raw JSON, which processSaves accepts on a resend.
	 */
	protected IBMDataObject populateInstanceFromLSJson(
			IBMDataObject dsObject, JSONObject localStorePayload,
			String className) throws IBMDataException {
		// Use the localStorePayload's JSON to transfer it's values to
		// the instance variables in the instance.
		DataServiceObjectInternal dsInternal = dsObject.getInternal();

		dsInternal.mClassName = className;
		dsInternal.mObjectId = localStorePayload.optString("mObjectId", null);
		dsInternal.mVersion = localStorePayload.optString("mVersion", "null");
		dsInternal.mIsDataAvailable = Boolean.parseBoolean(localStorePayload
				.optString("mIsDataAvailable"));
		dsInternal.mDeleted = Boolean.parseBoolean(localStorePayload
				.optString("mDeleted"));
		JSONObject ts = localStorePayload.optJSONObject("mModifiedAt");
		dsInternal.mModifiedAt = ts == null ? null : (Date) MBaasJSONSerialization.getJSONDeSerializableObject(ts);
		ts = localStorePayload.optJSONObject("mCreatedAt");
		dsInternal.mCreatedAt = ts == null ? null : (Date) MBaasJSONSerialization.getJSONDeSerializableObject(ts); 

		// A map missing from the payload comes back from deSerialize as null.
		try {
			dsInternal.mDirtyValues = deSerialize(localStorePayload
					.optJSONObject("mDirtyValues"));
			dsInternal.mServerVersion = deSerialize(localStorePayload
					.optJSONObject("mServerVersion"));
			dsInternal.mClientSavedValues = deSerialize(localStorePayload
					.optJSONObject("mClientSavedValues"));
		} catch (JSONException e) {
			throw new IBMDataException("Cannot deserialize");
		}
		dsInternal.mClientSavedRelations = localStorePayload
				.optJSONObject("mClientSavedRelations");

		return dsObject;
	}

	/**
	 * Builds a new map with each value decoded by MBaasJSONSerialization; a null input is returned
	 * as is.
	 */
	private JSONObject deSerialize(JSONObject obj) throws JSONException {
		JSONObject deserialized = new JSONObject();
		if (obj == null)
			return obj;
		Iterator<String> iterator = obj.keys();
		while (iterator.hasNext()) {
			String key = iterator.next();
			Object value = obj.get(key);
			if (value != null) {
				deserialized.put(key,
						MBaasJSONSerialization
								.getJSONDeSerializableObject(value));
			} else
				deserialized.put(key, null);
		}
		return deserialized;
	}

	protected void persistLocal() throws IBMDataException {
		// The snapshot is stored under the object id, replacing any earlier row with the same id.
		JSONObject jObj = toJSONForLocalStore();
		BaasSqliteClientAdpater sqliteAdapter = getSqliteAdpater();

		String id = getObjectId();
		String classType = getClassName();
		// Version is ignored at this time.
		sqliteAdapter.insertOrReplaceIntoJSONCollection(id, classType, jObj);
	}

	/**
	 * Get the local Persistence handle.
	 */
	private static BaasSqliteClientAdpater getSqliteAdpater()
			throws IBMDataException {
		// Throws when the manager has no SQLite adapter yet, so every local-store call fails the
		// same way until the store is set up.
		PelmeRixImpl mgr = PelmeRixImpl.getSingleton();
		BaasSqliteClientAdpater sqliteAdapter = mgr
				.getSQLiteAdapter();
		if (sqliteAdapter == null) {
			throw new IBMDataException(String.format(
					Messages.errorLocalStoreNotInitialized,
					"getSqliteAdpater"));
		}

		return sqliteAdapter;
	}

	protected static IBMDataObject
			createDSObjectFromLocalStoreJson(JSONObject localStoreJson)
					throws IBMDataException {

		// The class name has to be retrieved from the JSON.
		String className = localStoreJson.optString("mClassName", null);

		IBMDataObject dsObject = null;

		Class<? extends IBMDataObject> clazz = DataServiceInternal
				.getSingleton().specializationFor(className);

		if (clazz != null) {
			try {
				dsObject = clazz.newInstance();
			} catch (Exception error) {
				throw new IBMDataException(error);
			}
		} else {
			dsObject = new IBMDataObject(className);
		}
		DataServiceObjectInternal dsInternal = dsObject.getInternal();
		dsInternal.populateInstanceFromLSJson(dsObject, localStoreJson,
				className);
		return dsObject;
	}

	/**
	 * Loads every stored object and then empties the store, so each restored object is handed out
	 * only once. If a row fails to parse, the exception comes before the clear and the rows stay
	 * in place.
	 */
	protected static IBMDataObject[] getAllObjectsFromLocalStore()
			throws IBMDataException {
		// Get the localPersistence handle
		BaasSqliteClientAdpater sqliteAdapter = getSqliteAdpater();
		JSONArray jArr = sqliteAdapter.selectAllJSONObjectsFromCollection();
		int len = jArr.length();
		IBMDataObject[] dsArray = new IBMDataObject[len];

		try {
			for (int i = 0; i < len; i++) {
				JSONObject jObj = jArr.getJSONObject(i);
				dsArray[i] = createDSObjectFromLocalStoreJson(jObj);
			}
		} catch (JSONException je) {
			throw new IBMDataException(je);
		}

		clearLocalPersistence();
		return dsArray;
	}

	/**
	 * Delete the entire contents of the dataservice table in sqlite-localStore
	 */
	public static void clearLocalPersistence() throws IBMDataException {
		BaasSqliteClientAdpater sqliteAdapter = getSqliteAdpater();
		// Removes every row in the collection, not only this object's row.
		sqliteAdapter.deleteAllFromJSONCollection();
	}

	/**
	 * Reads pending objects from, or writes them to, the local store off the
	 * main thread.
	 */
	static class PendingObjectPersistenceHelper extends
			AsyncTask<Object, Void, Object> {
		private static final String TAG = "PendingObjectPersistenceHelper:";
		PelmeRixImpl mMgr;
		DataServiceInternal mDsInternal;

		public PendingObjectPersistenceHelper() {
		}

		public enum OperationType {
			READ_FROM_LS, WRITE_TO_LS, UNKNOWN
		};

		@Override
		protected Object doInBackground(Object... params) {
			// A task cancelled before it starts returns null, which onPostExecute ignores.
			if (isCancelled()) {
				return null;
			}
			// params are, in order: the PelmeRixImpl manager, the DataServiceInternal, an
			// OperationType, and for WRITE_TO_LS the list to write. Only a read produces a return
			// value.
			mMgr = (PelmeRixImpl) params[0];
			mDsInternal = (DataServiceInternal) params[1];

			Object retVal = null;
			mMgr.getSQLiteAdapter();
			if (params[2] == OperationType.READ_FROM_LS) {
				retVal = getArrayOfObjectsFromLS();
			} else if (params[2] == OperationType.WRITE_TO_LS) {
				@SuppressWarnings("unchecked")
				ArrayList<IBMDataObject> tempList = (ArrayList<IBMDataObject>) params[3];
				writePendingObjectToLS(tempList);
			}

			return retVal;
		}

		protected static void
				writePendingObjectToLS(ArrayList<IBMDataObject> tempList) {
			IBMDataObject ibmObj = null;
			for (int i = 0; i < tempList.size(); i++) {
				ibmObj = tempList.get(i);
				try {
					ibmObj.getInternal().persistLocal();
				} catch (IBMDataException e) {
					IBMLogger.d(
							PendingObjectPersistenceHelper.TAG,
							e.getMessage());
				}
			}
		}

		protected static IBMDataObject[] getArrayOfObjectsFromLS() {
			// Returns null when the store is not initialized or a row cannot be parsed, and the
			// failure is only logged.
			IBMDataObject[] ibmDataObjectArray = null;
			try {

				ibmDataObjectArray = DataServiceObjectInternal
						.getAllObjectsFromLocalStore();
			} catch (IBMDataException e) {
				IBMLogger.d(
						PendingObjectPersistenceHelper.TAG,
						e.getMessage());
			}

			return ibmDataObjectArray;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Only a successful read from the local store yields a result
			if (result != null) {
				super.onPostExecute(result);
				mDsInternal.addToPendingObjectQueueFromLocalStore(
						(IBMDataObject[]) result);
			}
		}
	}
}
