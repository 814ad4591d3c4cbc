package com.ibm.mobile.services.core.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.ibm.mobile.services.core.IBMBluemix;
import com.ibm.mobile.services.core.PelmeRix;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PelmeRixConfig {

	// logging fields
	private static final String TAG = PelmeRixConfig.class.getName();

	// constant values
	private static final String EMPTY_STRING = "";
	private static final String NEWLINE = "\n";

	// key of the version entry in the service.properties file
	private static final String SERVICE_PROPERTY_VERSION = "version";

	// name of the development configuration file that is loaded from the
	// assets directory when present. This is a development override feature
	private static final String DEFAULT_CONFIGURATION_JSON_FILE_PATH = "dev_config.json";

	// indicates the default URL to use for all Bluemix Backend-As-A-Service
	// requests. This value can be overridden by providing a configuration file
	// during development mode
	private static final String DEFAULT_BAAS_URL = "https://mobile.ng.bluemix.net";

	// properties that can be set from the configuration file
	private static final String PROPERTY_NAME_BAAS_URL = "baasUrl";
	private static final String PROPERTY_NAME_PLUGINS = "plugins";

	// static singleton instance
	private static PelmeRixConfig instance;

	// application context
	private Context context;

	// information about the plugin specific configuration for each service
	private Map<String, JSONObject> pluginConfigurationMap;

	// information about the global configuration settings
	private Map<String, Object> configurationSettingsMap;

	// redundant android properties
	private String deviceModel = null;
	private String devicePlatformVersion = null;
	private String applicationVersion = null;

	// version property, read from the service.properties file
	private String version = null;

	// static deviceId
	private String deviceId = null;

	// backend initialize properties
	private String applicationId = null;

	// security related information
	private String securityToken;
	private String securityProvider;

	// client identification; the platform type is always ANDROID
	private String clientId;
	private final String platformType = "ANDROID";

	private PelmeRixConfig(Context context, String applicationId) {
		super();

		// initialize the context for more information
		this.context = context;

		// initialize the configuration maps
		this.pluginConfigurationMap = new HashMap<String, JSONObject>();
		this.configurationSettingsMap = new HashMap<String, Object>();

		// store the unique application ID
		this.applicationId = applicationId;
		this.configurationSettingsMap.put(PROPERTY_NAME_BAAS_URL, DEFAULT_BAAS_URL);

		this.clientId = context.getPackageName();

		InputStream is;
		try {
			is = context.getAssets().open(DEFAULT_CONFIGURATION_JSON_FILE_PATH);
			try {
				JSONObject configJSON = PelmeRixUtils.parseJsonStream(is);
				Log.w(TAG, "#### LOADING INTERNAL IBM DEVELOPMENT CONFIGURATION FROM: " + DEFAULT_CONFIGURATION_JSON_FILE_PATH + " file ####");
				parseConfiguration(configJSON);

				// check to make sure the developer didn't override the setting
				if (!getBaaSUrl().equals(DEFAULT_BAAS_URL)) {
					Log.w(TAG, "#### DEVELOPMENT_OVERRIDE: " + DEFAULT_CONFIGURATION_JSON_FILE_PATH + " provided override value of " + PROPERTY_NAME_BAAS_URL + "=" + getBaaSUrl() + " ####");
				}

			} catch (JSONException e1) {
				throw new RuntimeException("Failed to parse " + DEFAULT_CONFIGURATION_JSON_FILE_PATH + " file.", e1);
			} finally {
				PelmeRixUtils.closeQuietly(is);
			}
		} catch (IOException e) {
			// we don't care if a development configuration does not exist
		}

		String setAppId = getApplicationId();
		if (setAppId == null || setAppId.trim().equals(EMPTY_STRING)) {
			Log.e(TAG, "Initialization failed because no applicationId was specified");
			throw new RuntimeException("Initialization failed because no applicationId was specified");
		}

		String actualBaaSUrl = getBaaSUrl();
		if (actualBaaSUrl == null || actualBaaSUrl.trim().equals(EMPTY_STRING)) {
			Log.e(TAG, "Initialization failed because no " + PROPERTY_NAME_BAAS_URL + " was specified");
			throw new RuntimeException("Initialization failed because no " + PROPERTY_NAME_BAAS_URL + " was specified");
		} else if (actualBaaSUrl.endsWith("/")) {
			// strip trailing /'s from the baas service
			actualBaaSUrl = actualBaaSUrl.substring(0, actualBaaSUrl.length() - 1);
			this.configurationSettingsMap.put(PROPERTY_NAME_BAAS_URL, actualBaaSUrl);
		}

		// collect environmental properties
		this.deviceModel = Build.MANUFACTURER + "-" + Build.MODEL;
		this.devicePlatformVersion = Build.VERSION.SDK_INT + EMPTY_STRING;

		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			this.applicationVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getLocalizedMessage());
			this.applicationVersion = "0.0";
		}

		Properties properties = new Properties();
		InputStream in = this.getClass().getResourceAsStream("service.properties");

		if (in != null) {
			// version
			try {
				properties.load(in);
				this.version = properties.getProperty(SERVICE_PROPERTY_VERSION);
				if (this.version == null || this.version.equals("")) {
					throw new RuntimeException("No version set for PelmeRix");
				}
			} catch (IOException e) {
				this.version = "UNKNOWN";
				Log.e(TAG, "Unable to parse service.properties file for " + this.getClass().getCanonicalName());
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(TAG, "Unable to close service.properties file for " + this.getClass().getCanonicalName());
				}
			}
		}
	}

	public synchronized static PelmeRixConfig getInstance() {

		// always throw a runtime exception if you are trying to retrieve the
		// instance before initialize successfully was called
		if (instance == null) {
			throw new RuntimeException("Cannot use PelmeRixConfig until after PelmeRix.initializeSDK is called");
		}

		return instance;
	}

	/**
	 * Simple constructor method where the developer can supply their unique
	 * applicationId that they generate when creating their server side
	 * configuration. This call runs the initialization and should only be
	 * called once at a time.
	 * 
	 * @param creator the PelmeRix instance requesting the configuration
	 * @param context
	 * @param applicationId
	 * @return the configuration instance, or null if no creator was given
	 */
	public static synchronized PelmeRixConfig initializeConfiguration(PelmeRix creator, Context context, String applicationId) {

		if (creator != null) {
			if (instance == null) {
				instance = new PelmeRixConfig(context, applicationId);
			}

			StringBuffer message = new StringBuffer();
			message.append("PelmeRixConfig initialized with:" + NEWLINE);
			message.append("applicationId: " + instance.getApplicationId() + NEWLINE);
			message.append("baasUrl: " + instance.getBaaSUrl() + NEWLINE);
			message.append("applicationVersion: " + instance.getApplicationVersion() + NEWLINE);
			message.append("deviceId: " + instance.getDeviceId() + NEWLINE);
			message.append("deviceModel: " + instance.getDeviceModel() + NEWLINE);
			message.append("devicePlatformVersion: " + instance.getDevicePlatformVersion() + NEWLINE);
			message.append("clientId: " + instance.getClientId() + NEWLINE);
			message.append("platformId: " + instance.getClientPlatformType() + NEWLINE);
			message.append("version: " + instance.getVersion()  + NEWLINE);
			Log.d(TAG, message.toString());
			return instance;
		}

		return null;
	}

	public void clearSecurityContext() {
		this.securityProvider = null;
		this.securityToken = null;
	}

	public String getApplicationId() {
		return this.applicationId;
	}

	public String getApplicationVersion() {
		return this.applicationVersion;
	}

	public String getBaaSUrl() {
		return (String) this.configurationSettingsMap.get(PROPERTY_NAME_BAAS_URL);
	}

	public String getClientId() {
		return this.clientId;
	}

	public String getClientPlatformType() {
		return this.platformType;
	}

	public Object getConfiguationSetting(String key) {
		return this.configurationSettingsMap.get(key);
	}

	/**
	 * Access read only properties for configuring the backend
	 * 
	 * @return a JSON copy of the global configuration settings
	 */
	public JSONObject getConfiguationSettings() {
		JSONObject jsonObject = new JSONObject(this.configurationSettingsMap);
		return jsonObject;
	}

	public Context getContext() {
		return this.context;
	}

	public String getDeviceId() {

		// lazy load deviceId
		if (this.deviceId == null) {
			try {
				String macAddr = null;
				Context context = getInstance().getContext();
				PackageManager packageManager = context.getPackageManager();
				if (packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI)) {
					WifiManager wfManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiinfo = wfManager.getConnectionInfo();
					macAddr = wifiinfo.getMacAddress();
				} else {
					Log.d(TAG, "Cannot access WIFI service for a more robust device id");
				}

				// this is the most basic fall back method of uniquely
				// identifying a device by its android_id and the MAC address of
				// the wifi adapter
				// NOTE that NOT ALL Android devices come with a Wifi Adapter, so
				// we cannot rely on that exclusively

				String uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				if (macAddr != null) {
					uuid += macAddr;
				}

				this.deviceId = UUID.nameUUIDFromBytes(uuid.getBytes()).toString();
			} catch (Exception e) {
				Log.e(TAG, "Failed to objectin device ID in DefaultDeviceIdProvider", e);
				this.deviceId = "UNKNOWN_ID";
			}
		}

		return this.deviceId;
	}

	public String getDeviceModel() {
		return this.deviceModel;
	}

	public String getDevicePlatformVersion() {
		return this.devicePlatformVersion;
	}

	public JSONObject getPluginConfigurationSettings(String className) {
		JSONObject jsonObject = this.pluginConfigurationMap.get(className);

		// safety net to make sure this always returns something
		if (jsonObject == null) {
			jsonObject = new JSONObject();
		}

		return jsonObject;
	}

	public String getSecurityProvider() {
		return this.securityProvider;
	}

	public String getSecurityToken() {
		return this.securityToken;
	}

	public String getVersion() {
		return this.version;
	}

	private void parseConfiguration(JSONObject configurationJson) {

		try {

			// field names of each plugin entry
			String classField = "class";
			String paramsField = "parameters";

			JSONArray pluginsArray = configurationJson.has(PROPERTY_NAME_PLUGINS) ? configurationJson.getJSONArray(PROPERTY_NAME_PLUGINS) : null;
			if (pluginsArray != null) {
				for (int i = 0; i < pluginsArray.length(); i++) {
					JSONObject pluginData = pluginsArray.getJSONObject(i);
					String pluginClassName = pluginData.getString(classField);
					JSONObject pluginParams = pluginData.has(paramsField) ? pluginData.getJSONObject(paramsField) : new JSONObject();

					if (pluginConfigurationMap.containsKey(pluginClassName)) {
						throw new RuntimeException("Duplicate plugin className " + pluginClassName);
					}

					this.pluginConfigurationMap.put(pluginClassName, pluginParams);
				}
			}

			Iterator<?> keyIterator = configurationJson.keys();
			while (keyIterator.hasNext()) {
				Object keyObject = keyIterator.next();
				if (keyObject instanceof String) {
					String key = (String) keyObject;
					Object valueObject = configurationJson.get(key);
					this.configurationSettingsMap.put(key, valueObject);
				}
			}
		} catch (JSONException e) {
			throw new RuntimeException("Failed parsing settings from configuration.json");
		}
	}

	public void setSecurityContext(IBMBluemix.IBMSecurityProvider provider, String token) {
		this.securityToken = token;
		this.securityProvider = provider.toString();
	}
}
