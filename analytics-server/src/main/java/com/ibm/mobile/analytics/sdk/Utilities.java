package com.ibm.mobile.analytics.sdk;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.constants.AlertDefinitionConstants;
import com.ibm.mobile.analytics.sdk.constants.AlertNotificationConstants;
import com.ibm.mobile.analytics.sdk.constants.AnalyticsConfigurationConstants;
import com.ibm.mobile.analytics.sdk.constants.CustomChartsConstants;
import com.ibm.mobile.analytics.sdk.constants.CustomDataConstants;
import com.ibm.mobile.analytics.sdk.constants.DevicesConstants;
import com.ibm.mobile.analytics.sdk.constants.MfpAppLogsConstants;
import com.ibm.mobile.analytics.sdk.constants.MfpAppPushActionConstants;
import com.ibm.mobile.analytics.sdk.constants.MfpAppSessionConstants;
import com.ibm.mobile.analytics.sdk.constants.MobileUsersConstants;
import com.ibm.mobile.analytics.sdk.constants.ServerDataActionConstants;
import com.ibm.mobile.analytics.sdk.constants.ServerDataTotalsConstants;
import com.ibm.mobile.analytics.sdk.constants.ServerLogsConstants;
import com.ibm.mobile.analytics.sdk.constants.ServerNetworkTransactionsConstants;
import com.ibm.mobile.analytics.sdk.constants.ServerPushNotificationsConstants;
import com.ibm.mobile.analytics.sdk.constants.ServerPushSubscriptionsConstants;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;

public class Utilities {

	/**
	 * Folder of the Elasticsearch mapping files on the class path: one file per event type, named
	 * after its MAPPING_TYPE, e.g. /com/ibm/mobile/analytics/sdk/mappings/MfpAppLogs.json, holding the
	 * put-mapping body of that type, e.g. {"MfpAppLogs":{"properties":{...}}}.
	 */
	public static final String MAPPINGS_PATH = "/com/ibm/mobile/analytics/sdk/mappings/";

	private static final String[] EVENT_TYPES = {AlertNotificationConstants.MAPPING_TYPE, AlertDefinitionConstants.MAPPING_TYPE,
		AnalyticsConfigurationConstants.MAPPING_TYPE, CustomChartsConstants.MAPPING_TYPE, CustomDataConstants.MAPPING_TYPE,
		MfpAppLogsConstants.MAPPING_TYPE, MfpAppPushActionConstants.MAPPING_TYPE, DevicesConstants.MAPPING_TYPE,
		MobileUsersConstants.MAPPING_TYPE, ServerDataActionConstants.MAPPING_TYPE, ServerDataTotalsConstants.MAPPING_TYPE,
		ServerLogsConstants.MAPPING_TYPE, ServerNetworkTransactionsConstants.MAPPING_TYPE, ServerPushNotificationsConstants.MAPPING_TYPE,
		ServerPushSubscriptionsConstants.MAPPING_TYPE, MfpAppSessionConstants.MAPPING_TYPE};

	/**
	 * Loads the Elasticsearch mapping of each event type from {@link #MAPPINGS_PATH}.
	 * @return the mappings keyed by event type; a type without a mapping file is left out
	 * @throws IOException when a mapping file is not a JSON object
	 */
	public static HashMap<String, JSONObject> loadEventTypesMappingFiles() throws IOException {
		HashMap<String, JSONObject> mappings = new HashMap<String, JSONObject>();
		for (String eventType : EVENT_TYPES) {
			InputStream is = Utilities.class.getResourceAsStream(MAPPINGS_PATH + eventType + ".json");
			if (is != null) {
				try {
					mappings.put(eventType, JSONObject.parse(IOUtils.toString(is, StandardCharsets.UTF_8)));
				} finally {
					is.close();
				}
			}
		}
		return mappings;
	}
}
