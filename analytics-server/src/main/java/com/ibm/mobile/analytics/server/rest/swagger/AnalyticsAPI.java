/*
 * Holds the fixed text for the analytics server's Swagger REST documentation: operation summaries,
 * parameter descriptions and longer notes, many with JSON examples of request and response bodies.
 * The outer class keeps a few shared parameter strings and private HTML spacing pieces. Each
 * static nested class gathers the strings for one console page or feature, mostly a VALUE, a
 * DESCRIPTION and pairs of a summary X with a longer X_NOTES. Every field is a static final String
 * built only from literals and other constants, so each is a compile-time constant expression. The
 * compiler folds the concatenations and copies the results into any class that reads them, which
 * also lets them serve as annotation attribute values. Changing a string therefore means
 * recompiling the classes that use it, not only this one.
 */
package com.ibm.mobile.analytics.server.rest.swagger;

/**
 * Declares no methods or instance fields, so it works as a namespace: strings are read as
 * AnalyticsAPI.X or AnalyticsAPI.Page.X without building an object. No constructor is declared, so
 * the implicit public no-argument one still exists.
 */
public class AnalyticsAPI {

    // Shared parameters
    public static final String PARAM_APPID              = "if on Bluemix, this is the Bluemix appID, if on-prem, this is the name of the Elasticsearch index (by default: \"ralsalor\")";
    /**
     * Generic wording for a filter parameter; the concrete filter keys a body may carry are shown
     * in the per-endpoint notes below, such as adapterName, mfpAppName, procedureName, startDate
     * and endDate.
     */
    public static final String PARAM_FILTER             = "a json object used to filter properties";
    /**
     * The strong tags make the word query render bold wherever the text is shown as HTML. The
     * braces in parentheses are literal characters that show what an empty JSON object looks like,
     * not Java syntax.
     */
    public static final String PARAM_FILTER_EMPTY_QUERY = "<strong>query</strong> object takes an empty JSON object ({})";
    /**
     * Names two accepted options for the crash query type, count and rate. Dashboard.CRASH_TRENDS
     * describes the same pair, with rate given as a percent.
     */
    public static final String PARAM_CRASH_TYPE         = "Indicates the type of crash query. Options are count and rate - will return crash count and crash rate respectively";

    /**
     * Used as a prefix by many notes in Common and Adapters. The trailing newline is needed so the
     * JSON example appended after it starts on its own line: the prefix plus the example object
     * for mfpAppName gives the sentence, a line break, then the example. Without the newline the
     * opening brace would run on after the sentence's last word.
     */
    public static final String QUERY_EMPTY_OR_FILTERS = "<strong>query</strong> can be empty JSON object ({}) or provide additional parameters\n";

    // HTML line breaks & indentation used by the HTML formatted note strings
    private static final String TAB   = "&nbsp;&nbsp;&nbsp;&nbsp;";
    private static final String NEWLN = "<br/>";

    // common swagger notes
    public static final class Common{
        /**
         * Every nested class except FilterParameters declares a VALUE and a DESCRIPTION. All the
         * VALUE strings, and Alerts.VALUE_NOTIFICATION, are different short words, so no two
         * groups share a name. Keep that true when adding a group.
         */
        public static final String VALUE                           = "common";
        public static final String DESCRIPTION                     = "API used to general information stored in the analytics platform";
        public static final String GET_ALL_MFP_APPS                = "retrieves all device application names in all event types";
        public static final String GET_ALL_MFP_APP_VERSIONS        = "retrieves all device application versions for a particular application";
        /**
         * The example body narrows the version list to one application through its mfpAppName key.
         * The shared prefix supplies the opening sentence and its newline, and the \t escape
         * indents the single property line with a tab character rather than HTML entities.
         */
        public static final String GET_ALL_MFP_APP_VERSIONS_NOTES  = QUERY_EMPTY_OR_FILTERS+
                                                                   "{\n"+
                                                                   "\t\"mfpAppName\": \"PictureGallery\"\n"+
                                                                   "}";
        /**
         * The three mediator names appear inline in the summary. Push.MEDIATOR_USAGE counts
         * notification hits per mediator, so both describe the same set of names.
         */
        public static final String GET_ALL_PUSH_MEDIATORS          = "retrieves all push notification mediators (apns, gcm, mpns)";
        /**
         * Common offers five separate security lookups: validation codes, authenticators, login
         * modules, realms and resource URLs. Security.REALMS_BY_RESOURCE groups realms by the same
         * resource URLs.
         */
        public static final String GET_ALL_SECURITY_VALIDATION_CODES = "retrieves all security validation codes";
        public static final String GET_ALL_SECURITY_AUTHENTICATORS = "retrieves all security authenticators";
        public static final String GET_ALL_SECURITY_LOGIN_MODULES  = "retrieves all security login modules";
        public static final String GET_ALL_SECURITY_REALMS         = "retrieves all security realms";
        public static final String GET_ALL_SECURITY_RESOURCE_URLS  = "retrieves all resource urls";
        /**
         * The two jsonstore lookups return operation names and collection names separately;
         * neither has a notes string, so the summaries are their only text.
         */
        public static final String GET_ALL_JSONSTORE_OPERATIONS    = "retrieves all jsonstore operation names";
        public static final String GET_ALL_JSONSTORE_COLLECTIONS   = "retrieves all jsonstore collection names";
        /**
         * Adapter names returned here are the values the adapterName filter takes in the Adapters
         * notes and in the optional adapterName field of Alerts.INPUT_NOTES.
         */
        public static final String GET_ALL_ADAPTERS                = "retrieves all adapter names";
        public static final String GET_ALL_ADAPTER_PROCEDURES      = "retrieves all procedure names";
        /**
         * Holds the same text, character for character, as Adapters.STATISTICS_NOTES and
         * Adapters.PROCEDURE_USAGE_NOTES. Equal constant strings are interned, so at run time they
         * are one String object. They are still separate literals, though, so editing one leaves
         * the other two as they were.
         */
        public static final String GET_ALL_ADAPTER_PROCEDURES_NOTES = QUERY_EMPTY_OR_FILTERS+
                                                                   "{\n"+
                                                                   "\t\"adapterName\": \"RegistrationAdapter\"\n"+
                                                                   "}";
        /**
         * The server lookup returns IP addresses. Adapters.SERVER_USAGE_NOTES filters on a
         * serverIpAddress key, and Search.DOWNLOAD_SERVER_LOGS_NOTES requires one.
         */
        public static final String GET_ALL_SERVERS                 = "retrieves all server ip addresses";
        public static final String GET_ALL_CLIENT_LOG_PACKAGES     = "retrieves all client log package names";
        /**
         * OS names, OS versions and device models are three separate lookups. They line up with
         * the per-OS, per-version and per-model breakdowns in Devices and Dashboard.
         */
        public static final String GET_ALL_DEVICE_OS               = "retrieves all device OS names";
        public static final String GET_ALL_DEVICE_OS_VERSIONS      = "retrieves all device OS versions";
        public static final String GET_ALL_DEVICE_OS_MODELS        = "retrieves all device models";
        /**
         * Event types are called mappings here, the Elasticsearch word for a document type's field
         * definitions. Administration.DOCUMENT_COUNT_NOTES and Alerts.INPUT_NOTES use the same
         * equivalence between event type and mapping.
         */
        public static final String GET_EVENT_TYPES                 = "returns the list of available mappings";

        public static final String GET_OPERATORS                   = "Get all Operators";
        /**
         * The five operator codes are what Alerts.SUBMIT_ALERT_NOTES means by Operator in a
         * condition. The double-slash remarks sit inside the string literal, so they are displayed
         * text explaining each code, not Java comments; deleting them changes the documentation,
         * not the code. The last entry carries no comma, keeping the array layout.
         */
        public static final String GET_OPERATORS_NOTES             = "<strong>returns</strong> a list of Operator values\n"+
                                                                     "[\n"+
                                                                     "\t\"EQ\", // Equals\n"+
                                                                     "\t\"GT\", // Greater Than\n"+
                                                                     "\t\"LT\", // Less Than\n"+
                                                                     "\t\"GTE\", // Greater Than or Equal To\n"+
                                                                     "\t\"LTE\" // Less Than or Equal To\n"+
                                                                     "]";

        public static final String GET_SCHEDULE_TYPES              = "Get all ScheduleTypes";
        /**
         * INTERVAL takes a duration string such as the five-minute example, while CRON takes cron
         * syntax. Alerts.SUBMIT_ALERT_NOTES shows the trigger's period as a time in milliseconds.
         * Nothing in these strings converts between the two forms, so each text has to be kept
         * right on its own.
         */
        public static final String GET_SCHEDULE_TYPES_NOTES        = "<strong>returns</strong> a list of ScheduleType values\n"+
                                                                     "[\n"+
                                                                     "\t\"INTERVAL\", // means at defined intervals, such as \"5m\" (every 5 minutes)\n"+
                                                                     "\t\"CRON\" // means Cron syntax\n"+
                                                                     "]";

        public static final String GET_QUERY_TYPES              = "Get all QueryTypes";
        /**
         * Lists COUNT and AVG, the same two options Alerts.INPUT_NOTES names for queryType. The
         * lists are separate literals, so a new query type must be added to both texts by hand.
         */
        public static final String GET_QUERY_TYPES_NOTES        = "<strong>returns</strong> a list of QueryType values\n"+
                                                                     "[\n"+
                                                                     "\t\"COUNT\",\n"+
                                                                     "\t\"AVG\"\n"+
                                                                     "]";

        /**
         * Pairs with PARAM_EVENT_TYPE below: the summary names the operation, and the parameter
         * string describes the one event type whose fields are returned.
         */
        public static final String GET_EVENT_TYPE_DEFINITION       = "Get the definition (fields) for given EventType";
        public static final String PARAM_EVENT_TYPE                = "The EventType to get definition for";

    }

