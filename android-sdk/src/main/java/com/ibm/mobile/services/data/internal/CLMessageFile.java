package com.ibm.mobile.services.data.internal;

import com.ibm.mobile.services.data.IBMDataFile;
import com.ibm.mobile.services.data.IBMDataFileException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class CLMessageFile extends CLMessage {

	/**
	 * Constructor.
	 * @param topic The topic.
	 * @param payload The payload.
	 */
	CLMessageFile(String topic, byte[] payload) {
		super(topic, payload);
	}

	/**
	 * Constructor.
	 * @param topic The topic.
	 * @param storageType The storage type.
	 * @param files The files.
	 * @throws IBMDataFileException 
	 */
	CLMessageFile(String topic, String storageType, List<IBMDataFile> files) throws IBMDataFileException {
		super(topic, null);

		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put(
					"storagetype", storageType);

			JSONArray array = new JSONArray();
			jsonObj.put("files", array);

			for (IBMDataFile file : files) {
				array.put(((CLFile) file).toJSON());
			}

			// Update payload
			setPayload(jsonObj.toString().getBytes(
					"UTF-16"));
		} catch (Exception e) {
			throw new IBMDataFileException(
					"com.ibm.cloud.file", e);
		}
	}

	/**
	 * Returns the storage type.
	 * @return The storage type.
	 * @throws IBMDataFileException 
	 */
	public String getStorageType() throws IBMDataFileException {
		// Create files if required
		if (mStorageType == null) {
			buildFromJson();
		}

		// Return the storage type
		return mStorageType;
	}

	/**
	 * Returns the files.
	 * @return The files.
	 * @throws IBMDataFileException 
	 */
	public List<IBMDataFile> files() throws IBMDataFileException {
		// Create files if required
		if (mFiles == null) {
			buildFromJson();
		}

		// Return the result
		return mFiles;
	}

	/**
	 * Build the storage type and files from the payload.
	 * @throws IBMDataFileException
	 */
	private void buildFromJson() throws IBMDataFileException {
		try {
			// Try to retrieve the objects
			String payload = new String(getPayload(),
					"UTF-16");
			JSONObject jsonObj = (JSONObject) new JSONTokener(payload)
					.nextValue();

			// Returns the storage type
			mStorageType = jsonObj.optString("storagetype");

			// Create files array
			JSONArray array = jsonObj.optJSONArray("files");

			// Create Mutable array
			mFiles = new ArrayList<IBMDataFile>();

			// Build the files from the elements
			for (int i = 0; i < array.length(); i++) {
				// Build the file from the element
				buildFiles((JSONObject) array.opt(i));
			}
		} catch (Exception e) {
			mFiles = null;
			throw new IBMDataFileException(
					"com.ibm.cloud.file", e);
		}
	}

	/**
	 * Adds a file to the files array.
	 * @param obj A JSONObject.
	 */
	private void buildFiles(JSONObject obj) {
		CLFile clFile = CLFile.fromJSON(obj);
		if (clFile != null) {
			mFiles.add(clFile);
		}
	}

	/** <u:p>
	 *  The storage type.
	 *  @</u:p> */
	private String mStorageType;

	/** <u:p>
	 *  The files.
	 *  @</u:p> */
	private ArrayList<IBMDataFile> mFiles;

}
