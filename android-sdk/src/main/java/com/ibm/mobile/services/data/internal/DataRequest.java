/*
 * Holds one pending data-service request: its kind, the target object or query, its callbacks and
 * update payloads, and the message once one has been built for it. The sent flag follows the
 * message, set by setMessage and cleared by clearMessage, so a request can be reset and sent
 * again.
 */
package com.ibm.mobile.services.data.internal;

import com.ibm.mobile.services.data.IBMDataObject;
import com.ibm.mobile.services.data.IBMQuery;

import java.util.ArrayList;

import org.json.JSONObject;

final public class DataRequest<T extends IBMDataObject> {
	enum DataRequestType {
		DataRequestType_Read,
		DataRequestType_Update,
		DataRequestType_Delete,
		DataRequestType_Query,
		DataRequestType_Count
	};

	private DataRequestType                 mRequestType;
	private IBMDataObject                   mObject;
	private IBMQuery<T>                   mQuery;

	ArrayList<? extends BaseCallback> mCallbacks;
	JSONObject                        mUpdates;
	JSONObject                        mRelationUpdates;

	private boolean sent;
	private DataServiceMessage mMessage;

	/**
	 * Each factory sets only one of mObject and mQuery, so the other stays null for the life of
	 * the request.
	 */
	static <U extends IBMDataObject> DataRequest<U> request(DataRequestType rType, IBMDataObject object) {
		DataRequest<U> req = new DataRequest<U>();
		req.mObject = object;
		req.mRequestType = rType;
		req.sent = false;

		return req;
	}

	static <U extends IBMDataObject> DataRequest<U> request(DataRequestType rType, IBMQuery<U> qry) {
		DataRequest<U> req = new DataRequest<U>();
		req.mQuery = qry;
		req.mRequestType = rType;
		req.sent = false;

		return req;
	}

	private DataRequest() {}

	DataRequestType getRequestType() { return mRequestType; }
	IBMQuery<T> getQuery() { return mQuery; }
	IBMDataObject getObject() { return mObject; }

	public void setMessage(DataServiceMessage message) {
		mMessage = message;
		sent = true;
	}

	public DataServiceMessage getMessage() {
		return mMessage;
	}

	public ArrayList<? extends BaseCallback> getCallbacks() {
		return mCallbacks;
	}

	public void setCallbacks(ArrayList<? extends BaseCallback> cbs) {
		mCallbacks = cbs;
	}

	/**
	 * Returns the request to its unsent state, as if setMessage had never been called.
	 */
	public void clearMessage() {
		mMessage = null;
		sent = false;
	}

	public boolean isSent() {
		return sent;
	}
}
