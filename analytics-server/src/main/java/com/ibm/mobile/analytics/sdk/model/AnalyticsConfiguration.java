package com.ibm.mobile.analytics.sdk.model;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.AnalyticsSDK;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents an Analytics configuration
 */
public class AnalyticsConfiguration extends EventReportBase {

	/**
	 * Represents the value of an Analytics configuration with the last user that modified it and the last modified time.
	 *
	 */
	public class Configuration {
		/** Actual value of the configuration */
		private String value;
		/** Who modified the configuration last **/
		private String lastModifiedBy;
		/** Time when the configuration was last modified, in milliseconds since epoch */
		private Long lastModifiedTime;

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String getLastModifiedBy() {
			return lastModifiedBy;
		}

		public void setLastModifiedBy(String lastModifiedBy) {
			this.lastModifiedBy = lastModifiedBy;
		}

		public Long getLastModifiedTime() {
			return lastModifiedTime;
		}

		public void setLastModifiedTime(Long lastModifiedTime) {
			this.lastModifiedTime = lastModifiedTime;
		}
	}
	
	private HashMap<AnalyticsSDK.ConfigurationKey, Configuration> configuration;

	public AnalyticsConfiguration() {
		configuration = new HashMap<AnalyticsSDK.ConfigurationKey, Configuration>();
	}
	
	public void addConfiguration(AnalyticsSDK.ConfigurationKey key, String value, String modifiedBy, Date modifiedDate) {
		Configuration config = new Configuration();
		config.setValue(value);
		config.setLastModifiedBy(modifiedBy);
		config.setLastModifiedTime(modifiedDate.getTime());
		configuration.put(key, config);
	}

	public HashMap<AnalyticsSDK.ConfigurationKey, Configuration> getConfiguration() {
		return configuration;
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject jsonObject = new JSONObject();
		for (Map.Entry<AnalyticsSDK.ConfigurationKey, Configuration> entry : configuration.entrySet()) {
			JSONObject configObject = new JSONObject();
			Configuration config = entry.getValue();
			configObject.put("value", config.getValue());
			configObject.put("lastModifiedBy", config.getLastModifiedBy());
			configObject.put("lastModifiedTime", config.getLastModifiedTime());
			
			jsonObject.put(entry.getKey().toString(), configObject);
		}
		return jsonObject;
	}
}