    // swagger notes for Adapters page
    public static final class Adapters{
        public static final String VALUE                     = "adapters";
        public static final String DESCRIPTION               = "API used to query information for the Adapters page";
        /**
         * Gives the per-adapter view of average network statistics, next to Network.STATISTICS,
         * which has no adapter wording.
         */
        public static final String STATISTICS                = "retrieves average network statistics for adapters";
        public static final String STATISTICS_NOTES          = QUERY_EMPTY_OR_FILTERS+
                                                             "{\n"+
                                                             "\t\"adapterName\": \"RegistrationAdapter\"\n"+
                                                             "}";
        public static final String ADAPTER_CALLS_HISTOGRAM   = "retrieves the number of calls per day for a given adapter";
        /**
         * Adds a time window to the adapter filter. startDate and endDate are bare JSON numbers,
         * not strings, the same form the Dashboard histogram notes call time in ms. Starting at 0
         * opens the window at the earliest possible time. The text matches
         * RESPONSE_TIME_HISTOGRAM_NOTES exactly, but the two are separate literals.
         */
        public static final String ADAPTER_CALLS_HISTOGRAM_NOTES = QUERY_EMPTY_OR_FILTERS+
                                                                 "{\n"+
                                                                 "\t\"adapterName\": \"RegistrationAdapter\",\n"+
                                                                 "\t\"startDate\": 0,\n"+
                                                                 "\t\"endDate\": 1439164800000\n"+
                                                                 "}";
        public static final String MFP_APP_USAGE             = "retrieves the number of calls per app to a given adapter";
        /**
         * Combines two filters in one body, an application name and an adapter name, showing that
         * filter keys can be joined. The usage returned is per app for the given adapter.
         */
        public static final String MFP_APP_USAGE_NOTES       = QUERY_EMPTY_OR_FILTERS+
                                                             "{\n"+
                                                             "\t\"mfpAppName\": \"MobileBanking\",\n"+
                                                             "\t\"adapterName\": \"RegistrationAdapter\"\n"+
                                                             "}";
        public static final String PROCEDURE_USAGE           = "retrieves the number of calls for each procedure of a given adapter";
        /**
         * Only the adapter name is needed, because the breakdown is over that adapter's
         * procedures. Common.GET_ALL_ADAPTER_PROCEDURES_NOTES uses the same example for listing
         * them.
         */
        public static final String PROCEDURE_USAGE_NOTES     = QUERY_EMPTY_OR_FILTERS+
                                                             "{\n"+
                                                             "\t\"adapterName\": \"RegistrationAdapter\"\n"+
                                                             "}";
        public static final String SERVER_USAGE              = "retrieves the number of calls per server to a given adapter";
        /**
         * The server filter is keyed by serverIpAddress and its value is an address string. That
         * is the same kind of value Common.GET_ALL_SERVERS returns, so a client can fill it from
         * that list.
         */
        public static final String SERVER_USAGE_NOTES        = QUERY_EMPTY_OR_FILTERS+
                                                             "{\n"+
                                                             "\t\"serverIpAddress\": \"203.0.113.10\",\n"+
                                                             "\t\"adapterName\": \"RegistrationAdapter\"\n"+
                                                             "}";
        public static final String PROCEDURE_RESPONSE_TIMES  = "retrieves the average response time for adapter procedures";
        /**
         * Filters by procedureName instead of adapterName. PROCEDURE_BYTES_SENT_NOTES opens with
         * exactly this text and then adds a description of the response.
         */
        public static final String PROCEDURE_RESPONSE_TIMES_NOTES = QUERY_EMPTY_OR_FILTERS+
                                                                 "{\n"+
                                                                 "\t\"procedureName\": \"register\"\n"+
                                                                 "}";
        public static final String RESPONSE_TIME_HISTOGRAM   = "retrieves average adapter processing times per day";
        public static final String RESPONSE_TIME_HISTOGRAM_NOTES = QUERY_EMPTY_OR_FILTERS+
                                                                 "{\n"+
                                                                 "\t\"adapterName\": \"RegistrationAdapter\",\n"+
                                                                 "\t\"startDate\": 0,\n"+
                                                                 "\t\"endDate\": 1439164800000\n"+
                                                                 "}";
        public static final String PROCEDURE_BYTES_SENT      = "retrieves the average bytes sent from an adapter procedure to a client.";
        /**
         * The declaration breaks before the equals sign, but the value is one concatenated
         * constant like the others. The first part is the request example. The rest describes the
         * response array, where name, value and max are given in parenthesised words in place of
         * real JSON values. Per the text, the array length follows the procedures that pass the
         * filter.
         */
        public static final String PROCEDURE_BYTES_SENT_NOTES
                                                             = QUERY_EMPTY_OR_FILTERS+
                                                               "{\n"+
                                                               "\t\"procedureName\": \"register\"\n"+
                                                               "}\n"+
                                                               "\n"+
                                                               "<strong>returns</strong> a json array with the following structure:\n"+
                                                               "\n"+
                                                               "[\n"+
                                                               "\t{\n"+
                                                               "\t\t\"name\": \"(procedure name)\",\n"+
                                                               "\t\t\"value\": (average bytes sent to client),\n"+
                                                               "\t\t\"max\": (maximum average bytes sent)}\n"+
                                                               "]\n"+
                                                               "\n"+
                                                               "The length of the array is determined by the number of adapter procedures available and the filter"+
                                                               " parameters passed to the server.";
        /**
         * Shares its field name with Network.NETWORK_REQUESTS but has different text, ending with
         * "all adapters". Code must qualify it with the nested class name, since a static import
         * of both would make the simple name ambiguous.
         */
        public static final String NETWORK_REQUESTS          = "retrieves percentage of server processing time, all adapters";
    }

    // swagger notes for Dashboard page
    public static final class Dashboard{
        public static final String VALUE                     = "dashboard";
        public static final String DESCRIPTION               = "API used to query information for the Dashboard page";
        /**
         * Counts three things in one call: web sessions, device sessions and token renewals.
         * STATISTICS_NOTES gives the response keys and says how the total is formed.
         */
        public static final String STATISTICS                = "retrieves the total number of web and device sessions and token renewals";
        /**
         * The histogram splits web and device sessions into separate series over time;
         * SESSIONS_HISTOGRAM_NOTES gives the element layout and the rules for the number of
         * points.
         */
        public static final String SESSIONS_HISTOGRAM        = "retrieves the number of web and device sessions/token renewals with respect to time";
        public static final String MFP_APP_USAGE             = "retrieves the number of sessions per application";
        public static final String DEVICE_OS_USAGE           = "retrieves the number of sessions per device OS";
        public static final String MFP_APP_VERSION_USAGE     = "retrieves the number of sessions per application version";
        public static final String ADAPTER_USAGE             = "retrieves the number of adapter calls made by a given application";
        public static final String NEW_DEVICES_HISTOGRAM     = "retrieves the number of new devices with respect to time";
        /**
         * The crash operations chain together. A summary entry's message identifies a group.
         * CRASH_DETAILS takes that message and lists single crashes. CRASH_LOG takes timestamp,
         * deviceID and message from one of those crashes, and CRASH_LOG_DOWNLOAD takes only
         * timestamp and deviceID to fetch the logs as a file.
         */
        public static final String CRASH_SUMMARY             = "retrieves crash summary grouped by message, device OS, app name";
        public static final String CRASH_DETAILS             = "retrieves crash details; which are identified by a crash log message";
        public static final String CRASH_LOG_DOWNLOAD        = "downloads all of the crash logs which correspond to the crash event";
        public static final String CRASH_LOG                 = "retrieves a crash log which corresponds to a crash event";
        /**
         * Uses the type choice described by PARAM_CRASH_TYPE: count returns raw crash numbers over
         * time, and rate returns them as a percent.
         */
        public static final String CRASH_TRENDS              = "retrieves the trend of app crashes over time, either as a count or a rate (percent)";
        /**
         * Gives crash numbers per app together with a crash rate. CRASHES_TABLE_NOTES says the
         * result array is bucketed by app name.
         */
        public static final String CRASHES_TABLE             = "retrieves the number of crashes per app and calulates the crash rate";
        /**
         * Starts in HTML form, with <br/> breaks and TAB indents for the example object of three
         * keys, and then switches to \n for the closing sentence. By the rule in that sentence the
         * total is HTTP sessions plus token renewals: 40 sessions and 10 renewals would report 50.
         */
        public static final String STATISTICS_NOTES          = "<strong>returns</strong> a json object with the following structure:<br/><br/>{<br/>"+TAB+"\"totalSessions\": ###,<br/>"+TAB+"\"deviceSessions\": ###, <br/>"+TAB+"\"webSessions\": ###<br/>}\n"+
                                                             "\n"+
                                                             "The <strong>totaslSessions</strong> key is the sum of the total number of HTTP sessions and the number of token renewals.";
        /**
         * Each element carries two series keys that contain spaces and a date given as a string of
         * milliseconds. When dataPoints is left out, or no start and end date close the interval,
         * the text sets the default from the interval length. A three-day interval gives 3 points,
         * exactly one day gives 24 hourly points, and 45 minutes gives 45 points. Each may come
         * back with one extra point because of bucket edges.
         */
        public static final String SESSIONS_HISTOGRAM_NOTES  = "<strong>returns</strong> a json array with the following structure: <br/><br/>[<br/>"+
                                                             TAB+"{<br/>"+
                                                             TAB+TAB+"\"Web Sessions\": ##,<br/>"+
                                                             TAB+TAB+"\"date\": (time in ms as string),<br/>"+
                                                             TAB+TAB+"\"Device Sessions\": ##<br/>"+
                                                             TAB+"},<br/>"+
                                                             TAB+".<br/>"+
                                                             TAB+".<br/>"+
                                                             TAB+".<br/>"+
                                                             "]<br/>"+
                                                             "<br/>"+
                                                             "The length of the array is determined by the <strong>dataPoints</strong> property.  If either the <strong>dataPoints</strong>"+
                                                             " property is not specified, or a closed time interval has not been provided (i.e. <strong>startDate</strong>"+
                                                             " and <strong>endDate</strong>), then <strong>dataPoints</strong> will default to: <br/>"+
                                                             "<br/>"+
                                                             TAB+"1) the number of days within the interval, if the supplied interval is greater than one day.<br/>"+
                                                             TAB+"2) the number of hours within the interval, if the supplied interval is greater than one hour, but less than or equal to one day.<br/>"+
                                                             TAB+"3) the number of minutes within the interval, if the supplied interval is less than one hour.<br/><br/>"+
                                                             "<strong>NOTE:</strong> Because of the way Elasticsearch buckets its data, it is possible to receive n + 1 data points,"+
                                                             " where n is the number of data points specified.";

