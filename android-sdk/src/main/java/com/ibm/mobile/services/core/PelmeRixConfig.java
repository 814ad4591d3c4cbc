/*
 * Loads configuration.json from the application assets once, at construction, and exposes the
 * values the rest of the core reads. These are the required application ID, the server URL with a
 * built-in default, the package name as client ID, a fixed platform type and the raw plugins
 * array. Any read, parse or validation failure surfaces as a RuntimeException from the
 * constructor, which aborts SDK initialization.
 */
package com.ibm.mobile.services.core;

import android.content.Context;
import android.util.Log;

import com.ibm.mobile.services.core.internal.PelmeRixUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration file reader for retrieving configuration options from the configuration.json file.
 */
public class PelmeRixConfig {
	private static final String TAG = PelmeRixConfig.class.getName();
	private static final String DEFAULT_CONFIGURATION_JSON_FILE_PATH = "configuration.json";
	private static final String DEFAULT_BAAS_URL = "https://mobile.ng.bluemix.net";
	private static final String PROPERTY_NAME_BAAS_URL = "baasUrl";
	private static final String PROPERTY_NAME_PLUGINS = "plugins";
	private static final String PROPERTY_NAME_APP_ID = "applicationID";
	private static final String PROPERTY_VALUE_DEFAULT_APP_ID = "<INSERT_APPLICATION_ID_HERE>";
	private static final String CLIENT_PLATFORM_TYPE = "ANDROID";
	
	// The parsed json object of the configuration file
	private JSONObject configJSON = null;
	private String clientId;

	private String applicationId;
	private String baasUrl;

	/**
	 * Initializes the PelmeRixConfig from the configuration.json asset parsing
	 * out the relevant properties
	 * @param context The application context
	 */
	PelmeRixConfig(Context context){

		Log.d(TAG, "Reading configuration file");
		InputStream is = null;
		try {
			is = context.getAssets().open(DEFAULT_CONFIGURATION_JSON_FILE_PATH);
			// The client ID is simply the application's package name, taken once the asset has
			// opened.
			this.clientId = context.getPackageName();

			configJSON = PelmeRixUtils.parseJsonStream(is);

		} catch (IOException e) {
			throw new RuntimeException("Failed to read configuration file.", e);
		} catch (JSONException e) {
			throw new RuntimeException("Failed to parse configuration file.", e);
		} finally {
			// Runs on success and on failure alike, so the asset stream is released before any
			// exception propagates.
			PelmeRixUtils.closeQuietly(is);
		}
		
		Log.d(TAG, "Finished reading configuration file");
		
		try {
			if (configJSON.has(PROPERTY_NAME_APP_ID)) {
				applicationId = configJSON.getString(PROPERTY_NAME_APP_ID);
			}
		} catch (JSONException ignored) {
			Log.d(TAG, MessageFormat.format("{0} property not found in {1}",PROPERTY_NAME_APP_ID, DEFAULT_CONFIGURATION_JSON_FILE_PATH));
		}
		// A missing key and the unedited placeholder value both leave the configuration unusable,
		// so construction fails here instead of later at request time.
		if ((null == applicationId) || applicationId.equals(PROPERTY_VALUE_DEFAULT_APP_ID)) {
			Log.e(TAG, "No applicationId was specified in the configuration.json file.");
			throw new RuntimeException("applicationID in the configuration.json was not specified");
		}
	
		// Unlike the application ID, baasUrl is optional and falls back to DEFAULT_BAAS_URL, but a
		// key that is present and unreadable is an error.
		if (configJSON.has(PROPERTY_NAME_BAAS_URL)) {
			try {
				baasUrl = configJSON.getString(PROPERTY_NAME_BAAS_URL);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		} else {
			// Setup default values
			baasUrl = DEFAULT_BAAS_URL;
		}
		Log.d(TAG, "applicationID=" + getApplicationId());
	}
	
	/*
	 * End Initialization
	 */

	/*
	 * Get configuration accessors
	 */

	/**
	 * Returns all elements for the plugins array in JSON format
	 */
	JSONArray getAllPluginsArray() {
		// Returns null, not an empty array, when the plugins key is absent, and IBMPluginManager
		// treats null as no configured plugins; a plugins value that is not an array throws.
		JSONArray arrayPlugins = null;
		try {
			if (configJSON.has(PROPERTY_NAME_PLUGINS)) {
				arrayPlugins = configJSON.getJSONArray(PROPERTY_NAME_PLUGINS);
			}
		} catch (JSONException e) {
			throw new RuntimeException("Missing property in configuration file :: "+PROPERTY_NAME_PLUGINS);
		} 
		return arrayPlugins;
	}

	public String getBaaSURL() {
		return baasUrl;
	}

	public String getApplicationId() {
		return applicationId;
	}
	
	public String getClientId() {
		return clientId;
	}
	
	public String getClientPlatformType() {
		return CLIENT_PLATFORM_TYPE;
	}
}
