/*
 * Turns one client-logs payload into analytics events. processData passes the payload's data to
 * parseClientLogs and then stamps every resulting context with the target index. Parsing copies
 * the app and device fields from the ralsalor_data object onto a log event for each non-empty,
 * timestamped entry of the client_logs array, then fills in the level, package, message and any
 * metadata. The metadata goes to the session, network-transaction and push-action extractors in
 * that order, and the first one that returns an object replaces the log event. Custom fields can
 * add a CustomData event alongside the log. The nested classes hold the JSON key names, and toLong
 * converts numeric or string values for the network fields.
 */
package com.ibm.mobile.analytics.server.processors.v1;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.AnalyticCallback;
import com.ibm.mobile.analytics.sdk.constants.MfpAppSessionConstants;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;
import com.ibm.mobile.analytics.sdk.internal.EventReportContext;
import com.ibm.mobile.analytics.sdk.model.CustomData;
import com.ibm.mobile.analytics.sdk.model.MfpAppLogs;
import com.ibm.mobile.analytics.sdk.model.MfpAppPushAction;
import com.ibm.mobile.analytics.sdk.model.MfpAppSession;
import com.ibm.mobile.analytics.sdk.model.ServerNetworkTransactions;
import com.ibm.mobile.analytics.server.resources.AnalyticsServiceResourceBundle;
import com.ibm.mobile.analytics.server.rest.ESDateUtility;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  Utility to parse client logs
 */
public class ClientLogsProcessor implements DataProcessor {

    /**
     * A single shared logger, used for every warning about a malformed log, session or metadata
     * field.
     */
    private static final Logger logger = Logger.getLogger(ClientLogsProcessor.class.getName());

    /**
     * Key names and getters documenting the shape of the "ralsalor_data" object; every getter
     * returns null, and parsing reads the JSON directly by these keys.
     */
    public static class RalsalorData {

        /**
         * Each value read under these keys is cast to String, so a non-string value in
         * ralsalor_data makes parsing fail with a ClassCastException.
         */
        public static final String APP_NAME_KEY         = "appName";
        public static final String APP_VERSION_KEY      = "appVersion";
        public static final String DEVICE_ID_KEY        = "deviceId";
        public static final String DEVICE_MODEL_KEY     = "model";
        public static final String DEVICE_OS_KEY        = "systemName";
        public static final String DEVICE_OS_VERSION_KEY = "systemVersion";

        public RalsalorData() {
        }

        public String getAppName() {
            return null;
        }

        public String getAppVersion() {
            return null;
        }

        public String getDeviceId() {
            return null;
        }

        public String getModel() {
            return null;
        }

        public String getSystemName() {
            return null;
        }

        public String getSystemVersion() {
            return null;
        }


    }

    /**
     * Key names for a single entry of the client_logs array. The getters return null, and parsing
     * reads only the key constants and the nested Metadata and Category types.
     */
    public static class ClientLog {
        public static final String TIMESTAMP_KEY        = "timestamp";
        public static final String TIMEZONE_KEY         = "timezone";
        public static final String MESSAGE_KEY          = "msg";
        public static final String PACKAGE_KEY          = "pkg";
        public static final String LEVEL_KEY            = "level";
        public static final String METADATA_KEY         = "metadata";

        @ApiModelProperty("dd-MM-yy HH:mm:ss:SSS or long")
        public String getTimestamp() {
            return null;
        }

        @ApiModelProperty(dataType="int")
        public String getTimezone() {
            return null;
        }

        public String getMsg() {
            return null;
        }

        public String getPkg() {
            return null;
        }

        public String getLevel() {
            return null;
        }

        /**
         * The constructor always creates this holder, so getMetadata on a constructed ClientLog
         * does not return null.
         */
        private Metadata metadata;

        public ClientLog() {
            metadata = new Metadata();
        }

        public Metadata getMetadata() {
            return metadata;
        }