        /**
         * Describes a list of term and count buckets, one per application name. With three apps
         * present the array has three elements. DEVICE_OS_USAGE_NOTES, MFP_APP_VERSION_USAGE_NOTES
         * and ADAPTER_USAGE_NOTES use the same layout and differ only in what term holds and in
         * the closing sentence.
         */
        public static final String MFP_APP_USAGE_NOTES       = "<strong>returns</strong> a json array with the following structure: <br/><br/>[<br/>"+
                                                             TAB+"{<br/>"+
                                                             TAB+TAB+"\"count\": ##,<br/>"+
                                                             TAB+TAB+"\"term\": (application name)<br/>"+
                                                             TAB+"},<br/>"+
                                                             TAB+".<br/>"+
                                                             TAB+".<br/>"+
                                                             TAB+".<br/>"+
                                                             "]<br/>"+
                                                             "<br/>"+
                                                             "The length of the array is determined by the number of applications present";
        /**
         * Same bucket layout as MFP_APP_USAGE_NOTES, with term holding a device OS; the array
         * length follows the number of distinct OS values.
         */
        public static final String DEVICE_OS_USAGE_NOTES     = "<strong>returns</strong> a json array with the following structure: <br/><br/>[<br/>"+
                                                             TAB+"{<br/>"+
                                                             TAB+TAB+"\"count\": ##,<br/>"+
                                                             TAB+TAB+"\"term\": (device OS)<br/>"+
                                                             TAB+"},<br/>"+
                                                             TAB+".<br/>"+
                                                             TAB+".<br/>"+
                                                             TAB+".<br/>"+
                                                             "]<br/>"+
                                                             "<br/>"+
                                                             "The length of the array is determined by the number of device OSs present";
        /**
         * Same bucket layout again; term holds an application version string, one element per
         * version present.
         */
        public static final String MFP_APP_VERSION_USAGE_NOTES = "<strong>returns</strong> a json array with the following structure: <br/><br/>[<br/>"+
                                                             TAB+"{<br/>"+
                                                             TAB+TAB+"\"count\": ##,<br/>"+
                                                             TAB+TAB+"\"term\": (application version)<br/>"+
                                                             TAB+"},<br/>"+
                                                             TAB+".<br/>"+
                                                             TAB+".<br/>"+
                                                             TAB+".<br/>"+
                                                             "]<br/>"+
                                                             "<br/>"+
                                                             "The length of the array is determined by the number of application versions present";
        /**
         * Same bucket layout; term holds an adapter name, and count is the number of adapter calls
         * from the given application, per ADAPTER_USAGE.
         */
        public static final String ADAPTER_USAGE_NOTES       = "<strong>returns</strong> a json array with the following structure: <br/><br/>[<br/>"+
                                                             TAB+"{<br/>"+
                                                             TAB+TAB+"\"count\": ##,<br/>"+
                                                             TAB+TAB+"\"term\": (adapter name)<br/>"+
                                                             TAB+"},<br/>"+
                                                             TAB+".<br/>"+
                                                             TAB+".<br/>"+
                                                             TAB+".<br/>"+
                                                             "]<br/>"+
                                                             "<br/>"+
                                                             "The length of the array is determined by the number of adapters present";

        /**
         * Repeats the dataPoints defaulting text of SESSIONS_HISTOGRAM_NOTES word for word, but
         * each element has only count and date. As a worked case of the closing note, asking for 7
         * data points can return 8 elements, because the bucket boundaries may add one.
         */
        public static final String NEW_DEVICES_HISTOGRAM_NOTES = "<strong>returns</strong> a json array with the following structure: <br/><br/>[<br/>"+
                                                             TAB+"{<br/>"+
                                                             TAB+TAB+"\"count\": ##,<br/>"+
                                                             TAB+TAB+"\"date\": (time in ms as string)<br/>"+
                                                             TAB+"},<br/>"+
                                                             TAB+".<br/>"+
                                                             TAB+".<br/>"+
                                                             TAB+".<br/>"+
                                                             "]<br/>"+
                                                             "<br/>"+
                                                             "The length of the array is determined by the <strong>dataPoints</strong> property.  If either the <strong>dataPoints</strong>"+
                                                             " property is not specified, or a closed time interval has not been provided (i.e. <strong>startDate</strong>"+
                                                             " and <strong>endDate</strong>), then <strong>dataPoints</strong> will default to: <br/>"+
                                                             "<br/>"+
                                                             TAB+"1) the number of days within the interval, if the supplied interval is greater than one day.<br/>"+
                                                             TAB+"2) the number of hours within the interval, if the supplied interval is greater than one hour, but less than or equal to one day.<br/>"+
                                                             TAB+"3) the number of minutes within the interval, if the supplied interval is less than one hour.<br/><br/>"+
                                                             "<strong>NOTE:</strong> Because of the way Elasticsearch buckets its data, it is possible to receive n + 1 data points,"+
                                                             " where n is the number of data points specified.";
        /**
         * Pagination is driven by pageSize and page. With the example's 30 entries and a pageSize
         * of 10, pages 0, 1 and 2 cover everything, the first page being 0 as in the example.
         * crashInstances and devicesAffected count different things: the example's 6 crashes on 4
         * devices means some devices crashed more than once. latestOccurrence is a bare number, as
         * with the other timestamps.
         */
        public static final String CRASH_SUMMARY_NOTES       = "supports pagination, pass in {\"pageSize\": 10,  \"page\": 0}\n"+
                                                               "\n"+
                                                               "<strong>returns</strong> a json object with the following structure:\n"+
                                                               "{\n"+
                                                               "\t\"totalCrashSummaryEntries\": 30,\n"+
                                                               "\t\"crashSummaryEntries\": [\n"+
                                                               "\t\t{\n"+
                                                               "\t\t\t\"crashInstances\": 6,\n"+
                                                               "\t\t\t\"devicesAffected\": 4,\n"+
                                                               "\t\t\t\"latestOccurrence\": 1443459649042,\n"+
                                                               "\t\t\t\"mfpAppName\": \"App A\",\n"+
                                                               "\t\t\t\"deviceOS\": \"iOS\",\n"+
                                                               "\t\t\t\"message\": \"Uncaught Exception: NSDate now: Unrecognized selector sent to class 0x0345774\",\n"+
                                                               "\t\t}\n"+
                                                               "\t]\n"+
                                                               "}";
        /**
         * Gives only the bucketing rule, by app name, without a sample layout. CRASHES_TABLE says
         * each bucket's crash count comes with a computed crash rate.
         */
        public static final String CRASHES_TABLE_NOTES       = "<strong>returns</strong> a JSON array bucketed by app name:\n";

