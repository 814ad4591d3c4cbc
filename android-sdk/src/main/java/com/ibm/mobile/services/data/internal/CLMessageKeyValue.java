/*
 * MQTT message whose UTF-16 JSON payload holds one key-value object or an array of them; keyValues
 * parses it on the first call and caches the list.
 */
package com.ibm.mobile.services.data.internal;

import com.ibm.mobile.services.data.IBMDataFileException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class CLMessageKeyValue extends CLMessage {
	private ArrayList<IBMDataKeyValue> mKeyValues;
	
	CLMessageKeyValue(String topic, byte[] payload) {
		super(topic, payload);
	}

	List<IBMDataKeyValue> keyValues() throws IBMDataFileException {
		if (mKeyValues != null)
			return mKeyValues;
		try {
			mKeyValues = new ArrayList<IBMDataKeyValue>();
			String payload = new String(getPayload(), "UTF-16");
			Object obj = new JSONTokener(payload).nextValue();
			// Both a single object and an array are accepted, and entries without a key are
			// dropped in buildKeyValues.
			if (obj instanceof JSONArray) {
				JSONArray array = (JSONArray)obj;
				for(int i = 0; i < array.length(); ++i) {
					buildKeyValues((JSONObject)array.opt(i));
				}
			}
			else {
				buildKeyValues((JSONObject)obj);
			}
		}
		catch (Exception e) {
			// Reset so that a failed parse is retried on the next call instead of returning a
			// partial list.
			mKeyValues = null;
			throw new IBMDataFileException("com.ibm.cloud.keyvalue", e);
		}
				
		return mKeyValues;
	}
	
	private void buildKeyValues(JSONObject obj) {
		CLKeyValue item = CLKeyValue.fromJSON(obj);
		if (item != null) {
			mKeyValues.add(item);
		}
	}
}