        /**
         * Reserved metadata keys, all starting with "$". extractCustomDataEvent relies on that
         * prefix: any key without it, except "_activity", is treated as custom data.
         */
        public static class Metadata {

            public Metadata() {

            }

            public static final String METADATA_DURATION                   = "$duration";
            public static final String METADATA_CLOSED_BY                  = "$closedBy";
            public static final String METADATA_TRACKING_ID_KEY            = "$trackingid";
            public static final String METADATA_CATEGORY_KEY               = "$category";
            public static final String METADATA_TYPE_KEY                   = "$type";
            public static final String METADATA_NETWORK_TYPE_KEY           = "$networkType";
            public static final String METADATA_PATH_KEY                   = "$path";
            public static final String METADATA_TIME_KEY                   = "$time";
            public static final String METADATA_BYTES_KEY                  = "$bytes";
            public static final String METADATA_BYTES_RECEIVED_KEY         = "$bytesReceived";
            public static final String METADATA_BYTES_SENT_KEY             = "$bytesSent";
            public static final String METADATA_NOTIFICATION_ACTION_KEY    = "$notificationAction";
            public static final String METADATA_NOTIFICATION_ID_KEY        = "$notificationId";
            public static final String METADATA_STACKTRACE_KEY             = "$stacktrace";
            public static final String METADATA_LINE_KEY                   = "$line";
            public static final String METADATA_METHOD_KEY                 = "$method";
            public static final String METADATA_FILE_KEY                   = "$file";

            /**
             * These four keys are read only by the format without $type. The $type format uses
             * $time and $bytes instead.
             */
            public static final String METADATA_ROUNDTRIP_TIME             = "$roundTripTime";
            public static final String METADATA_RESPONSE_CODE              = "$responseCode";
            public static final String METADATA_INBOUND_TIMESTAMP          = "$inboundTimestamp";
            public static final String METADATA_OUTBOUND_TIMESTAMP         = "$outboundTimestamp";

            /**
             * Classifies the $category value. The session check goes through fromString, while the
             * network checks compare against toString with case-sensitive equals.
             */
            public static enum Category {
                NETWORK,
                APP_SESSION,
                UNKNOWN;

                /**
                 * Matching ignores case, so "APPSESSION" gives APP_SESSION and "Network" gives
                 * NETWORK. A null or unrecognized string gives UNKNOWN, because
                 * equalsIgnoreCase(null) is false.
                 */
                public static Category fromString(String string) {
                    if("network".equalsIgnoreCase(string)) {
                        return NETWORK;
                    } else if("appSession".equalsIgnoreCase(string)) {
                        return APP_SESSION;
                    }
                    return UNKNOWN;
                }

                @Override
                public String toString() {
                    switch(this) {
                        case NETWORK:
                            return "network";
                        case APP_SESSION:
                            return "appSession";
                        default:
                            return "unknown";
                    }
                }
            }

            public String get$duration() {
                return null;
            }

            public String get$closedBy() {
                return null;
            }

            public String get$trackingid() {
                return null;
            }

            public String get$category() {
                return null;
            }

            public String get$type() {
                return null;
            }

            public String get$networkType() {
                return null;
            }

            public String get$path() {
                return null;
            }

            @ApiModelProperty(dataType="long")
            public String get$time() {
                return null;
            }

            @ApiModelProperty(dataType="long")
            public String get$bytes() {
                return null;
            }

            @ApiModelProperty(dataType="long")
            public String get$bytesReceived() {
                return null;
            }

            @ApiModelProperty(dataType="long")
            public String get$bytesSent() {
                return null;
            }

            public String get$notificationAction() {
                return null;
            }

            public String get$notificationId() {
                return null;
            }

            @ApiModelProperty(dataType="array")
            public String get$stacktrace() {
                return null;
            }

            @ApiModelProperty(dataType="long")
            public String get$line() {
                return null;
            }

            public String get$method() {
                return null;
            }

            public String get$file() {
                return null;
            }

            @ApiModelProperty(dataType="long")
            public String get$roundTripTime() {
                return null;
            }