        /**
         * Adds a required message to the usual paging keys. The message is what ties a details
         * page to one summary entry, so it must be that entry's message text. The entries show
         * per-crash fields only (timestamp, app version, OS version, model, device ID), since app,
         * OS and message are fixed by the group.
         */
        public static final String CRASH_DETAILS_NOTES       = "Takes a query object which supports pagination, and a mandatory message:"+
                                                               " pass in {\"pageSize\": 10,  \"page\": 0, \"message\": \"fatal log message here\"}\n"+
                                                               "\n"+
                                                               "<strong>Note: </strong> the message identifies a grouping of crash details\n"+
                                                               "\n"+
                                                               ".<strong>returns</strong> a json object with the following structure:\n"+
                                                               "{\n"+
                                                               "\t\"totalCrashDetailsEntries\": 30,\n"+
                                                               "\t\"crashDetailsEntries\": [\n"+
                                                               "\t\t{\n"+
                                                               "\t\t\t\"timestamp\": 1443459649042,\n"+
                                                               "\t\t\t\"mfpAppVersion\": \"v1.0\",\n"+
                                                               "\t\t\t\"deviceOSversion\": \"8.3\",\n"+
                                                               "\t\t\t\"deviceModel\": \"iPhone 5s\",\n"+
                                                               "\t\t\t\"deviceID\": \"6852cdfd-48b7-4b48-8e2f-8173022057f4\"\n"+
                                                               "\t\t}\n"+
                                                               "\t]\n"+
                                                               "}";
        /**
         * Needs three keys to pick one crash: timestamp and deviceID from a details entry, and the
         * message of its group. The full log repeats the descriptive fields and adds pkg, level
         * and stacktrace, where each array element is one frame line as text. The sample frames
         * are illustration only.
         */
        public static final String CRASH_LOG_NOTES           = "Takes a query object which requires the following: {\"timestamp\": 1234567789123, "+
                                                               " \"deviceID\": \"theDeviceID\", \"message\": \"fatal log message here\"}\n"+
                                                               "\n"+
                                                               "<strong>returns</strong> a json object with the following structure:\n"+
                                                               "{\n"+
                                                               "\t\"timestamp\": 1443459649042,\n"+
                                                               "\t\"mfpAppName\": \"MyApp\",\n"+
                                                               "\t\"mfpAppVersion\": \"v1.0\",\n"+
                                                               "\t\"deviceOS\": \"iOS\",\n"+
                                                               "\t\"deviceOSversion\": \"8.3\",\n"+
                                                               "\t\"deviceModel\": \"iPhone 5s\",\n"+
                                                               "\t\"deviceID\": \"6852cdfd-48b7-4b48-8e2f-8173022057f4\",\n"+
                                                               "\t\"pkg\": \"com.package.name\",\n"+
                                                               "\t\"level\": \"FATAL\",\n"+
                                                               "\t\"message\": \"fatal error message here\",\n"+
                                                               "\t\"stacktrace\": [\n"+
                                                               "\t\t\"at com.package.name.ClassA.method(ClassA.java:42)\",\n"+
                                                               "\t\t\"at com.package.name.ClassB.method(ClassB.java:42)\",\n"+
                                                               "\t\t\"at com.package.name.ClassC.method(ClassC.java:42)\"\n"+
                                                               "\t]\n"+
                                                               "}";
        /**
         * Needs only timestamp and deviceID, not the message CRASH_LOG_NOTES asks for, and the
         * timestamp must be that of the crash event from the details payload. The response's
         * Content-Disposition header with attachment tells browsers to save the body as a file
         * under the given name instead of showing it.
         */
        public static final String CRASH_LOG_DOWNLOAD_NOTES  = "Takes a query object which requires the following: {\"timestamp\": 1234567789123, "+
                                                               " \"deviceID\": \"theDeviceID\"}\n"+
                                                               "\n"+
                                                               "The timestamp to be passed is the timestamp of the crash event (timestamp found in the payload of /getCrashDetails).\n"+
                                                               "\n"+
                                                               "The response contains a Content-Disposition header with the value of: attachment; filename=crashLogs.json";
    }

    /**
     * Holds the strings for the Devices page: aggregate figures across all devices, and variants
     * prefixed SINGLE_ that describe the same measures for one device. Only the log download has a
     * notes string here.
     */
    public static final class Devices{
        public static final String VALUE                     = "devices";
        public static final String DESCRIPTION               = "API used to query information for the Devices page";
        /**
         * Puts three figures in one statistics call: sessions with token renewals, adapter calls,
         * and the total device count.
         */
        public static final String STATISTICS                = "retrieves the number of sessions/token renewals, adapter calls, and total devices";
        public static final String SESSIONS_HISTOGRAM        = "retrieves the number of sessions/token renewals per day for a given device";
        /**
         * Describes the data for a flow diagram that links one device to the applications and
         * servers it used. The same kind of source-to-destination flow appears in CustomCharts as
         * the FLOWCHART type.
         */
        public static final String DEVICE_FLOW               = "retrieves data for a sankey diagram representing application and server usage for a device";
        /**
         * Counts devices, not sessions, per OS; Dashboard.DEVICE_OS_USAGE counts sessions per OS.
         * The two are easy to confuse.
         */
        public static final String DEVICE_OS_USAGE           = "retrieves the number of devices per device OS";
        public static final String DEVICE_MODEL_USAGE        = "retrieves the number of devices per device model";
        public static final String DEVICE_OS_VERSION_USAGE   = "retrieves the number of devices per device OS version";
        /**
         * A search by a fragment of a device ID can return many devices, while DEVICE_BY_DEVICEID
         * below fetches exactly one by its full ID.
         */
        public static final String SEARCH_DEVICES_BY_ID      = "retreive devices with a devices ID which partially matches the input";
        public static final String DEVICE_BY_DEVICEID        = "retrieve a device by its ID";
        /**
         * The SINGLE_ summaries mirror the aggregate ones above, each limited to one device:
         * statistics, the session histogram, app usage, adapter usage and server usage.
         */
        public static final String SINGLE_DEVICE_STATISTICS  = "retrieves sessions/token renewals and adapter calls for a single device";
        public static final String SINGLE_DEVICE_SESSION_HISTOGRAM = "retrieves sessions/token renewals per day for a single device";
        public static final String SINGLE_MFP_APP_USAGE      = "retrieves app usage for a single device";
        public static final String SINGLE_DEVICE_ADAPTER_USAGE = "retrieves adapter usage for a single device";
        public static final String SINGLE_DEVICE_SERVER_USAGE = "retrieves server usage for a single device";
        public static final String SEARCH_DOWNLOAD_LOGS      = "retreives the logs for this device";
        /**
         * Only deviceID is mandatory for this device log download.
         * Search.DOWNLOAD_CLIENT_LOGS_NOTES also requires startDate and endDate for client logs,
         * so the two endpoints ask for different inputs.
         */
        public static final String SEARCH_DOWNLOAD_LOGS_NOTES = "<strong>deviceID</strong> is the only mandatory field.";
    }

    // swagger notes for Network page
    public static final class Network{
        public static final String VALUE                     = "network";
        public static final String DESCRIPTION               = "API used to query information for the Network page";
        public static final String STATISTICS                = "retrieves average network statistics";
        /**
         * Describes backend response times per day. Adapters.RESPONSE_TIME_HISTOGRAM covers
         * adapter processing times per day with an adapter filter.
         */
        public static final String RESPONSE_TIME_HISTOGRAM   = "retreives average backend response times per day";
        public static final String NETWORK_REQUESTS          = "retrieves percentage of server processing time";
    }

    // swagger notes for Push page
    public static final class Push{
        public static final String VALUE                     = "push";
        public static final String DESCRIPTION               = "API used to query information for the Push page";
        public static final String PUSH_HISTOGRAM            = "retrieves the number of notification hits per day";
        public static final String MEDIATOR_USAGE            = "retrieves the number of notification hits per mediator";
    }

    // swagger notes for Security page
    public static final class Security{
        public static final String VALUE                     = "security";
        public static final String DESCRIPTION               = "API used to query information for the Security page";
        public static final String REALMS                    = "retrieves realms";
        public static final String REALMS_BY_APPLICATION     = "retrieves realms per application";
        public static final String REALMS_BY_RESOURCE        = "retrieves realms per resource url";
    }

    // swagger notes for Log Search feature
    public static final class Search{
        public static final String VALUE                     = "search";
        public static final String DESCRIPTION               = "API used to search for client and server logs";
        public static final String GET_CLIENT_LOG_SEARCH_RESULTS = "API used to query client logs";
        public static final String GET_SERVER_LOG_SEARCH_RESULTS = "API used to query server logs";
        public static final String DOWNLOAD_SERVER_LOGS      = "Download server logs within specified time bounds";
        public static final String DOWNLOAD_CLIENT_LOGS      = "Download client logs within specified time bounds";
        public static final String GET_CLIENT_LOG_SEARCH_RESULTS_NOTES = "";
        public static final String GET_SERVER_LOG_SEARCH_RESULTS_NOTES = "";
        /**
         * The two download notes share wording except for the identifying key. Server logs need
         * serverIpAddress, client logs need deviceID, and both need a closed startDate to endDate
         * window. The response is a stream to be saved as a file, not a JSON body.
         */
        public static final String DOWNLOAD_SERVER_LOGS_NOTES = "<strong>returns</strong> a stream to be downloaded to the client's local file system.\n"+
                                                               "\n"+
                                                               "Required parameters are <strong>serverIpAddress</strong>, <strong>startDate</strong>, and <strong>endDate</strong>.";
        public static final String DOWNLOAD_CLIENT_LOGS_NOTES = "<strong>returns</strong> a stream to be downloaded to the client's local file system.\n"+
                                                                "\n"+
                                                                "Required parameters are <strong>deviceID</strong>, <strong>startDate</strong>, and <strong>endDate</strong>.";
    }

    // swagger notes for Servers page
    public static final class Servers{
        public static final String VALUE                     = "servers";
        public static final String DESCRIPTION               = "API used to query information for the Servers page";
        public static final String SESSIONS_HISTOGRAM        = "retrieves the number of sessions/token renewals per day";
        public static final String STATISTICS                = "retrieves the number of sessions/token renewals and adapter calls";
        /**
         * Counts network requests per server in the cluster; the "flow" name suggests the same
         * kind of chart as Devices.DEVICE_FLOW, but only the wording here is shown.
         */
        public static final String SERVER_USAGE_FLOW         = "retrieves the number of network requests that have been made to each server in the cluster";
        public static final String SERVER_ADAPTER_USAGE      = "retrieves adapter usage for a server";
        /**
         * Buckets server logs by severity and by day. DOWNLOAD_LOGS then fetches the logs of one
         * chosen day.
         */
        public static final String SERVER_LOGS_HISTOGRAM     = "retrieves the number logs per log severity per day";
        public static final String DOWNLOAD_LOGS             = "downloads logs for a particular day";
        public static final String SESSIONS_HISTOGRAM_NOTES  = "";
        public static final String STATISTICS_NOTES          = "";
        public static final String SERVER_USAGE_FLOW_NOTES   = "";
        public static final String SERVER_ADAPTER_USAGE_NOTES = "";
        public static final String SERVER_LOGS_HISTOGRAM_NOTES = "";
        public static final String DOWNLOAD_LOGS_NOTES         = "";
    }

