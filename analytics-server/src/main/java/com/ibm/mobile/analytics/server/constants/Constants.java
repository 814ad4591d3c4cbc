/*
 * Holds the analytics server's shared string and integer constants. They cover tenant and cluster
 * defaults, time-unit names, event-type identifiers, Elasticsearch limits, server-log and security
 * field names, and tenant storage names. Two arrays group event types: one from the local
 * EVENT_TYPE strings, the other from the MAPPING_TYPE of sixteen SDK constant classes. Every
 * member is static, and all but PRECISION_THRESHOLD are final, so nothing here needs setup or a
 * call order.
 */
package com.ibm.mobile.analytics.server.constants;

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

public class Constants {

	/**
	 * Has the same value as DEFAULT_CLUSTER, so the two defaults cannot be told apart by their
	 * string, and changing one leaves the other as it is.
	 */
	public static final String DEFAULT_TENANT  = "ralsalor";

    public static final String REQUEST_INDEX = "requestIndex";
    public static final String SYSTEM = "system";
    public static final String DEFAULT_CLUSTER = "ralsalor";
    public static final String DEFAULT_SITE_PATH = "index.html";
    // Common constants
    public static final String WILDCARD = "*";
    /**
     * These two keys are upper case, unlike the lower-case time-unit names below, so a lookup must
     * use exactly this case.
     */
    public static final String START_DATE = "START_DATE";
    public static final String END_DATE = "END_DATE";
    /**
     * Time-unit names run from month down to minute. Since they are plain strings, a misspelled
     * unit is not caught at compile time and simply fails to match.
     */
    public static final String MONTH = "month";
    public static final String WEEK = "week";
    public static final String DAY = "day";
    public static final String HOUR = "hour";
    public static final String MINUTE = "minute";

    /*
     * Events that can be managed in instrumentation monitoring
     */

    // Generic events
    public static final String EVENT_TYPE_ALL = WILDCARD;
    /**
     * EVENT_TYPE_ALL is the wildcard "*", not a real type. eventTypesV7 holds only the ten named
     * types from here down to security_validations, in declaration order, so iterating it never
     * yields the wildcard.
     */
    public static final String EVENT_TYPE_SERVER_LOGS = "server_logs";
    public static final String EVENT_TYPE_CLIENT_LOGS = "client_logs";
    public static final String EVENT_TYPE_CUSTOM_CHARTS = "custom_charts";
    public static final String EVENT_TYPE_CUSTOM_ACTIVITIES = "custom_activities";

    // User activities / instrumentation events
    public static final String EVENT_TYPE_CLIENT_SESSIONS = "client_sessions";
    public static final String EVENT_TYPE_APP_ACTIVITIES = "app_activities";
    public static final String EVENT_TYPE_NOTIFICATION_ACTIVITIES = "notification_activities";
    public static final String EVENT_TYPE_DEVICES = "devices";

    // Backend events
    public static final String EVENT_TYPE_NETWORK_ACTIVITIES = "network_activities";
    public static final String EVENT_TYPE_SECURITY_VALIDATIONS = "security_validations";

    // Events that can be managed in instrumentation monitoring
    public static final String[] eventTypesV7 = { Constants.EVENT_TYPE_SERVER_LOGS, Constants.EVENT_TYPE_CLIENT_LOGS,
            Constants.EVENT_TYPE_CUSTOM_CHARTS, Constants.EVENT_TYPE_CUSTOM_ACTIVITIES, Constants.EVENT_TYPE_CLIENT_SESSIONS,
            Constants.EVENT_TYPE_APP_ACTIVITIES, Constants.EVENT_TYPE_NOTIFICATION_ACTIVITIES, Constants.EVENT_TYPE_DEVICES,
            Constants.EVENT_TYPE_NETWORK_ACTIVITIES, Constants.EVENT_TYPE_SECURITY_VALIDATIONS };
    
