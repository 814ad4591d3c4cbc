/*
 * Holds one data operation, a read, update, delete or query, aimed at either a single object or a
 * query, together with its callbacks and JSON sets of field updates, increments and relation
 * updates. The sent flag tracks whether a DataServiceMessage is attached.
 */
package com.ibm.mobile.services.data.internal;

import com.ibm.mobile.services.data.IBMDataObject;
import com.ibm.mobile.services.data.IBMQuery;

import java.util.ArrayList;

import org.json.JSONObject;

public final class DataRequest<T extends IBMDataObject> {

	enum DataRequestType {
		DataRequestType_Read,
		DataRequestType_Update,
		DataRequestType_Delete,
		DataRequestType_Query
	}

	private DataRequestType mRequestType;
	private IBMDataObject mObject;
	private IBMQuery<T> mQuery;
	private DataServiceMessage mMessage;
	/**
	 * True exactly while a message is attached: setMessage sets it and clearMessage resets it, so
	 * the request can be sent again.
	 */
	private boolean sent;

	ArrayList<Callback<T>>mCallbacks;
	JSONObject mUpdates;
	JSONObject mIncrements;
	JSONObject mRelationUpdates;

	/**
	 * Each factory fills either the object or the query; the other stays null.
	 */
	static <U extends IBMDataObject> DataRequest<U>request(DataRequestType rType, IBMDataObject object) {
		DataRequest<U> req = new DataRequest<U>();
		req.mObject = object;
		req.mRequestType = rType;
		req.sent = false;
		return req;
	}

	static <U extends IBMDataObject> DataRequest<U>request(DataRequestType rType, IBMQuery<U> qry) {
		DataRequest<U> req = new DataRequest<U>();
		req.mQuery = qry;
		req.mRequestType = rType;
		req.sent = false;
		return req;
	}

	private DataRequest() {}

	DataRequestType getRequestType() {
		return mRequestType;
	}

	IBMQuery<T> getQuery() {
		return mQuery;
	}

	IBMDataObject getObject() {
		return mObject;
	}

    public void setMessage(DataServiceMessage message) {
        mMessage = message;
        sent = true;
    }

    public DataServiceMessage getMessage() {
        return mMessage;
    }

    public void clearMessage() {
        mMessage = null;
        sent = false;
    }

    public boolean isSent() {
        return sent;
    }
}