    // swagger notes for Administration page
    public static final class Administration{
        public static final String VALUE                     = "administration";
        public static final String DESCRIPTION               = "API used to query administration information about a cluster, the nodes, and the metadata";
        /**
         * Node information reports per-node figures plus a total, while cluster information below
         * reports cluster-wide health and shard counts.
         */
        public static final String NODE_INFORMATION          = "retrieves information about the nodes in the cluster";
        public static final String CLUSTER_INFORMATION       = "retrieves information about the Elasticsearch cluster";
        public static final String DOCUMENT_COUNT            = "retrieves the number of documents for each document type";
        public static final String GET_SETTINGS              = "retrieves the settings for an Elasticsearch index";
        /**
         * Reading and updating TTL settings are separate operations; GET_TTL_SETTINGS_NOTES and
         * UPDATE_TTL_SETTINGS_NOTES describe their shapes.
         */
        public static final String GET_TTL_SETTINGS          = "retrieves the TTL settings for each document type";
        public static final String UPDATE_SETTINGS           = "updates the Elasticsearch settings";
        public static final String UPDATE_TTL_SETTINGS       = "updates the TTL settings for a document type";
        public static final String CLUSTER                   = "returns the cluster and a list of its nodes";
        public static final String EXPORT                    = "returns a file in the specified format containing exported Elasticsearch data";
        /**
         * Migration runs in three steps: the info call shows per index whether migration can run,
         * the perform call starts it, and the status call reports progress.
         */
        public static final String GET_MIGRATION_INFO        = "retrieves migration information for the indices";
        public static final String PERFORM_MIGRATION         = "kicks off the migration process";
        public static final String GET_MIGRATION_STATUS      = "retrieves the status of the migration";

        /**
         * The array holds one element per node, followed by a final element named Total that sums
         * across nodes. A three-node cluster gives four elements. The Total element carries only
         * bytesUsed, docCount and name, with no heap fields, so clients should not expect heap
         * values in the last entry.
         */
        public static final String NODE_INFORMATION_NOTES    = "<strong>returns</strong> a json array with the following format: \n\n"+
                                                               "[\n"+
                                                               "\t{\n"+
                                                               "\t\t\"bytesUsed\": ##,\n"+
                                                               "\t\t\"docCount\":##,\n"+
                                                               "\t\t\"heapSpace\": ##,\n"+
                                                               "\t\t\"name\": \"...\",\n"+
                                                               "\t\t\"heapSpaceUsedPct\": ##,\n"+
                                                               "\t\t\"heapSpaceUsed\": ##\n"+
                                                               "\t},\n"+
                                                               "\t{ ... },\n"+
                                                               "\t{ ... },\n"+
                                                               "\t{\n"+
                                                               "\t\t\"bytesUsed\": ##,\n"+
                                                               "\t\t\"docCount\": ##,\n"+
                                                               "\t\t\"name\": \"Total\"\n"+
                                                               "\t}\n"+
                                                               "]\n"+
                                                               "\n"+
                                                               "The length of the array will be <strong>n+1</strong> where <strong>n</strong> is the number of nodes in the cluster."+
                                                               " The last element will always contain statistics across all of the nodes";

        /**
         * clusterStatus takes the three colour values that Elasticsearch uses for cluster health.
         * The other keys count nodes (master and data nodes among them) and shards (primary,
         * active and unassigned).
         */
        public static final String CLUSTER_INFORMATION_NOTES = "<strong>returns</strong> a json object with the following format: \n\n"+
                                                               "{\n"+
                                                               "\t\"numPrimaryShards\": ##,\n"+
                                                               "\t\"numMasterNodes\": ##,\n"+
                                                               "\t\"clusterStatus\": \"(GREEN | YELLOW | RED)\",\n"+
                                                               "\t\"clusterName\": \"...\",\n"+
                                                               "\t\"numActiveShards\": ##,\n"+
                                                               "\t\"numNodes\": ##,\n"+
                                                               "\t\"numDataNodes\": ##,\n"+
                                                               "\t\"numUnassignedShards\":##\n"+
                                                               "}";

        /**
         * One element per document type, that is per Elasticsearch mapping. Each pairs the type's
         * name with its document count.
         */
        public static final String DOCUMENT_COUNT_NOTES      = "<strong>returns</strong> a json array with the following format: \n\n"+
                                                               "[\n"+
                                                               "\t{\n"+
                                                               "\t\t\"count\": ##,\n"+
                                                               "\t\t\"name\": \"(name of document type)\"\n"+
                                                               "\t}\n"+
                                                               "]\n"+
                                                               "\n"+
                                                               "The length of the array will be equal to the number of document types (mappings) in Elasticsearch.";

        /**
         * Each element describes one setting. value is shown unquoted because its JSON type
         * follows the type field, which may be number, string, boolean or list. lastModifiedDate
         * and lastModifiedBy are optional. UPDATE_SETTINGS_NOTES, by contrast, sends every value
         * as a string.
         */
        public static final String GET_SETTINGS_NOTES        = "<strong>returns</strong> a json array where each element has the following structure:\n\n"+
                                                               "{\n"+
                                                               "\t\"key\": \"(setting key)\", \n"+
                                                               "\t\"value\": (setting value), \n"+
                                                               "\t\"type\":\"(number|string|boolean|list)\",\n"+
                                                               "\t\"lastModifiedDate\": ## (optional), \n"+
                                                               "\t\"lastModifiedBy\": \"(username - optional)\"\n"+
                                                               "}";

        /**
         * Each event type reports its current ttl and, optionally, a system value set through an
         * environment variable or JNDI. Per the note, the system value wins at the next restart.
         * So if a user changes ttl in the console while a different system value is set, the
         * system value comes back after the restart, which is why the note asks that users be
         * told.
         */
        public static final String GET_TTL_SETTINGS_NOTES    = "<strong>returns</strong> a json array with the following structure:\n\n"+
                                                               "[\n"+
                                                               "\t{\n"+
                                                               "\t\t\"event\": \"(event type name)\",\n"+
                                                               "\t\t\"ttl\": ##,\n"+
                                                               "\t\t\"system\": ##\n"+
                                                               "\t}\n"+
                                                               "]\n"+
                                                               "\n"+
                                                               "The length of the json array is equal to the number of event types.  The value corresponding to <strong>ttl</strong>"+
                                                               " is the current TTL enforced by Elasticsearch for a given event type. The <strong>system</strong> key/value pair is optional,"+
                                                               " and it signifies a TTL that the user has specified either through an environment variable or JNDI.\n"+
                                                               "\n"+
                                                               "<strong>NOTE:</strong> The next time the analytics server is restarted, the <strong>system</strong> value will override the <strong>ttl</strong>"+
                                                               " value. The user should be notified of this.";

        /**
         * The body is an object with a settings array of key and value pairs. The example lists
         * sixteen keys: number_of_replicas, fourteen IGNORE_ flags and DEFAULT_Tenant. Every value
         * is a string, even a number: replicas are sent as the string one, not the number one, and
         * flags as the string true or false.
         */
        public static final String UPDATE_SETTINGS_NOTES     = "The body of the POST is expected to look like the following:\n\n"+
                                                               "{\n"+
                                                               "\t\"settings\": [\n"+
                                                               "\t\t{\"key\":\"number_of_replicas\", \"value\": \"(number of replicas)\"},\n"+
                                                               "\t\t{\"key\":\"IGNORE_CustomData\", \"value\": \"(true|false)\"},\n"+
                                                               "\t\t{\"key\":\"IGNORE_MfpAppLogs\", \"value\": \"(true|false)\"},\n"+
                                                               "\t\t{\"key\":\"IGNORE_MfpAppNetworkTransactions\", \"value\": \"(true|false)\"},\n"+
                                                               "\t\t{\"key\":\"IGNORE_MfpAppPushAction\", \"value\": \"(true|false)\"},\n"+
                                                               "\t\t{\"key\":\"IGNORE_ServerDataAction\", \"value\": \"(true|false)\"},\n"+
                                                               "\t\t{\"key\":\"IGNORE_ServerDataTotals\", \"value\": \"(true|false)\"},\n"+
                                                               "\t\t{\"key\":\"IGNORE_ServerLogs\", \"value\": \"(true|false)\"},\n"+
                                                               "\t\t{\"key\":\"IGNORE_ServerNetworkTransactions\", \"value\": \"(true|false)\"},\n"+
                                                               "\t\t{\"key\":\"IGNORE_ServerPushNotifications\", \"value\": \"(true|false)\"},\n"+
                                                               "\t\t{\"key\":\"IGNORE_ServerPushSubscriptions\", \"value\": \"(true|false)\"},\n"+
                                                               "\t\t{\"key\":\"IGNORE_ServerSecurityValidations\", \"value\": \"(true|false)\"},\n"+
                                                               "\t\t{\"key\":\"IGNORE_CustomCharts\", \"value\": \"(true|false)\"},\n"+
                                                               "\t\t{\"key\":\"IGNORE_Devices\", \"value\": \"(true|false)\"},\n"+
                                                               "\t\t{\"key\":\"IGNORE_MobileUsers\", \"value\": \"(true|false)\"},\n"+
                                                               "\t\t{\"key\":\"DEFAULT_Tenant\", \"value\": \"(tenant)\"}\n"+
                                                               "\t]\n"+
                                                               "}\n"+
                                                               "\n"+
                                                               " Notice that each value is of type string.";

        /**
         * The settings array pairs a mapping type with a duration in Elasticsearch's ttl format,
         * and the text points to Elasticsearch's docs for that format. purgeOldData decides what
         * happens to documents already older than the new ttl: with true they are deleted, with
         * false they are kept.
         */
        public static final String UPDATE_TTL_SETTINGS_NOTES = "The body of the POST is expected to look like the following:\n\n"+
                                                               "{ \n"+
                                                               "\t\"settings\": [{\"key\": \"(mapping type)\", \"value\": \"(duration)\"}, ...],\n"+
                                                               "\t\"purgeOldData\": (true|false)\n"+
                                                               "}\n"+
                                                               "\n"+
                                                               "The duration should be in the ttl format Elasticsearch expects:\n"+
                                                               " <a>https://www.elastic.co/guide/en/elasticsearch/reference/current/mapping-ttl-field.html</a> \n"+
                                                               "\n"+
                                                               "Set purgeOldData to true if documents older than the new ttl should be deleted, false otherwise.";

