/*
 * MQTT message that carries a list of file descriptions as UTF-16 JSON with "storagetype" and
 * "files" fields. The topic-and-payload constructor wraps a received payload and parses it lazily
 * the first time the storage type or file list is requested. The other constructor serialises
 * outgoing files into the payload at once. Encoding and parse failures surface as
 * IBMDataFileException.
 */
package com.ibm.mobile.services.data.internal;

import com.ibm.mobile.services.data.IBMDataFile;
import com.ibm.mobile.services.data.IBMDataFileException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class CLMessageFile extends CLMessage {

    private String mStorageType;
	private ArrayList<IBMDataFileImpl> mFiles;
	
	/** Create CLMessageFile from mqtt topic and payload */
	CLMessageFile(String topic, byte[] payload) {
		super(topic, payload);
	}

	/** Create CLMessageFile for sending files to server **/
	CLMessageFile(String topic, String storageType, List<IBMDataFile> files) throws IBMDataFileException {
		super(topic, null);
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("storagetype", storageType);
			JSONArray array = new JSONArray();
			jsonObj.put("files", array);
			for (IBMDataFile file : files) {
				// Each entry must be an IBMDataFileImpl; any other IBMDataFile implementation
				// fails the cast, and that failure is reported as IBMDataFileException.
				array.put(((IBMDataFileImpl)file).toJSON());
			}
			setPayload(jsonObj.toString().getBytes("UTF-16"));
		}
		catch (Exception e) {
			throw new IBMDataFileException("com.ibm.cloud.file", e);
		}
	}
	
	public String getStorageType() throws IBMDataFileException {
		// After a successful parse optString yields "" rather than null, so the payload is parsed
		// at most once.
		if (mStorageType == null) {
			buildFromJson();
		}
		return mStorageType;
	}
	
	public List<IBMDataFileImpl> files() throws IBMDataFileException {
		if (mFiles == null) {
			buildFromJson();
		}
		return mFiles;
	}
	
	private void buildFromJson() throws IBMDataFileException {
		try {
			// Parsing and serialising both use UTF-16, so the peer must encode payloads the same
			// way.
			String payload = new String(getPayload(), "UTF-16");
			JSONObject jsonObj = (JSONObject)new JSONTokener(payload).nextValue();
			mStorageType = jsonObj.optString("storagetype");
			// Without a "files" array the loop fails, and the error surfaces as
			// IBMDataFileException.
			JSONArray array = jsonObj.optJSONArray("files");
			mFiles = new ArrayList<IBMDataFileImpl>();
			for(int i = 0; i < array.length(); ++i) {
				buildFiles((JSONObject)array.opt(i));
			}
		}
		catch (Exception e) {
			throw new IBMDataFileException("com.ibm.cloud.file", e);
		}
	}
	
	/**
	 * Entries that IBMDataFileImpl.fromJSON returns null for are dropped silently.
	 */
	private void buildFiles(JSONObject obj) {
		IBMDataFileImpl clFile = IBMDataFileImpl.fromJSON(obj);
		if (clFile != null) {
			mFiles.add(clFile);
		}
	}
}
