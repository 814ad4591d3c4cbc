package com.ibm.mobile.analytics.server.util.config;

import com.ibm.mobile.analytics.sdk.AnalyticsSDK;
import com.ibm.mobile.analytics.server.constants.KeyConstants;
import com.ibm.mobile.analytics.server.util.DatastoreUtility;

import java.util.HashMap;
import java.util.Map;

/**
 * The server's settings (the "JNDI properties" of the comments): each one is read from the JVM system
 * property of its name, else from the environment variable of the same name.
 */
public class Settings {

	private static final Settings instance = new Settings();

	/** The keys of {@link #getSettings()} */
	private static final String[] SETTINGS_KEYS = {"datastore_type", "datastore_url", "datastore_username", "datastore_password", "warmupFrequencyInSeconds"};

	private static final String TTL_PREFIX = "TTL_";

	public static Settings getInstance() {
		return instance;
	}

	/**
	 * @return the value of the setting, or null when neither a system property nor an environment variable gives it
	 */
	public String get(String key) {
		String value = System.getProperty(key);
		return value != null ? value : System.getenv(key);
	}

	/**
	 * @return the datastore settings (datastore_type, datastore_url, datastore_username, datastore_password) and
	 *         warmupFrequencyInSeconds, those that are set
	 */
	public Map<String, Object> getSettings() {
		Map<String, Object> settings = new HashMap<String, Object>();
		for (String key : SETTINGS_KEYS) {
			if (get(key) != null) {
				settings.put(key, get(key));
			}
		}
		return settings;
	}

	/**
	 * @return the Elasticsearch node settings: cluster name (setting clustername, by default "ralsalor")
	 *         and, for the embedded node, a JVM-local node without HTTP, with dynamic scripts, keeping its data
	 *         in the folder of setting datapath (Elasticsearch's default when it is not set); for a remote one, the
	 *         index whose mappings are put at the start (setting initializeRemoteElasticsearchMappings), if any
	 */
	public Map<String, String> getElasticSearchSettings() {
		Map<String, String> settings = new HashMap<String, String>();
		String clusterName = get(KeyConstants.KEY_CLUSTERNAME);
		settings.put("cluster.name", clusterName != null ? clusterName : "ralsalor");
		if (!DatastoreUtility.usingElasticsearchRemoteConnection()) {
			settings.put("node.local", "true");
			settings.put("http.enabled", "false");
			settings.put("script.disable_dynamic", "false");
			if (get(KeyConstants.KEY_DATAPATH) != null) {
				settings.put("path.data", get(KeyConstants.KEY_DATAPATH));
			}
		} else if (get("initializeRemoteElasticsearchMappings") != null) {
			settings.put("initializeRemoteElasticsearchMappings", get("initializeRemoteElasticsearchMappings"));
		}
		return settings;
	}

	/**
	 * @return the data retention settings TTL_&lt;event type&gt; (e.g. TTL_ServerLogs=30d), environment first,
	 *         system properties over them
	 */
	public Map<String, String> getTTLSettings() {
		Map<String, String> settings = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
			if (entry.getKey().startsWith(TTL_PREFIX)) {
				settings.put(entry.getKey(), entry.getValue());
			}
		}
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.startsWith(TTL_PREFIX)) {
				settings.put(key, System.getProperty(key));
			}
		}
		return settings;
	}

	/**
	 * @return the SDK configuration, each {@link AnalyticsSDK.ConfigurationKey} by its name (e.g. IGNORE_ServerLogs=true), those that are set
	 */
	public Map<AnalyticsSDK.ConfigurationKey, String> getSDKSettings() {
		Map<AnalyticsSDK.ConfigurationKey, String> settings = new HashMap<AnalyticsSDK.ConfigurationKey, String>();
		for (AnalyticsSDK.ConfigurationKey key : AnalyticsSDK.ConfigurationKey.values()) {
			if (get(key.toString()) != null) {
				settings.put(key, get(key.toString()));
			}
		}
		return settings;
	}

	/**
	 * @return whether the debug-only URLs are open: -DwlDevEnv=true or ANALYTICS_DEBUG=true
	 */
	public boolean isDebugMode() {
		return Boolean.parseBoolean(System.getProperty("wlDevEnv")) || Boolean.parseBoolean(System.getenv("ANALYTICS_DEBUG"));
	}
}