        public static final String CLUSTER_NOTES             = "";

        /**
         * All four keys are required. limit and offset page through the documents of one event
         * type, so limit 10 with offset 20 asks for the third block of ten if offset counts
         * documents. format names the output format, json in the example, matching EXPORT's
         * wording of a file in the specified format.
         */
        public static final String EXPORT_NOTES              = "<strong>query</strong> requires the following filters\n"+
                                                               "{\n"+
                                                               "\t\"limit\": 10,\n"+
                                                               "\t\"offset\": 0,\n"+
                                                               "\t\"event\": \"ServerNetworkTransactions\",\n"+
                                                               "\t\"format\": \"json\"\n"+
                                                               "}";

        /**
         * One element per Elasticsearch index. numMigratableDocuments appears as a quoted string
         * in the example, while canPerformMigration is a boolean, so clients should read them by
         * their types.
         */
        public static final String GET_MIGRATION_INFO_NOTES  = "<strong>returns</strong> a json array with the following format:\n\n"+
                                                               "[\n"+
                                                               "\t{\n"+
                                                               "\t\t\"index\": \"...\",\n"+
                                                               "\t\t\"numMigratableDocuments\":\"...\",\n"+
                                                               "\t\t\"canPerformMigration\":(true | false)\n"+
                                                               "\t}\n"+
                                                               "]\n"+
                                                               "\n"+
                                                               "The length of the array will be equal to the number of Elasticsearch indices.";

        public static final String PERFORM_MIGRATION_NOTES   = "";

        /**
         * While migrationInProgress is true, the two counters give the progress of the named
         * index. A client can derive a percentage from them: 250 migrated out of 1000 to migrate
         * is 25 percent.
         */
        public static final String GET_MIGRATION_STATUS_NOTES = "<strong>returns</strong> a json object with the following stucture:\n\n"+
                                                               "{\n"+
                                                               "\t\"migrationInProgress\": (true | false), \n"+
                                                               "\t\"index\": \"...\",\n"+
                                                               "\t\"totalDocsToMigrate\": ##,\n"+
                                                               "\t\"totalDocsMigrated\":##\n"+
                                                               "}";
    }

    /**
     * Lists the Elasticsearch indices, with the default index first. Alerts.INPUT_NOTES sends
     * readers to this list for its indices field, and PARAM_APPID uses an index name on-premises.
     */
    public static final class Indices{
        public static final String VALUE                      = "indices";
        public static final String DESCRIPTION                = "API to get information on ES indices";
        public static final String INDICES                    = "retrieves information for the Elasticsearch indices";
        public static final String INDICES_NOTES              = "<strong>returns</strong> a json array of all indices. The first index in the list will be the default index.";
    }

    // swagger notes for Custom data feature
    public static final class Custom{
        public static final String VALUE                     = "custom";
        public static final String DESCRIPTION               = "API to get available custom chart information for the console user";
        public static final String EVENT_TYPES               = "Available event types";
        public static final String EVENT_TYPES_NOTES         = "Available event types notes";
        public static final String EVENT_KEYS                = "Retrieves keys for a particular mapping";
        /**
         * The result is an object keyed by a friendly property name. Each value gives the real
         * Elasticsearch field key and its type (number, string or boolean). A client shows the
         * friendly names and sends the inner key in queries.
         */
        public static final String EVENT_KEYS_NOTES          = "<strong>returns</strong> a json object where each top level key, is the friendly name of the property, and each value is another object with the following structure: \n\n"+
                                                               "{\n"+
                                                               "\t\"key\": \"(key as shown in elasticsearch)\",\n"+
                                                               "\t\"type\": \"(number|string|boolean)\"\n"+
                                                               "}";
        public static final String CUSTOM_EVENT_KEYS   = "Keys created from custom data";
        /**
         * Same text, character for character, as EVENT_KEYS_NOTES; only the summary differs,
         * saying these keys come from custom data. Alerts.EVENT_KEYS_NOTES ends with the same
         * description.
         */
        public static final String CUSTOM_EVENT_KEYS_NOTES   = "<strong>returns</strong> a json object where each top level key, is the friendly name of the property, and each value is another object with the following structure: \n\n"+
                                                               "{\n"+
                                                               "\t\"key\": \"(key as shown in elasticsearch)\",\n"+
                                                               "\t\"type\": \"(number|string|boolean)\"\n"+
                                                               "}";
        /**
         * Values for keys and filter values give the concrete property values a chart filter or an
         * alert's value field can use. Alerts.INPUT_NOTES sends readers to the filter values call
         * for that purpose.
         */
        public static final String VALUES_FOR_KEYS           = "Values for keys";
        public static final String VALUES_FOR_KEYS_NOTES     = "Values for keys notes";
        public static final String FILTER_VALUES             = "Filters";
        public static final String FILTER_VALUES_NOTES       = "Filters notes";
        public static final String CHART_DATA                = "All chart data";
        public static final String CHART_DATA_NOTES          = "All chart data notes";
        /**
         * The export is offered in two forms: by a saved chart's ID, and without one.
         */
        public static final String EXPORT_WITH_ID            = "Export for chart ID";
        public static final String EXPORT_WITH_ID_NOTES      = "Export for chart ID notes";
        public static final String EXPORT                    = "Export";
        public static final String EXPORT_NOTES              = "Export notes";
    }

    // swagger notes for creating and reading custom charts
    public static final class CustomCharts{
        public static final String VALUE                     = "customCharts";
        public static final String DESCRIPTION               = "API to set custom chart preferences for the console user";
        public static final String SUBMIT_CHART              = "submitChart";
        /**
         * Describes a full chart object. customChartType has six options, customYAxis three and
         * customXAxis two. source and dest name properties for flow charts, and term holds a value
         * for a flow chart but a property name otherwise. chartProperties carries sorting and
         * paging. The filter operators are lowercase words, a different vocabulary from the alert
         * operator codes in Common.GET_OPERATORS_NOTES, so the two are not interchangeable.
         */
        public static final String SUBMIT_CHART_NOTES        = "Save a new chart.\n"+
                                                               "\n"+
                                                               "The body of this POST request should be a JSON representation of a Custom Chart.\n"+
                                                               "\n"+
                                                               "\n"+
                                                               "{\n"+
                                                               "\t\"tableColumns\": [],\n"+
                                                               "\t\"customChartType\": \"(BARGRAPH | LINEGRAPH | PIECHART | TABLE | FLOWCHART | METRICGROUP)\",\n"+
                                                               "\t\"chartProperties\": {\n"+
                                                               "\t\t\"sortBy\": (property name),\n"+
                                                               "\t\t\"sortOrder\": \"(desc | asc)\",\n"+
                                                               "\t\t\"offset\": ##,\n"+
                                                               "\t\t\"size\": ##\n"+
                                                               "\t},\n"+
                                                               "\t\"customEventType\": \"(event type)\",\n"+
                                                               "\t\"customYAxis\": \"(count | average | cardinality)\",\n"+
                                                               "\t\"id\": \"(custom chart id)\",\n"+
                                                               "\t\"timestamp\": (unix timestamp),\n"+
                                                               "\t\"title\": \"\",\n"+
                                                               "\t\"customXAxis\": \"(timeline | term)\",\n"+
                                                               "\t\"dest\": \"(property name)\",\n"+
                                                               "\t\"source\": \"(property name)\",\n"+
                                                               "\t\"term\": \"(if creating a flow chart, this is the property value, otherwise it's the property name)\",\n"+
                                                               "\t\"creatorUserID\": \"\",\n"+
                                                               "\t\"filters\": [{\n"+
                                                               "\t\t\"filterValue\": \"(property value)\",\n"+
                                                               "\t\t\"filterLabel\": \"(friendly property name)\",\n"+
                                                               "\t\t\"filterOperator\": \"(equals | not_equals | exists | not_exists | greater_than | greater_than_or_equal | less_than | less_than_or_equal)\",\n"+
                                                               "\t\t\"filterOperatorLabel\": \"(friendly operator name)\",\n"+
                                                               "\t\t\"filter\": \"(property name)\"\n"+
                                                               "\t}]\n"+
                                                               "}";

        /**
         * Update, delete, get and list each pair a camelCase name with a one-line note. Only
         * submit and import describe a body.
         */
        public static final String UPDATE_CHART              = "updateChart";
        public static final String UPDATE_CHART_NOTES        = "Update an existing chart";

        public static final String DELETE_CHART              = "deleteChart";
        public static final String DELETE_CHART_NOTES        = "Delete a chart";

        public static final String GET_CHART                 = "getChart";
        public static final String GET_CHART_NOTES           = "Get an existing chart";

        public static final String GET_CHARTS                = "getCharts";
        public static final String GET_CHARTS_NOTES          = "Get existing charts";

        public static final String IMPORT_CHART              = "importChart";
        /**
         * The import body is an array of the same chart objects described in SUBMIT_CHART_NOTES,
         * so one import can carry several charts.
         */
        public static final String IMPORT_CHART_NOTES        = "Import a set of custom chart definitions.\n"+
                                                               "\n"+
                                                               "The body of this POST request should be a JSON array of Custom Chart objects.  Please see the submitChart method for more details.";
    }

