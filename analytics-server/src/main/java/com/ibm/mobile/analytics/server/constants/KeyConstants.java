/*
 * Defines the string names of REST query parameters and of REST response fields, in blocks for
 * input parameters, output fields, security fields and export formats, plus one integer error
 * code. Every member is a static final constant. String comparison in Java is exact and
 * case-sensitive, so each constant's value, not its Java name, is the key that has to match.
 */
package com.ibm.mobile.analytics.server.constants;

/**
 * Keys for query parameters and response results
 *
 */
public class KeyConstants {

    /*
     * REST Query parameters
     */
    public static final String KEY_DAYS = "days";
    /**
     * Keys in this block are mostly camelCase; a key sent in a different case is a different
     * string and will not match.
     */
    public static final String KEY_OFFSET = "offset";
    public static final String KEY_SERVER = "server";
    public static final String KEY_SERVER_CONTEXT = "serverContext";
    public static final String KEY_TIMEAMOUNT = "timeAmount";
    public static final String KEY_TIMEINTERVAL = "timeInterval";
    public static final String KEY_DATAPOINTS = "dataPoints";
    public static final String KEY_QUERY = "query";
    public static final String KEY_PAGESIZE = "pageSize";
    public static final String KEY_PAGE = "page";
    public static final String KEY_FROMDATE = "fromDate";
    public static final String KEY_TODATE = "toDate";
    public static final String KEY_SESSION_ID = "sessionId";
    public static final String KEY_ITERATIONS = "iterations";
    /**
     * The cluster and node setting keys are all lower case with no separators, such as
     * "clustername", so camelCase spellings of them do not match.
     */
    public static final String KEY_CLUSTERNAME = "clustername";
    public static final String KEY_SHARDS = "shards";
    public static final String KEY_NODETYPE = "nodetype";
    public static final String KEY_NODENAME = "nodename";
    public static final String KEY_DATAPATH = "datapath";
    public static final String KEY_HTTPPORT = "httpport";
    public static final String KEY_TRANSPORTPORT = "transportport";
    public static final String KEY_MULTICAST = "multicast";
    public static final String KEY_MASTERNODES = "masternodes";
    public static final String KEY_REMOTEHOST = "remotehost";
    public static final String KEY_REMOTEPORT = "remoteport";
    public static final String KEY_REMOTECLUSTER = "remotecluster";
    /**
     * The field name and the value differ: KEY_REPLICAS holds "replicas_per_shard", in snake case
     * unlike its neighbours.
     */
    public static final String KEY_REPLICAS = "replicas_per_shard";
    public static final String KEY_EVENT = "event";
    public static final String KEY_AGE = "age";
    public static final String KEY_REPOSITORY = "repository";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_COMPRESS = "compress";
    public static final String KEY_CHUNKSIZE = "chunkSize";
    public static final String KEY_SNAPSHOT = "shapshot";
    public static final String KEY_TRANSACTIONSPERSECOND = "transactionsPerSecond";
    public static final String KEY_DURATION = "duration";
    public static final String KEY_NUMDEVICES = "numDevices";
    public static final String KEY_TENANT = "tenant";
    public static final String KEY_APPACTIVITIESPCT = "appActivitiesPct";
    public static final String KEY_CLIENTLOGSPCT = "clientLogsPct";
    public static final String KEY_SERVERLOGSPCT = "serverLogsPct";
    public static final String KEY_NOTIFICATIONACTIVITIESPCT = "notificationActivitiesPct";
    public static final String KEY_DATAAGE = "dataAge";
    /**
     * The delete flags cover five data kinds, devices included, while the migrate flags below
     * cover only four and have no devices entry.
     */
    public static final String KEY_DELETEAPPACTIVITIES = "deleteAppActivities";
    public static final String KEY_DELETENOTIFICATIONACTIVITIES = "deleteNotificationActivities";
    public static final String KEY_DELETESERVERLOGS = "deleteServerLogs";
    public static final String KEY_DELETECLIENTLOGS = "deleteClientLogs";
    public static final String KEY_DELETEDEVICES = "deleteDevices";
    public static final String KEY_LOCALTENANT = "localTenant";
    public static final String KEY_MIGRATEAPPACTIVITIES = "migrateAppActivities";
    public static final String KEY_MIGRATENOTIFICATIONACTIVITIES = "migrateNotificationActivities";
    public static final String KEY_MIGRATESERVERLOGS = "migrateServerLogs";
    public static final String KEY_MIGRATECLIENTLOGS = "migrateClientLogs";
    public static final String KEY_COLLECTION = "collection";
    public static final String KEY_LOGID = "logId";
    /**
     * The same "day" string as Constants.DAY.
     */
    public static final String KEY_DAY = "day";
    public static final String KEY_FORMAT = "format";
    public static final String KEY_LIMIT = "limit";
    public static final String KEY_NAME = "name";
    public static final String KEY_TYPE = "type";
    public static final String KEY_THRESHOLDTYPE = "thresholdType";
    public static final String KEY_THRESHOLDVALUE = "thresholdValue";
    public static final String KEY_TIMERANGE = "timeRange";
    public static final String KEY_EVENTFILTERS = "eventFilters";
    public static final String KEY_FREQUENCY = "frequency";
    public static final String KEY_DEBUG = "debug";
    public static final String KEY_SETTINGS = "settings";
    /**
     * The value is spelled "timezoneOffset" with a lower-case z, so "timeZoneOffset" does not
     * match it.
     */
    public static final String KEY_TIME_ZONE_OFFSET = "timezoneOffset";
    /**
     * The same "max" string as ES.MAX.
     */
    public static final String KEY_MAX = "max";

