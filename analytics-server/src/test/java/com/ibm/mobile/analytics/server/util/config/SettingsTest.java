package com.ibm.mobile.analytics.server.util.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ibm.mobile.analytics.sdk.AnalyticsSDK.ConfigurationKey;

import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class SettingsTest {

	private static final String[] PROPERTIES = {"datastore_type", "clustername", "TTL_ServerLogs", "IGNORE_ServerLogs"};

	@After
	public void clear() {
		for (String property : PROPERTIES) {
			System.clearProperty(property);
		}
	}

	@Test
	public void embeddedNodeIsLocalWithDynamicScriptsInTheDataFolder() {
		Map<String, String> node = Settings.getInstance().getElasticSearchSettings();
		assertEquals("ralsalor", node.get("cluster.name"));
		assertEquals("true", node.get("node.local"));
		assertEquals("false", node.get("http.enabled"));
		assertEquals("false", node.get("script.disable_dynamic"));
		assertEquals(System.getProperty("datapath"), node.get("path.data"));

		System.setProperty("clustername", "other");
		System.setProperty("datastore_type", "elasticsearch_remote");
		node = Settings.getInstance().getElasticSearchSettings();
		assertEquals("other", node.get("cluster.name"));
		assertNull(node.get("node.local"));
		assertEquals("elasticsearch_remote", Settings.getInstance().getSettings().get("datastore_type"));
	}

	@Test
	public void retentionAndSdkSettingsComeByTheirNames() {
		System.setProperty("TTL_ServerLogs", "30d");
		System.setProperty("IGNORE_ServerLogs", "true");
		assertEquals("30d", Settings.getInstance().getTTLSettings().get("TTL_ServerLogs"));
		Map<ConfigurationKey, String> sdk = Settings.getInstance().getSDKSettings();
		assertEquals("true", sdk.get(ConfigurationKey.IGNORE_ServerLogs));
		assertFalse(sdk.containsKey(ConfigurationKey.IGNORE_MfpAppLogs));
		assertFalse(Settings.getInstance().isDebugMode());
	}
}