    /**
     * Sixteen entries, each the MAPPING_TYPE of an SDK constants class, so its contents follow
     * those classes rather than the EVENT_TYPE strings above; the array is built once when the
     * class initializes.
     */
    public static final String[] eventTypesV8 = {AlertNotificationConstants.MAPPING_TYPE,AlertDefinitionConstants.MAPPING_TYPE,
    AnalyticsConfigurationConstants.MAPPING_TYPE,CustomChartsConstants.MAPPING_TYPE,CustomDataConstants.MAPPING_TYPE,
    MfpAppLogsConstants.MAPPING_TYPE,MfpAppPushActionConstants.MAPPING_TYPE,DevicesConstants.MAPPING_TYPE,
    MobileUsersConstants.MAPPING_TYPE,ServerDataActionConstants.MAPPING_TYPE,ServerDataTotalsConstants.MAPPING_TYPE,
    ServerLogsConstants.MAPPING_TYPE,ServerNetworkTransactionsConstants.MAPPING_TYPE,ServerPushNotificationsConstants.MAPPING_TYPE,
    ServerPushSubscriptionsConstants.MAPPING_TYPE,MfpAppSessionConstants.MAPPING_TYPE};

    // ElasticSearch constants
    public static final int MAX_DAYS = 120; // Limit on how many days to render for query by day
    /**
     * NONE is -1, so it stays apart from any count or size, which start at ZERO.
     */
    public static final int NONE = -1;
    public static final int ZERO = 0;

    public static final int MAX_LOG_DOWNLOAD_SIZE = 100000; // cap to 100K logs in the mfp_logs or server_logs
   
    public static final int MAX_SERVERS = 50; // maximum number of servers in the ES cluster

    public static final int DEFAULT_MAX = 200; // default max # of records returned

    /**
     * The only field in this class that is not final, so an assignment anywhere changes the value
     * for every reader in the JVM; its starting value is 1000.
     */
    public static int PRECISION_THRESHOLD = 1000;

    public static final String KEY_CREATE = "create";
    public static final String KEY_UNDERSCORETYPE = "_type";

    /**
     * Each of these names a field under "log" as a dotted path, e.g. "log.level"; a lookup must
     * use the full path, not the bare "level".
     */
    public static final String SERVER_LOG_SOURCE_METHOD = "log.sourceMethodName";
    public static final String SERVER_LOG_LEVEL = "log.level";
    public static final String SERVER_LOG_LOGGER_NAME ="log.loggerName";
    public static final String SERVER_LOG_SOURCE = "log.source";
    public static final String SERVER_LOG_THREAD_ID ="log.threadId";
    public static final String SERVER_LOG_SOURCE_CLASS = "log.sourceClass";
    public static final String  SERVER_LOG_MESSAGE= "log.message";
    
    public static final String SECURITY_TEST_NAME = "securityTestName";
    public static final String RESOURCE_URL = "resourceUrl";
    /**
     * REALM_NAME, LOGIN_MODULE, AUTHENTICATOR and VALIDATION_CODE hold the same strings as the
     * matching KEY_ constants in KeyConstants, so either set names the same field.
     */
    public static final String REALM_NAME = "realmName";
    public static final String AUTHENTICATOR = "authenticator";
    public static final String LOGIN_MODULE = "loginModule";

    public static final String VALIDATION_CODE = "validationCode";
    /**
     * The dollar sign is part of these literal field names, so "$js.collection" and
     * "js.collection" are different keys.
     */
    public static final String COLLECTION = "$js.collection";
    public static final String OPERATION = "$js.operation";
    public static final String INIT = "init";
    public static final String TRACKING_ID = "$trackingid";
    public static final String FIRST_ACCESS_TIME = "firstAccess";
    public static final String APPID = "appId";

    /**
     * The same "query" string as KeyConstants.KEY_QUERY and KeyConstants.QUERY.
     */
    public static final String QUERY = "query"; // query parameter tag

 // Return strings
    public static final String TRUE = "true";
    /**
     * TRUE and FALSE equal Boolean.toString(true) and Boolean.toString(false), so they match how
     * Java prints booleans.
     */
    public static final String FALSE = "false";
    
    /* Tenant shared storage / outputs */
    public static final String RALSALOR_DATA = "ralsalor_data";  // The standard alias under which tenant storage is mapped to.
    /**
     * Index name, as opposed to the RALSALOR_DATA alias above. Renaming it points tenant metadata
     * at a different index.
     */
    public static final String DEFAULT_TENANT_INDEX = "tenant_settings_idx"; //The default index of the shared storage, to dump tenant metadata.
    /**
     * Holds the name of a key, not a tenant id value, and has no relation in value to
     * DEFAULT_TENANT.
     */
    public static final String DEFAULT_TENANT_ID= "default_tenant_id";


}