    // swagger notes for Alerts feature
    public static final class Alerts{
        public static final String VALUE                     = "alerts";
        public static final String DESCRIPTION               = "API to create and see user defined alerts";
        public static final String VALUE_NOTIFICATION        = "notifications";
        public static final String DESCRIPTION_NOTIFICATION  = "API to see and edit alert notifications";
        /**
         * Two ID parameters: one for a notification and one for the alert definition that produced
         * it. GET_ALERT_LOGS_NOTES shows a definition ID inside each log entry.
         */
        public static final String PARAM_NOTIFICATION_ID     = "ID of the notification";
        public static final String PARAM_DEFINITION_ID       = "ID of the alert definition";

        public static final String SUBMIT_ALERT              = "Save a new alert definition";
        /**
         * Names the request body for a new definition. SUBMIT_ALERT_NOTES gives its full
         * structure.
         */
        public static final String NEW_ALERT_DEFINITION      = "New alert definition to save";
        /**
         * actions maps an action ID to an action object, and each action repeats its map key in
         * its own id field, as the first sample ID does. Leaving actions out gives a console alert
         * only. The one supported type is webhook, posting to the given URL with custom headers,
         * and BASIC authType sends the username and password fields.
         */
        public static final String ACTIONS_NOTES             = "<strong>actions</strong> is a map of actionId to Action. If only a Console Alert is desired, do not include actions in the request."+
                                                               " Currently, only action of type <strong>webhook</strong> is supported:\n"+
                                                               "\n"+
                                                               "\"actions\": {\n"+
                                                               TAB+"\"myId0\": {\n"+
                                                               TAB+TAB+"\"description\": \"description of webhook\",\n"+
                                                               TAB+TAB+"\"headers\":{\"Content-Type\":\"application/json\"},\n"+
                                                               TAB+TAB+"\"id\":\"myId0\",\n"+
                                                               TAB+TAB+"\"username\":\"user\",\n"+
                                                               TAB+TAB+"\"authType\":\"BASIC\",\n"+
                                                               TAB+TAB+"\"type\":\"webhook\",\n"+
                                                               TAB+TAB+"\"password\":\"pass\",\n"+
                                                               TAB+TAB+"\"url\": \"http://foo:8080/url/to/post\"\n"+
                                                               TAB+"}\n"+
                                                               "}";

        /**
         * Three fields are always required: queryType, indices and eventTypes. COUNT also needs
         * term and value, and AVG needs term only, so a COUNT input has five fields and an AVG
         * input four. For server network transactions an optional adapterName narrows the query to
         * one adapter; without it all such transactions count.
         */
        public static final String INPUT_NOTES               = "<strong>input</strong> is a dynamic object that will vary slightly depending on the query type or the event type selected."+
                                                               " The following fields are required for input: \n"+
                                                               "\n"+
                                                               "\"input\": {\n"+
                                                               "\t\"queryType\": \"QueryType\",\n"+
                                                               "\t\"indices\": [\n"+
                                                               "\t\t\"\"\n"+
                                                               "\t],\n"+
                                                               "\t\"eventTypes\": [\n"+
                                                               "\t\t\"\"\n"+
                                                               "\t]\n"+
                                                               "}\n"+
                                                               "\n"+
                                                               "<strong>QueryType</strong>: options are COUNT and AVG. These are available at /common/apps/{appId}/getQueryTypes\n"+
                                                               "<strong>indices</strong>: elasticsearch indices to query. A list of options is available at /indices\n"+
                                                               "<strong>eventTypes</strong>: elasticsearch mappings to query. A list of options is available at /alerts/apps/{appId}/eventTypes\n"+
                                                               "\n"+
                                                               "Depending on the queryType that is chosen, input will require additional fields:\n"+
                                                               "\n"+
                                                               "<u>COUNT query</u>\n"+
                                                               "\t- term: term to be queried\n"+
                                                               "\t- value: value of the term to count on\n"+
                                                               "<u>AVG query</u>\n"+
                                                               "\t- term: term to average on\n"+
                                                               "\n"+
                                                               "<strong>term</strong>: list of available terms is at /alerts/apps/{appId}/getEventKeys\n"+
                                                               "<strong>value</strong>: list of available values is at /custom/apps/{appId}/getFilterValues\n"+
                                                               "\n"+
                                                               "In addition, if Server Network Transactions is chosen as the eventType, there is another optional parameter:\n"+
                                                               "\n"+
                                                               "<strong>adapterName</strong>: If adapterName is given a value, only Network Transactions with that Adapter Name will be"+
                                                               " considered in the query. If no Adapter Name is given, ALL Network Transactions will be considered in the query."+
                                                               " A list of available Adapter Names are available at /common/apps/{appId}/getAllAdapters.";

        /**
         * Defines the whole alert: title and message, a condition of operator and value, a trigger
         * of scheduleType and a period in milliseconds, then actions and input. The actions and
         * input sections repeat ACTIONS_NOTES and INPUT_NOTES word for word, but as separate
         * literals, so an edit to one of those texts must be copied here by hand to keep them the
         * same.
         */
        public static final String SUBMIT_ALERT_NOTES        = "The structure for a new alert definition is:\n"+
                                                               "\n"+
                                                               "{\n"+
                                                               "\t\"title\": \"\",\n"+
                                                               "\t\"message\": \"\",\n"+
                                                               "\t\"condition\": {\n"+
                                                               "\t\t\"operator\": \"Operator\",\n"+
                                                               "\t\t\"value\": 0\n"+
                                                               "\t},\n"+
                                                               "\t\"trigger\": {\n"+
                                                               "\t\t\"scheduleType\": \"ScheduleType\", \n"+
                                                               "\t\t\"period\": (time in milliseconds)\n"+
                                                               "\t},\n"+
                                                               "\t\"actions\": { ... }, // see Actions details below\n"+
                                                               "\t\"input\": { ... } // see Input details below\n"+
                                                               "}\n"+
                                                               "\n"+
                                                               "<strong>Operator</strong>: list of available options available at /common/apps/{appId}/getOperators\n"+
                                                               "<strong>ScheduleType</strong>: list of available options available at /common/apps/{appId}/getScheduleTypes\n"+
                                                               "\n"+
                                                               "<strong>actions</strong> is a map of actionId to Action. If only a Console Alert is desired, do not include actions in the request."+
                                                               " Currently, only action of type <strong>webhook</strong> is supported:\n"+
                                                               "\n"+
                                                               "\"actions\": {\n"+
                                                               TAB+"\"myId0\": {\n"+
                                                               TAB+TAB+"\"description\": \"description of webhook\",\n"+
                                                               TAB+TAB+"\"headers\":{\"Content-Type\":\"application/json\"},\n"+
                                                               TAB+TAB+"\"id\":\"myId0\",\n"+
                                                               TAB+TAB+"\"username\":\"user\",\n"+
                                                               TAB+TAB+"\"authType\":\"BASIC\",\n"+
                                                               TAB+TAB+"\"type\":\"webhook\",\n"+
                                                               TAB+TAB+"\"password\":\"pass\",\n"+
                                                               TAB+TAB+"\"url\": \"http://foo:8080/url/to/post\"\n"+
                                                               TAB+"}\n"+
                                                               "}\n"+
                                                               "\n"+
                                                               "<strong>input</strong> is a dynamic object that will vary slightly depending on the query type or the event type selected."+
                                                               " The following fields are required for input: \n"+
                                                               "\n"+
                                                               "\"input\": {\n"+
                                                               "\t\"queryType\": \"QueryType\",\n"+
                                                               "\t\"indices\": [\n"+
                                                               "\t\t\"\"\n"+
                                                               "\t],\n"+
                                                               "\t\"eventTypes\": [\n"+
                                                               "\t\t\"\"\n"+
                                                               "\t]\n"+
                                                               "}\n"+
                                                               "\n"+
                                                               "<strong>QueryType</strong>: options are COUNT and AVG. These are available at /common/apps/{appId}/getQueryTypes\n"+
                                                               "<strong>indices</strong>: elasticsearch indices to query. A list of options is available at /indices\n"+
                                                               "<strong>eventTypes</strong>: elasticsearch mappings to query. A list of options is available at /alerts/apps/{appId}/eventTypes\n"+
                                                               "\n"+
                                                               "Depending on the queryType that is chosen, input will require additional fields:\n"+
                                                               "\n"+
                                                               "<u>COUNT query</u>\n"+
                                                               "\t- term: term to be queried\n"+
                                                               "\t- value: value of the term to count on\n"+
                                                               "<u>AVG query</u>\n"+
                                                               "\t- term: term to average on\n"+
                                                               "\n"+
                                                               "<strong>term</strong>: list of available terms is at /alerts/apps/{appId}/getEventKeys\n"+
                                                               "<strong>value</strong>: list of available values is at /custom/apps/{appId}/getFilterValues\n"+
                                                               "\n"+
                                                               "In addition, if Server Network Transactions is chosen as the eventType, there is another optional parameter:\n"+
                                                               "\n"+
                                                               "<strong>adapterName</strong>: If adapterName is given a value, only Network Transactions with that Adapter Name will be"+
                                                               " considered in the query. If no Adapter Name is given, ALL Network Transactions will be considered in the query."+
                                                               " A list of available Adapter Names are available at /common/apps/{appId}/getAllAdapters.";

        /**
         * Update takes the alert's ID and the properties to change as two separate parameters,
         * described by UPDATE_ALERT_ID and UPDATE_ALERT_DEFINITION.
         */
        public static final String UPDATE_ALERT              = "Update an existing alert";
        public static final String UPDATE_ALERT_NOTES        = "Update an existing alert";
        public static final String UPDATE_ALERT_ID           = "ID of the alert being updated";
        public static final String UPDATE_ALERT_DEFINITION   = "Properties of the alert that will be updated";