            @ApiModelProperty(dataType="long")
            public String get$responseCode() {
                return null;
            }

            @ApiModelProperty(dataType="long")
            public String get$inboundTimestamp() {
                return null;
            }

            @ApiModelProperty(dataType="long")
            public String get$outboundTimestamp() {
                return null;
            }

            /**
             * Stands for any metadata key without a "$" prefix whose value is a number or a
             * string.
             */
            @ApiModelProperty("client can send in custom data as key-value pairs, primitives only")
            public String getCustomDataKey() {
                return null;
            }
        }
    }

    /**
     * The key of the object holding the shared app and device fields. The same value is repeated
     * in ConstantsV1.
     */
    public static final String RALSALOR_DATA = "ralsalor_data";
    /**
     * Serves both as the event type that shouldProcessData accepts and as the key of the log array
     * inside the payload.
     */
    public static final String EVENT_TYPE_CLIENT_LOGS = "client_logs";

    @Override
    public boolean shouldProcessData(String type) {
        // The match is exact and case-sensitive, and a null type throws NullPointerException.
        if(type.equals(EVENT_TYPE_CLIENT_LOGS)) {
            return true;
        }
        return false;
    }

    @Override
    public List<EventReportContext> processData(String index, BulkDataParameters params, final AnalyticCallback callback) {
        // The index is not known while parsing, so it is set on each context afterward, including
        // session, network, push and custom-data events.
        List<EventReportContext> results = parseClientLogs(params.getData(), callback);

        for(EventReportContext eventContext : results) {
            eventContext.setIndex(index);
        }
        return results;
    }

    /**
     * Builds contexts with a null callback.
     */
    public static List<EventReportContext> parseClientLogs(JSONObject clientLogsData) {
        return parseClientLogs(clientLogsData, null);
    }

    /**
     * Returns an empty list when either ralsalor_data or client_logs is missing. Each array
     * element must be a JSON object, and any other element type ends parsing with a
     * ClassCastException.
     */
    public static List<EventReportContext> parseClientLogs(JSONObject clientLogsData, final AnalyticCallback callback) {
        List<EventReportContext> results = new ArrayList<EventReportContext>();


        JSONObject ralsalorData = (JSONObject) clientLogsData.get(RALSALOR_DATA);
        if (ralsalorData == null) {
            return results;
        }

        JSONArray logData = (JSONArray) clientLogsData.get(EVENT_TYPE_CLIENT_LOGS);
        if(logData == null) {
            return results;
        }
        // Entries are handled in array order, so the result order follows the payload, and an
        // entry can add zero, one or two contexts.
        for(int i = 0; i < logData.size(); i++) {
            JSONObject currLog = (JSONObject) logData.get(i);
            if (currLog.entrySet().isEmpty()) {
                continue;
            }

            /*
             * MfpAppLogs
             */
            MfpAppLogs newLog = new MfpAppLogs();
            // Every log copies the same app and device fields from ralsalor_data, so all events
            // from one payload share them.
            newLog.setMfpAppName((String)ralsalorData.get(RalsalorData.APP_NAME_KEY));
            newLog.setMfpAppVersion((String)ralsalorData.get(RalsalorData.APP_VERSION_KEY));
            newLog.setDeviceID((String)ralsalorData.get(RalsalorData.DEVICE_ID_KEY));
            newLog.setDeviceModel((String)ralsalorData.get(RalsalorData.DEVICE_MODEL_KEY));
            newLog.setDeviceOS((String)ralsalorData.get(RalsalorData.DEVICE_OS_KEY));
            newLog.setDeviceOSversion((String)ralsalorData.get(RalsalorData.DEVICE_OS_VERSION_KEY));

            /*
            * Timestamp
            */
            if(!currLog.containsKey(ClientLog.TIMESTAMP_KEY)){
                // A log without a timestamp key is only warned about and yields no event, because
                // everything below, including the final add, sits in the else branch.
                logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString("MSAN222W", "null", "timestamp", currLog.toString()));
            }
            else{

                // toString is applied to any value type, so a numeric timestamp reaches
                // dateToTimestamp as its decimal digits.
                String date = currLog.get(ClientLog.TIMESTAMP_KEY).toString();
                Long timestamp = ESDateUtility.dateToTimestamp(date);

                try {
                    // If dateToTimestamp returns null, null is passed to the setter rather than a
                    // Date.
                    newLog.setTimestamp(timestamp != null ? new Date(timestamp) : null);
                } catch (AnalyticArgumentException e) {
                    logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString("MSAN222W", timestamp, "timestamp", currLog.toString()), e);
                }

                /*
                 * Level
                 */
                try {
                    // A non-string level is logged and the level is left unset.
                    newLog.setLevel(com.ibm.mobile.analytics.sdk.model.Level.fromString((String) currLog.get(ClientLog.LEVEL_KEY)));
                } catch (AnalyticArgumentException | ClassCastException e) {
                    logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString("MSAN223W", currLog.toString(), "MfpAppLogs"), e);
                }
                /*
                 * Package
                 */
                newLog.setPkg((String)currLog.get(ClientLog.PACKAGE_KEY));
                /*
                 * Message
                 */
                newLog.setMessage((String)currLog.get(ClientLog.MESSAGE_KEY));

