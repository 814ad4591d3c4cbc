/*
 * Shared string constants for parsing version-1 log payloads: client log fields, server log
 * fields, network-transaction metadata, device and app attributes, and security events. Several
 * values repeat keys that ClientLogsProcessor defines itself, and ClientLogsProcessor reads the
 * stack trace key and the request and response type names from here.
 */
package com.ibm.mobile.analytics.server.processors.v1;

public class ConstantsV1 {

    /**
     * These equal the metadata, msg and pkg keys in ClientLog, while "message" and "package" are
     * different key names.
     */
    public static final String CLIENT_LOG_METADATA            = "metadata";
    /**
     * Because it starts with "$", extractCustomDataEvent would never treat this key as custom
     * data.
     */
    public static final String CLIENT_LOG_ACTIVITY            = "$logActivity";

    /**
     * ClientLogsProcessor passes this key to ProcessorUtilityV1.parseStacktrace to read the frames
     * of each log.
     */
    public static final String CLIENT_LOG_STACKTRACE          = "$stacktrace";
    public static final String CLIENT_LOG_CATEGORY            = "$category";
    public static final String CLIENT_LOG_MESSAGE             = "message";
    public static final String CLIENT_LOG_PACKAGE             = "package";
    public static final String CLIENT_LOG_META_MESSAGE        = "msg";
    public static final String CLIENT_LOG_META_PACKAGE        = "pkg";
    /**
     * Field names for server-side log records. SERVER_LOG_MESSAGE has the same value as
     * CLIENT_LOG_MESSAGE.
     */
    public static final String SERVER_LOG_LOG                 = "log";
    public static final String SERVER_LOG_METHOD_NAME         = "sourceMethodName";
    public static final String SERVER_LOG_LOGGER_NAME         = "loggerName";
    public static final String SERVER_LOG_THREAD_ID           = "threadId";
    public static final String SERVER_LOG_MESSAGE             = "message";
    public static final String SERVER_LOG_SOURCE_CLASS        = "sourceClass";
    public static final String SERVER_LOG_THROWABLE           = "throwable";
    public static final String SERVER_LOG_STACKTRACE          = "stacktrace";

    /**
     * These match the corresponding ClientLog.Metadata keys character for character.
     */
    public static final String CLIENT_NETWORK_TRACKINGID      = "$trackingid";
    public static final String CLIENT_CATEGORY_NETWORK        = "network";
    // Server network
    public static final String CLIENT_NETWORK_TYPE            = "$type";
    /**
     * extractNetworkTransactionV7 compares $type against these two values with case-sensitive
     * equals, so "Request" matches neither.
     */
    public static final String CLIENT_NETWORK_REQUEST         = "request";
    public static final String CLIENT_NETWORK_RESPONSE        = "response";
    public static final String CLIENT_NETWORK_BYTES           = "$bytes";
    public static final String CLIENT_NETWORK_TIME            = "$time";
    public static final String CLIENT_NETWORK_PATH            = "$path";

    /*
     * Log keys
     */

    public static final String LOG_LEVEL              = "level";

    /**
     * DEVICE_ID matches the ralsalor_data key, but "deviceModel" and "deviceOs" differ from the
     * "model" and "systemName" keys that the client-log parser reads.
     */
    public static final String USER_AGENT             = "useragent";
    public static final String DEVICE_ID              = "deviceId";
    public static final String DEVICE_MODEL           = "deviceModel";
    public static final String DEVICE_OS              = "deviceOs";
    public static final String ENVIRONMENT            = "environment";

    public static final String GADGET_NAME            = "gadgetName";
    public static final String GADGET_VERSION         = "gadgetVersion";
    public static final String ADAPTER                = "adapter";
    public static final String PROCEDURE              = "procedure";

    public static final String SESSION_ID             = "sessionId";

    public static final String TIMESTAMP              = "timestamp";
    public static final String ACTIVITY               = "activity";
    public static final String IP                     = "ip";
    public static final String IP_ADDRESS             = "ipAddress";
    public static final String SERVER_CONTEXT         = "serverContext";
    public static final String FIRST_ACCESS           = "firstAccess";

    public static final String RESPONSE_TIME          = "responseTime";
    public static final String CLIENT_ID              = "clientId";
    public static final String PATH                   = "path";
    public static final String BYTES_RECEIVED         = "bytesReceived";
    public static final String START_TIME             = "startTime";
    public static final String END_TIME               = "endTime";
    /**
     * The same name as the network tracking key, but without the "$" prefix.
     */
    public static final String TRACKING_ID            = "trackingid";
    public static final String SENDER_ID              = "senderId";

    public static final String APP_ID                 = "appID";
    /**
     * Must match ClientLogsProcessor.RALSALOR_DATA, which is the key that parsing actually reads.
     */
    public static final String RALSALOR_DATA         = "ralsalor_data";

    /**
     * Field names for security events, kept separate from the client log keys.
     */
    public static final String SECURITY_GLOBAL_TRACKING_ID                   = "globalTrackingId";
    public static final String SECURITY_RESOURCE_URL                         = "resourceUrl";
    public static final String SECURITY_SUCCESS                              = "success";
    public static final String SECURITY_VALIDATION_CODE                      = "validationCode";
    public static final String SECURITY_REALM_NAME                           = "realmName";
    public static final String SECURITY_LOGIN_MODULE                         = "loginModule";
    public static final String SECURITY_LOGIN_MODULE_NAME                    = "loginModuleName";
    public static final String SECURITY_AUTHENTICATOR                        = "authenticator";

    public static final String GADGETS                                       = "gadgets";
    public static final String VERSIONS                                      = "versions";
}