        /**
         * A single alert is read by ID and returns one definition, while the list call returns all
         * of them.
         */
        public static final String GET_ALERT                 = "Get an existing alert";
        public static final String GET_ALERT_NOTES           = "<strong>returns</strong> an alert definition";
        public static final String GET_ALERTS                = "Get all existing alerts";
        public static final String GET_ALERTS_NOTES          = "<strong>returns</strong> a list of existing alert definitions";

        /**
         * Delete takes only the alert's ID, described by DELETE_ALERT_ID. Deleting daily logs is a
         * separate operation, DELETE_ALERT_LOG.
         */
        public static final String DELETE_ALERT              = "Delete an existing alert";
        public static final String DELETE_ALERT_NOTES        = "Delete an existing alert";
        public static final String DELETE_ALERT_ID           = "ID of the alert to delete";

        public static final String BULK_DELETE_NOTIFICATIONS  = "Delete alert logs in bulk";
        /**
         * Each pair in deleteParameters picks one alert log by definition ID and day, so one
         * request can remove several logs. The response gives the log total left afterwards: from
         * 87 logs, deleting two existing pairs would leave 85.
         */
        public static final String BULK_DELETE_NOTIFICATIONS_NOTES = "The accepted query parameter has the following structure for its value:\n"+
                                                               "\n"+
                                                               "{\n"+
                                                               "\t\"deleteParameters\": [\n"+
                                                               "\t\t{ \n"+
                                                               "\t\t\t\"alertId\": \"(id of the alert definition)\",\n"+
                                                               "\t\t\t\"day\": (the timestamp of alert log day)\n"+
                                                               "\t\t}\n"+
                                                               "\t]\n"+
                                                               "}\n"+
                                                               "\n"+
                                                               "returns the total alert logs count after the deletion\n"+
                                                               "\n"+
                                                               "{\n"+
                                                               "\t\"totalAlertLogs\": \n"+
                                                               "}";

        public static final String GET_UNREAD_NOTIFICATION_COUNT  = "Get number of unread notifications";
        /**
         * The response wraps the unread total in a count field; a zero count, as in the example,
         * means nothing is unread.
         */
        public static final String GET_UNREAD_NOTIFICATION_COUNT_NOTES = "<strong>returns</strong> the number of unread notifications\n"+
                                                               "\n"+
                                                               "{\n"+
                                                               "\t\"count\": 0\n"+
                                                               "}";

        public static final String GET_ALERT_LOGS            = "Gets list of alert logs";
        /**
         * page starts at 0 and pageSize sets the entries per page. With the example's 87 logs and
         * a pageSize of 10, pages 0 to 8 exist and page 8 holds 7 entries. Each entry is one
         * definition's log for one day, with its own count and unread count. totalUnreadCount sums
         * unread notifications across all logs, not just the current page.
         */
        public static final String GET_ALERT_LOGS_NOTES      = "<strong>required</strong> fields in <strong>query parameter</strong>:\n"+
                                                               "{\n"+
                                                               TAB+"\"page\": page number, starting at 0,\n"+
                                                               TAB+"\"pageSize\": entries per page,\n"+
                                                               TAB+"\"startDate\": \"\",\n"+
                                                               TAB+"\"endDate\": \"\",\n"+
                                                               "}\n"+
                                                               "\n"+
                                                               "<strong>returns</strong> a page of alert logs:\n"+
                                                               "{\n"+
                                                               TAB+"\"totalAlertLogs\": 87,\n"+
                                                               TAB+"\"alertLogs\": [\n"+
                                                               TAB+TAB+"{\n"+
                                                               TAB+TAB+TAB+"\"count\": 12,\n"+
                                                               TAB+TAB+TAB+"\"alertDefinitionId\": \"89b928dc-4282-4922-9109-b38e1b98b842\",\n"+
                                                               TAB+TAB+TAB+"\"unreadCount\": 0,\n"+
                                                               TAB+TAB+TAB+"\"alertDefinitionName\": \"ad1 Title\",\n"+
                                                               TAB+TAB+TAB+"\"day\": 1435881600000,\n"+
                                                               TAB+TAB+TAB+"\"eventType\": \"Network\"\n"+
                                                               TAB+TAB+"}, ...\n"+
                                                               TAB+"],\n"+
                                                               TAB+"\"totalUnreadCount\": 348\n"+
                                                               "}";

        /**
         * Fetches one alert log, meaning the notifications of one definition on one day; the day
         * comes from the query parameter in GET_ALERT_LOG_NOTES.
         */
        public static final String GET_ALERT_LOG             = "Gets the notifications for an alert log";
        /**
         * Same text, character for character, as MARK_NOTIFICATION_READ_NOTES and
         * DELETE_ALERT_LOG_NOTES, and the opening of GET_ALERT_LOG_NOTES. Equal constants are
         * interned to one String at run time, but each is its own literal, so the texts can drift
         * apart if only one is edited.
         */
        public static final String DAY_PARAMETER_NOTES       = "<strong>required</strong> field in <strong>query parameter</strong>:\n"+
                                                               "{\n"+
                                                               TAB+"\"day\": midnight timestamp of alert log day\n"+
                                                               "}";
        /**
         * A day's log groups its notifications by effectiveHour. The top-level count and
         * timestamps cover the whole day, while each hourly group has its own count. The example
         * numbers fit three hourly groups of 4 making the day's 12. offenders names what tripped
         * each notification, with a timestamp and a threshold.
         */
        public static final String GET_ALERT_LOG_NOTES       = "<strong>required</strong> field in <strong>query parameter</strong>:\n"+
                                                               "{\n"+
                                                               TAB+"\"day\": midnight timestamp of alert log day\n"+
                                                               "}\n"+
                                                               "\n"+
                                                               "<strong>returns</strong> an Alert Log object, which is all alert notifications, as defined by an alert definition, for one day:\n"+
                                                               "{\n"+
                                                               TAB+"\"timestamps\": [ 1436054400000, ... ],\n"+
                                                               TAB+"\"count\": 12,\n"+
                                                               TAB+"\"unreadCount\": 12,\n"+
                                                               TAB+"\"day\": 1436054400000,\n"+
                                                               TAB+"\"alertDefinition\": { ... },\n"+
                                                               TAB+"\"alerts\": [\n"+
                                                               TAB+TAB+"{\n"+
                                                               TAB+TAB+TAB+"\"count\": 4,\n"+
                                                               TAB+TAB+TAB+"\"effectiveHour\": 1436054400000,\n"+
                                                               TAB+TAB+TAB+"\"timestamps\": [ 1436054400000, ... ],\n"+
                                                               TAB+TAB+TAB+"\"offenders\": [ {\"timestamp\": 1436054400000, \"name\": \"\", \"threshold\": 0.0}, ... ]\n"+
                                                               TAB+TAB+"}, ...\n"+
                                                               TAB+"]\n"+
                                                               "}\n"+
                                                               "\n"+
                                                               "<strong>offenders</strong> lists the cause of the notification. Ex: for application logs, it'll list all applications that caused that notification to trigger.";

        public static final String MARK_NOTIFICATION_READ    = "Mark an alert log read";
        /**
         * Marking read works on a whole daily log, picked by its day, so every notification in it
         * becomes read together.
         */
        public static final String MARK_NOTIFICATION_READ_NOTES = "<strong>required</strong> field in <strong>query parameter</strong>:\n"+
                                                               "{\n"+
                                                               TAB+"\"day\": midnight timestamp of alert log day\n"+
                                                               "}";

        public static final String DELETE_ALERT_LOG          = "Delete an existing alert log";
        /**
         * Deletion also works on a whole daily log, picked by the same day key;
         * BULK_DELETE_NOTIFICATIONS removes several logs at once.
         */
        public static final String DELETE_ALERT_LOG_NOTES    = "<strong>required</strong> field in <strong>query parameter</strong>:\n"+
                                                               "{\n"+
                                                               TAB+"\"day\": midnight timestamp of alert log day\n"+
                                                               "}";

        /**
         * Alerts have their own event type and event key lookups. Alerts.INPUT_NOTES sends readers
         * to them for eventTypes and term.
         */
        public static final String GET_EVENT_TYPES           = "returns a list of event types for alerts";
        public static final String EVENT_KEYS                = "Retrieves keys for a particular mapping for alerts";
        /**
         * Requires customEventType in the query, then returns the same friendly-name map as
         * Custom.EVENT_KEYS_NOTES. The inner key is the field name to put in an alert's input
         * term.
         */
        public static final String EVENT_KEYS_NOTES          = "<strong>required</strong> fields in <strong>query parameters</strong>:\n"+
                                                               "{\n"+
                                                               "\t\"customEventType\": \"\"\n"+
                                                               "}\n"+
                                                               "\n"+
                                                               "<strong>returns</strong> a json object where each top level key, is the friendly name of the property, and each value is another object with the following structure: \n\n"+
                                                               "{\n"+
                                                               "\t\"key\": \"(key as shown in elasticsearch)\",\n"+
                                                               "\t\"type\": \"(number|string|boolean)\"\n"+
                                                               "}";

        public static final String UPDATE_ALERT_STATE        = "Update the 'disabled' state of alert";
        /**
         * true disables the alert and false enables it again. The body holds only the disabled
         * flag, which ALERT_DISABLED_STATE describes as a parameter.
         */
        public static final String UPDATE_ALERT_STATE_NOTES  = "pass in JSON, with true to set alert to disabled, false to set alert to enabled.\n"+
                                                               "{\n"+
                                                               "\t\"disabled\": true\n"+
                                                               "}";
        public static final String ALERT_DISABLED_STATE      = "'disabled' state of the alert";
    }

    //shared filter parameters
    public static final class FilterParameters{
        public static final String DATA_POINTS               = "The number of data points to be returned to the UI. Passing 0 will cause the default behavior which is described in <strong>Implementation Notes</strong>";
    }

}