                // Without a metadata object the entry skips every extractor and becomes a plain
                // log event.
                JSONObject metadata = (JSONObject) currLog.get(ClientLog.METADATA_KEY);
                if(metadata != null) {
                    /*
                     * Session
                     */
                    MfpAppSession mfpAppSession = extractMfpAppSession(metadata, newLog);
                    // A session event replaces the log event, and the continue skips the network,
                    // push and custom-data checks for this entry.
                    if(mfpAppSession != null) {
                        EventReportContext context = new EventReportContext(mfpAppSession, callback);
                        results.add(context);
                        continue;
                    }

                    /*
                     * Network Transactions
                     */
                    ServerNetworkTransactions networkTransaction = extractNetworkTransaction(metadata, newLog);
                    if(networkTransaction != null) {
                        EventReportContext context = new EventReportContext(networkTransaction, callback);
                        // The tracking id becomes the document id and the context is flagged for
                        // upsert, so events that share a tracking id address the same document.
                        // With a null tracking id, none is set.
                        String trackingID = (String) metadata.get(ClientLog.Metadata.METADATA_TRACKING_ID_KEY);
                        context.setDocumentID(trackingID);
                        context.setUpsert(true);
                        results.add(context);
                        continue;
                    }

                    /*
                     * Push Action
                     */
                    MfpAppPushAction pushAction = extractPushAction(metadata, newLog);
                    if(pushAction != null) {
                        EventReportContext context = new EventReportContext(pushAction, callback);
                        results.add(context);
                        continue;
                    }

                    /*
                     * Custom Data
                     */
                    CustomData customDataEvent = extractCustomDataEvent(metadata, newLog);
                    // There is no continue here, so a log carrying custom fields yields both a
                    // CustomData event and, below, the log event itself.
                    if (customDataEvent != null) {
                        EventReportContext context = new EventReportContext(customDataEvent, callback);
                        results.add(context);
                    }

                    /*
                     * Stacktrace
                     */
                    String[] stacktrace = ProcessorUtilityV1.parseStacktrace(metadata, ConstantsV1.CLIENT_LOG_STACKTRACE);
                    newLog.setStacktrace(stacktrace);

                    /*
                     * Line
                     */
                    Long line = (Long)metadata.get(ClientLog.Metadata.METADATA_LINE_KEY);
                    if(line != null) {
                        newLog.setLine(line.intValue());
                    }

                    /*
                     * Method
                     */
                    newLog.setMethod((String)metadata.get(ClientLog.Metadata.METADATA_METHOD_KEY));

                    /*
                     * File
                     */
                    newLog.setFile((String)metadata.get(ClientLog.Metadata.METADATA_FILE_KEY));
                }