    /*
     * REST output parameters
     */
    public static final String KEY_CRASH_INSTANCES = "crashInstances";
    public static final String KEY_DEVICES_AFFECTED = "devicesAffected";
    public static final String KEY_LATEST_OCCURRENCE = "latestOccurrence";
    public static final String KEY_TOTAL_CRASH_SUMMARY_ENTRIES = "totalCrashSummaryEntries";
    public static final String KEY_TOTAL_CRASH_DETAILS_ENTRIES = "totalCrashDetailsEntries";
    public static final String KEY_CRASH_SUMMARY_ENTRIES = "crashSummaryEntries";
    public static final String KEY_CRASH_DETAILS_ENTRIES = "crashDetailsEntries";
    public static final String KEY_MFP_APPNAME = "mfpAppName";
    public static final String KEY_CRASH_COUNT = "crashCount";
    public static final String KEY_CRASH_RATE = "crashRate";
    /**
     * The same "total" string as ES.TOTAL.
     */
    public static final String KEY_TOTAL = "total";
    public static final String KEY_DEVICE_OS = "deviceOS";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_ENDPOINT = "endpoint";
    public static final String KEY_UNDERSCOREID = "_id"; // to avoid collision with ID
    /**
     * "id" has no underscore, so it stays a distinct key from KEY_UNDERSCOREID, which is "_id".
     */
    public static final String KEY_ID = "id";
    public static final String KEY_END_DATE = "endDate";
    public static final String KEY_START_DATE = "startDate";
    public static final String KEY_STATUS = "status";
    /**
     * status_code and error_message use snake case while the surrounding output keys are
     * camelCase.
     */
    public static final String KEY_STATUS_CODE = "status_code";
    public static final String KEY_SUCCEEDED = "succeeded";
    public static final String KEY_FAILED = "failed";
    public static final String KEY_ERROR_MSG = "error_message";
    /**
     * The only int member here: an error code, not a key. At -100 it stays apart from
     * Constants.NONE, which is -1.
     */
    public static final int ERROR_DATAPATH_INVALID = -100;
    public static final String KEY_CLIENT_ID = "clientId";
    public static final String KEY_SUCCESS = "success";

    // security constants
    public static final String KEY_REALMS = "realms";
    /**
     * These security keys repeat the values of Constants.REALM_NAME, LOGIN_MODULE, AUTHENTICATOR
     * and VALIDATION_CODE, so code using either class addresses the same field.
     */
    public static final String KEY_REALM_NAME = "realmName";
    public static final String KEY_LOGIN_MODULE = "loginModule";
    public static final String KEY_AUTHENTICATOR = "authenticator";
    public static final String KEY_FAILURES = "failures";
    public static final String KEY_ATTEMPTS = "attempts";
    public static final String KEY_FAILURE_RATE = "failureRate";
    public static final String KEY_PERCENTAGE = "percentage";
    public static final String KEY_LOGINMODULE_NAME = "loginModuleName";
    public static final String KEY_LOGINMODULE_CLASS = "loginModuleClass";
    public static final String KEY_AUTHENTICATOR_CLASS = "authenticatorClass";
    public static final String KEY_VALIDATION_CODE = "validationCode";
    /**
     * The plural form of KEY_VALIDATION_CODE; the two strings differ only by the trailing s.
     */
    public static final String KEY_VALIDATION_CODES = "validationCodes";
    public static final String KEY_CHALLENGES_ISSUED = "challengesIssued";

    // Export format types
    public static final String KEY_JSON = "json";
    public static final String KEY_CSV = "csv";
    public static final String KEY_XML = "xml";
    /**
     * KEY and VALUE hold the same strings as ES.KEY and ES.VALUE.
     */
    public static final String KEY = "key";
    public static final String VALUE = "value";

    // File name key for downloaded file
    public static final String KEY_FILENAME = "fileName";

    // timestamp key for exported CSV file
    public static final String TIMESTAMP = "timestamp";

    // For JSON query param
    public static final String QUERY = "query";

    // Data retention query parameter
    public static final String KEY_PURGE = "purgeOldData";
}
