/*
 * Wraps one EventReport with its callback and the settings used to write it as a document.
 * getTypeSpecifier builds the action line naming the operation, type and optional id, and
 * getEventToSend builds the body. Both read the fields at call time, so setUpsert,
 * setUpsertScript, addUpdateParam and setDocumentID must come before them.
 */
package com.ibm.mobile.analytics.sdk.internal;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.AnalyticCallback;
import com.ibm.mobile.analytics.sdk.model.EventReport;
import com.ibm.mobile.analytics.sdk.resources.MobileAnalyticsResourceBundle;

import java.util.HashMap;

public class EventReportContext {

	// object to send the engine
	private EventReport event;
	private AnalyticCallback callback;

	// context specific
	private String documentId = null;
	private String index = null;
	private String upsertScript = null;
	private boolean isUpsert = false;
	private HashMap<String, Object> updateParams = new HashMap<String, Object>();

	private static final String KEY_DOC = "doc";
    private static final String KEY_UPSERT = "upsert";	
	private static final String KEY_SCRIPT = "script";
	private static final String KEY_UPDATE_PARAMS = "params";
	private static final String ES_INDEX_KEY = "_id";
	private static final String KEY_DOC_AS_UPSERT = "doc_as_upsert";

	/**
	 * The event is required because getType and getEventToSend dereference it; the callback is
	 * stored as given and may be null.
	 */
	public EventReportContext(EventReport _event, AnalyticCallback _callback) throws IllegalArgumentException {
		if (_event == null) {
			throw new IllegalArgumentException(MobileAnalyticsResourceBundle.getString("MSAN016E"));
		}
		event = _event;
		callback = _callback;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public boolean isUpsert() {
		return isUpsert;
	}

	public void setUpsert(boolean isUpsert) {
		this.isUpsert = isUpsert;
	}

	public String getUpsertScript() {
		return upsertScript;
	}

	public void setUpsertScript(String upsertScript) {
		this.upsertScript = upsertScript;
	}

	public String getType() {
		// The simple class name of the wrapped event serves as the document type, so each event
		// class gets its own type.
		return event.getClass().getSimpleName();
	}

	public void addUpdateParam(String key, Object value) {
		updateParams.put(key, value);
	}

	public HashMap<String, Object> getUpdateParams() {
		return updateParams;
	}

	/**
	 * For a Foo event with id a1 and isUpsert false, this yields
	 * {"create":{"_type":"Foo","_id":"a1"}}. With isUpsert true the outer key becomes update, and
	 * with no id the _id entry is left out.
	 */
	public String getTypeSpecifier() {
	    JSONObject typeSpecifier = new JSONObject();
	    JSONObject documentMetadata = new JSONObject();
	    documentMetadata.put("_type", getType());
	    if (documentId!= null) { 
	        documentMetadata.put("_id", documentId);
	    }
	    if (isUpsert) {
	        typeSpecifier.put("update", documentMetadata);
	    } else {
	        typeSpecifier.put("create", documentMetadata);
	    }
		return typeSpecifier.toString();
	}

	public void setDocumentID(String documentId) {
		this.documentId = documentId;
	}

	public String getDocumentID() {
		return documentId;
	}

	public EventReport getOriginalEvent() {
		return event;
	}
	
	/**
	 * Extra processing for upsert requests
	 * 
	 * @return json body of what is sent to server
	 */
	public JSONObject getEventToSend() {
		
		// With a script, the event JSON is the document used when none exists yet, and the script
		// receives a snapshot of updateParams copied at this call, so later addUpdateParam calls
		// do not change a body already built.
		if (isUpsert) {
		    JSONObject updateEvent = new JSONObject();
	        updateEvent.put("_id",documentId);
		    if (upsertScript != null) {
		        updateEvent.put(KEY_UPSERT,event.toJSONObject());
		        JSONObject params = new JSONObject();
		        params.putAll(updateParams);
		        updateEvent.put(KEY_UPDATE_PARAMS, params);
		        updateEvent.put(KEY_SCRIPT, upsertScript);
		    } else {
		        // no script: the event itself is merged into the document, which it creates if absent
		        updateEvent.put(KEY_DOC, event.toJSONObject());
		        updateEvent.put(KEY_DOC_AS_UPSERT, true);
		    }
			return updateEvent;
		}

		// Plain creates send the event's own JSON as is.
		return event.toJSONObject();

	}

	public AnalyticCallback getCallback() {
		return callback;
	}

}