                // Reached only by timestamped entries whose metadata is absent or matched no
                // session, network or push extractor.
                EventReportContext context = new EventReportContext(newLog, callback);
                results.add(context);
            }
        }
        return results;
    }

    /**
     * Builds a session only when $category is appSession in any case. Any failure returns null
     * instead of a partial session, which lets the caller try the other extractors.
     */
    private static MfpAppSession extractMfpAppSession(JSONObject metadata, MfpAppLogs newLog) {
        MfpAppSession mfpAppSession = null;
        String metadataCategory = (String) metadata.get(ClientLog.Metadata.METADATA_CATEGORY_KEY);

        if (metadataCategory != null && ClientLog.Metadata.Category.fromString(metadataCategory).equals(ClientLog.Metadata.Category.APP_SESSION)){
            mfpAppSession = new MfpAppSession();
            try {
                // A missing $duration unboxes null and throws NullPointerException, and a non-Long
                // value fails the cast. The catch of Exception covers both cases.
                long duration = (Long) metadata.get(ClientLog.Metadata.METADATA_DURATION);
                String closedBy = (String) metadata.get(ClientLog.Metadata.METADATA_CLOSED_BY);
                mfpAppSession.setDuration(duration);
                mfpAppSession.setClosedBy(MfpAppSessionConstants.Closer.fromString(closedBy));
            } catch (Exception e) {
                logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString("MSAN224W", metadata.toString()), e);
                return null; //will return null Session instead of partial Session
            }

            try {
                // Reuses the timestamp already parsed onto the log, which may be null if the date
                // string could not be converted.
                mfpAppSession.setTimestamp(newLog.getTimestamp());
            } catch (AnalyticArgumentException e) {
                logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString("MSAN222W", newLog.getTimestamp(), "timestamp", newLog.toJSONObject().toString()), e);
                return null; //will return null Session instead of partial Session
            }
            // The session is built with the no-argument constructor, so the app and device fields
            // are copied over from the log one by one.
            mfpAppSession.setMfpAppName(newLog.getMfpAppName());
            mfpAppSession.setMfpAppVersion(newLog.getMfpAppVersion());
            mfpAppSession.setDeviceID(newLog.getDeviceID());
            mfpAppSession.setDeviceModel(newLog.getDeviceModel());
            mfpAppSession.setDeviceOS(newLog.getDeviceOS());
            mfpAppSession.setDeviceOSversion(newLog.getDeviceOSversion());
        }

        return mfpAppSession;
    }

    /**
     * A non-empty $notificationAction is required. $notificationId is optional, and an empty id is
     * treated as absent.
     */
    private static MfpAppPushAction extractPushAction(JSONObject metadata, MfpAppLogs newLog) {
        MfpAppPushAction pushAction = null;
        String notificationAction = (String) metadata.get(ClientLog.Metadata.METADATA_NOTIFICATION_ACTION_KEY);
        if(notificationAction != null && !notificationAction.isEmpty()) {
            pushAction = new MfpAppPushAction(newLog);
            pushAction.setNotificationAction(notificationAction);
            String notificationId = (String) metadata.get(ClientLog.Metadata.METADATA_NOTIFICATION_ID_KEY);
            if(notificationId != null && !notificationId.isEmpty()){
                pushAction.setNotificationID(notificationId);
            }
        }
        return pushAction;
    }

    /**
     * Chooses between two formats. When $type is present the V7 parser decides alone, and its null
     * result is returned without trying the older format.
     */
    private static ServerNetworkTransactions extractNetworkTransaction(JSONObject metadata, MfpAppLogs newLog) {
        ServerNetworkTransactions networkTransaction = null;
        String trackingID = (String) metadata.get(ClientLog.Metadata.METADATA_TRACKING_ID_KEY);
        String metadataCategory = (String) metadata.get(ClientLog.Metadata.METADATA_CATEGORY_KEY);
        String type = (String) metadata.get(ClientLog.Metadata.METADATA_TYPE_KEY);

        if (type != null){
            return extractNetworkTransactionV7(metadata, newLog);
        }

        // The older format needs a $trackingid and a $category of exactly "network". Otherwise
        // null is returned and no network event is made.
        if (trackingID != null && metadataCategory != null && metadataCategory.equals(ClientLog.Metadata.Category.NETWORK.toString())){
            networkTransaction = new ServerNetworkTransactions(newLog);
            try {
                // Each setter failure is logged and skipped, so unlike a session, a transaction
                // with some rejected fields is still returned.
                networkTransaction.setTrackingID(trackingID);
            } catch ( AnalyticArgumentException e) {
                logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString("MSAN224W", metadata.toString()), e);
            }
            networkTransaction.setResourceURL((String) metadata.get(ClientLog.Metadata.METADATA_PATH_KEY));
            try {
                // toLong accepts numbers or numeric strings. For example, "250" and 250 both give
                // 250, while "abc" gives null, which is passed to the setter.
                networkTransaction.setRoundTripTime(toLong(metadata.get(ClientLog.Metadata.METADATA_ROUNDTRIP_TIME)));
            } catch (AnalyticArgumentException e) {
                logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString("MSAN224W", metadata.toString()), e);
            }

            networkTransaction.setResponseCode(toLong(metadata.get(ClientLog.Metadata.METADATA_RESPONSE_CODE)));
            networkTransaction.setNetworkType((String) metadata.get(ClientLog.Metadata.METADATA_NETWORK_TYPE_KEY));
            try {
                networkTransaction.setBytesSent(toLong(metadata.get(ClientLog.Metadata.METADATA_BYTES_SENT_KEY)));
            } catch (AnalyticArgumentException e) {
                logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString("MSAN224W", metadata.toString()), e);
            }
            try {
                networkTransaction.setBytesReceived(toLong(metadata.get(ClientLog.Metadata.METADATA_BYTES_RECEIVED_KEY)));
            } catch (AnalyticArgumentException e) {
                logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString("MSAN224W", metadata.toString()), e);
            }

            // Both timestamps are treated as epoch milliseconds, and a value that is missing or
            // not numeric leaves its side of the transaction unset.
            Long outboundTimestamp = toLong(metadata.get(ClientLog.Metadata.METADATA_OUTBOUND_TIMESTAMP));
            Long inboundTimestamp = toLong(metadata.get(ClientLog.Metadata.METADATA_INBOUND_TIMESTAMP));
            if (outboundTimestamp != null) {
                try {
                    networkTransaction.setOutboundTimestamp(new Date(outboundTimestamp));
                } catch (AnalyticArgumentException e) {
                    logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString("MSAN224W", metadata.toString()), e);
                }
            }
            if (inboundTimestamp != null) {
                try {
                    networkTransaction.setInboundTimestamp(new Date(inboundTimestamp));
                } catch (AnalyticArgumentException e) {
                    logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString("MSAN224W", metadata.toString()), e);
                }
            }
        }

        return networkTransaction;
    }

    /**
     * Handles logs that describe either the request half or the response half of a transaction.
     * $type selects which timestamp and byte count the shared $time and $bytes fill.
     */
    private static ServerNetworkTransactions extractNetworkTransactionV7(JSONObject metadata, MfpAppLogs newLog) {
        ServerNetworkTransactions networkTransaction = null;
        String trackingID = (String) metadata.get(ClientLog.Metadata.METADATA_TRACKING_ID_KEY);
        String metadataCategory = (String) metadata.get(ClientLog.Metadata.METADATA_CATEGORY_KEY);
        String type = (String) metadata.get(ClientLog.Metadata.METADATA_TYPE_KEY);

        // The caller calls this only with a non-null $type, but the tracking id and the exact
        // "network" category are still required here.
        if (trackingID != null && metadataCategory != null && metadataCategory.equals(ClientLog.Metadata.Category.NETWORK.toString())
                && type != null){
            networkTransaction = new ServerNetworkTransactions(newLog);
            try {
                networkTransaction.setTrackingID(trackingID);
            } catch ( AnalyticArgumentException e) {
                logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString("MSAN224W", metadata.toString()), e);
            }
            networkTransaction.setNetworkType((String) metadata.get(ClientLog.Metadata.METADATA_NETWORK_TYPE_KEY));
            networkTransaction.setResourceURL((String) metadata.get(ClientLog.Metadata.METADATA_PATH_KEY));

            Object ts = metadata.get(ClientLog.Metadata.METADATA_TIME_KEY);
            Long timestamp = null;
            if (ts != null) {
                // Both a numeric and a string $time are accepted; a non-numeric string leaves
                // the timestamp unset.
                timestamp = toLong(ts);
            }
            // A "request" sets the outbound time and the bytes sent, and a "response" sets the
            // inbound time and the bytes received. Any other $type keeps only the tracking id,
            // network type and path.
            if (type.equals(ConstantsV1.CLIENT_NETWORK_REQUEST)) {
                if (timestamp != null) {
                    try {
                        networkTransaction.setOutboundTimestamp(new Date(timestamp));
                    } catch (AnalyticArgumentException e) {
                        logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString("MSAN224W", metadata.toString()), e);
                    }
                }
                try {
                    // The same $bytes key feeds bytesSent here and bytesReceived in the response
                    // branch.
                    networkTransaction.setBytesSent(toLong(metadata.get(ClientLog.Metadata.METADATA_BYTES_KEY)));
                } catch (AnalyticArgumentException e) {
                    logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString("MSAN224W", metadata.toString()), e);
                }
            }

            if (type.equals(ConstantsV1.CLIENT_NETWORK_RESPONSE)) {
                if (timestamp != null) {
                    try {
                        networkTransaction.setInboundTimestamp(new Date(timestamp));
                    } catch (AnalyticArgumentException e) {
                        logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString("MSAN224W", metadata.toString()), e);
                    }
                }
                try {
                    networkTransaction.setBytesReceived(toLong(metadata.get(ClientLog.Metadata.METADATA_BYTES_KEY)));
                } catch (AnalyticArgumentException e) {
                    logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString("MSAN224W", metadata.toString()), e);
                }
            }
        }

        return networkTransaction;
    }

    /**
     * The CustomData is built from the log before any check. For metadata such as
     * {"$category":"x","score":5,"flag":true}, only score is added, because the $ key is reserved
     * and a boolean is neither Number nor String.
     */
    private static CustomData extractCustomDataEvent(JSONObject metadata, MfpAppLogs newLog){
        CustomData customData = new CustomData(newLog);
        boolean isCustomEvent =  false;
        if (metadata != null && metadata.entrySet().size() > 0) {
            Iterator<Map.Entry<String, Object>> metadataIterator = metadata.entrySet().iterator();
            while (metadataIterator.hasNext()) {
                Map.Entry<String, Object> entry = metadataIterator.next();
                // Skips reserved "$" keys and "_activity", so objects, arrays, booleans and these
                // keys never count as custom data.
                if(!entry.getKey().startsWith("$") && !entry.getKey().equals("_activity")){
                    if (entry.getValue() instanceof Number || entry.getValue() instanceof String) {
                        isCustomEvent = true;
                        try {
                            customData.addCustomData(entry.getKey(), entry.getValue());
                        } catch (AnalyticArgumentException e) {
                            logger.log(Level.WARNING, AnalyticsServiceResourceBundle.getString("MSAN224W", metadata.toString()), e);
                        }
                    }
                }
            }
        }
        // Returns null when no qualifying entry was found, even if the metadata had other keys.
        if(isCustomEvent){
            return customData;
        }else{
            return null;
        }

    }

    /**
     * Converts a JSON value to Long. For example, 42 and "42" give 42, 3.9 is truncated to 3, and
     * null, "4x" or a boolean give null.
     */
    private static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.valueOf((String) value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
