/*
 * Holds the shared state of an analytics event report: a flat set of nullable fields, each paired
 * with a protected JSON key constant, plus a free-form custom data map. The setters are protected,
 * for use by subclasses. Most of them intern strings, and many reject negative counts,
 * out-of-range timestamps, malformed addresses or identifiers with AnalyticArgumentException
 * before the field changes. Device OS and model values go through one normalizer that maps raw
 * platform strings onto a few canonical OS names. The constructor seeds the app ID from the
 * VCAP_APPLICATION environment variable. Output goes through toJSONObject, which here writes only
 * the app ID and timestamp, and the static addFieldToJSONObject helper, which skips null values
 * and turns dates into epoch-millisecond strings.
 */
package com.ibm.mobile.analytics.sdk.model;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;
import com.ibm.mobile.analytics.sdk.resources.MobileAnalyticsResourceBundle;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * A base class for all POJOs which are meant to contain an event report.
 * <p>
 * This class implements the common methods of the {@link EventReport} interface. Each event report type should extend this class, implement the specific methods from the EventReport interface, and override the toJSONObject method
 */
abstract class EventReportBase implements EventReport
{

    /** The logger for this class. */
    private final static Logger logger = Logger.getLogger(EventReportBase.class.getName());

    /**
     * Each FIELD_ constant is the JSON key under which the matching private field is written, and
     * its text equals the field name. toJSONObject pairs FIELD_appID and FIELD_timestamp with
     * their getters this way; the constants are protected so subclasses can do the same for the
     * other fields.
     */
    protected static final String FIELD_action = "action";
    private String action;

    protected static final String FIELD_adapterName = "adapterName";
    private String adapterName;

    protected static final String FIELD_appID = "appID";
    private String appID;

    protected static final String FIELD_authenticator = "authenticator";
    private String authenticator;

    protected static final String FIELD_authSuccess = "authSuccess";
    /**
     * Boolean and numeric fields use wrapper types, so an unset value stays null, and
     * addFieldToJSONObject then leaves it out of the JSON instead of writing false or 0.
     */
    private Boolean authSuccess;

    protected static final String FIELD_bytesReceived = "bytesReceived";
    /**
     * The setters of the Long counters and durations check that the value is zero or more; null is
     * still allowed and means not set.
     */
    private Long bytesReceived;

    protected static final String FIELD_bytesSent = "bytesSent";
    private Long bytesSent;

    protected static final String FIELD_clientID = "clientID";
    private String clientID;

    protected static final String FIELD_compressed = "compressed";
    private Boolean compressed;

    protected static final String FIELD_creatorUserID = "creatorUserID";
    private String creatorUserID;

    protected static final String FIELD_chartProperties = "chartProperties";
    private JSONObject chartProperties;

    protected static final String FIELD_customChartType = "customChartType";
    private String customChartType;

    protected static final String FIELD_customEventType = "customEventType";
    private String customEventType;
    
    protected static final String FIELD_title = "title";
    private String title;

    protected static final String FIELD_customXAxis = "customXAxis";
    private String customXAxis;

    protected static final String FIELD_customYAxis = "customYAxis";
    private String customYAxis;

    protected static final String FIELD_flowDestination = "flowDestination";
    private String flowDestination;

    protected static final String FIELD_flowSource = "flowSource";
    private String flowSource;

    protected static final String FIELD_database = "database";
    private String database;

    protected static final String FIELD_destNumber = "destNumber";
    private String destNumber;

    protected static final String FIELD_mfpAppName = "mfpAppName";
    private String mfpAppName;

    protected static final String FIELD_mfpAppVersion = "mfpAppVersion";
    private String mfpAppVersion;

    protected static final String FIELD_description = "description";
    private String description;

    protected static final String FIELD_deviceID = "deviceID";
    private String deviceID;

    protected static final String FIELD_deviceIpAddress = "deviceIpAddress";
    private String deviceIpAddress;

    protected static final String FIELD_deviceModel = "deviceModel";
    private String deviceModel;

    protected static final String FIELD_deviceOS = "deviceOS";
    private String deviceOS;

    protected static final String FIELD_deviceOSversion = "deviceOSversion";
    private String deviceOSversion;

    protected static final String FIELD_eventSource = "eventSource";
    private String eventSource;

    protected static final String FIELD_file = "file";
    private String file;

    protected static final String FIELD_filters = "filters";
    private JSONArray filters;

    protected static final String FIELD_metrics = "metrics";
    private JSONArray metrics;

    protected static final String FIELD_firstAccessTimestamp = "firstAccessTimestamp";
    /**
     * Date fields reach the JSON as epoch-millisecond strings, through the Date branch of
     * addFieldToJSONObject.
     */
    private Date firstAccessTimestamp;

    protected static final String FIELD_hostname = "hostname";
    private String hostname;

    protected static final String FIELD_inboundRequestURL = "inboundRequestURL";
    private String inboundRequestURL;

    protected static final String FIELD_inboundTimestamp = "inboundTimestamp";
    private Date inboundTimestamp;

    protected static final String FIELD_responseCode = "responseCode";
    private Long responseCode;

    protected static final String FIELD_lastModifiedTimestamp = "lastModifiedTimestamp";
    private Date lastModifiedTimestamp;

    protected static final String FIELD_level = "level";
    private String level;

    protected static final String FIELD_line = "line";
    private Integer line;

    protected static final String FIELD_loggerName = "loggerName";
    private String loggerName;

    protected static final String FIELD_loginModule = "loginModule";
    private String loginModule;

    protected static final String FIELD_loginModuleName = "loginModuleName";
    private String loginModuleName;

    protected static final String FIELD_mediator = "mediator";
    private String mediator;

    protected static final String FIELD_message = "message";
    private String message;

    protected static final String FIELD_messageCount = "messageCount";
    private Long messageCount;

    protected static final String FIELD_messagePushTimestamp = "messagePushTimestamp";
    private Date messagePushTimestamp;

    protected static final String FIELD_messageText = "messageText";
    private String messageText;

    protected static final String FIELD_method = "method";
    private String method;
    
    protected static final String FIELD_networkType = "networkType";
    private String networkType;

    protected static final String FIELD_nodeID = "nodeID";
    private String nodeID;

    protected static final String FIELD_notificationAction = "notificationAction";
    private String notificationAction;

    protected static final String FIELD_notificationCountAndroid = "notificationCountAndroid";
    private Long notificationCountAndroid;

    protected static final String FIELD_notificationCountIOS = "notificationCountIOS";
    private Long notificationCountIOS;

    protected static final String FIELD_notificationCountWeb = "notificationCountWeb";
    private Long notificationCountWeb;

    protected static final String FIELD_notificationCountWindows = "notificationCountWindows";
    private Long notificationCountWindows;

    protected static final String FIELD_notificationID = "notificationID";
    private String notificationID;

    protected static final String FIELD_outboundTimestamp = "outboundTimestamp";
    private Date outboundTimestamp;

    protected static final String FIELD_pkg = "pkg";
    private String pkg;

    protected static final String FIELD_procedureName = "procedureName";
    private String procedureName;

    protected static final String FIELD_production = "production";
    private Boolean production;

    protected static final String FIELD_realmName = "realmName";
    private String realmName;

    protected static final String FIELD_serverProcessingTime = "serverProcessingTime";
    private Long serverProcessingTime;

    protected static final String FIELD_resourceURL = "resourceURL";
    private String resourceURL;

    protected static final String FIELD_roundTripTime = "roundTripTime";
    private Long roundTripTime;

    protected static final String FIELD_senderID = "senderID";
    private String senderID;

    protected static final String FIELD_serverIpAddress = "serverIpAddress";
    private String serverIpAddress;

    protected static final String FIELD_sessionID = "sessionID";
    private String sessionID;

    protected static final String FIELD_sizeInBytes = "sizeInBytes";
    private Long sizeInBytes;

    protected static final String FIELD_sourceClass = "sourceClass";
    private String sourceClass;

    protected static final String FIELD_sourceMethodName = "sourceMethodName";
    private String sourceMethodName;

    protected static final String FIELD_stacktrace = "stacktrace";
    /**
     * Written to JSON as an array with one string per entry, through the String[] branch of
     * addFieldToJSONObject.
     */
    private String[] stacktrace;

    protected static final String FIELD_stacktraceMessage = "stacktraceMessage";
    private String stacktraceMessage;

    protected static final String FIELD_subscriptionProperties = "subscriptionProperties";
    private String subscriptionProperties;

    protected static final String FIELD_read = "read";
    private Boolean read;

    protected static final String FIELD_tableColumns = "tableColumns";
    private JSONArray tableColumns;

    protected static final String FIELD_tag = "tag";
    private String tag;

    protected static final String FIELD_term = "term";
    private String term;

    protected static final String FIELD_threadID = "threadID";
    private Long threadID;

    protected static final String FIELD_timestamp = "timestamp";
    private Date timestamp;

    protected static final String FIELD_timezone = "timezone";
    /**
     * An offset in minutes, kept by setTimezone between -720 and 720.
     */
    private Integer timezone;

    protected static final String FIELD_trackingID = "trackingID";
    /**
     * Holds either null or a string that passed the UUID-shaped pattern in isValidTrackingID.
     */
    private String trackingID;

    protected static final String FIELD_type = "type";
    private String type;

    protected static final String FIELD_userAgent = "userAgent";
    private String userAgent;

    protected static final String FIELD_userAuthBy = "userAuthBy";
    private String userAuthBy;

    protected static final String FIELD_userDisplayName = "userDisplayName";
    private String userDisplayName;

    protected static final String FIELD_userID = "userID";
    private String userID;

    protected static final String FIELD_validationCode = "validationCode";
    private String validationCode;

    protected static final String FIELD_wifiAPS = "wifiAPS";
    private String wifiAPS;

    protected static final String FIELD_wifiConnectedMAC = "wifiConnectedMAC";
    private String wifiConnectedMAC;

    protected static final String FIELD_wifiConnectedSSID = "wifiConnectedSSID";
    private String wifiConnectedSSID;

    protected static final String FIELD_wifiTimestamp = "wifiTimestamp";
    private Date wifiTimestamp;

    protected static final String FIELD_offenders = "offenders";
    /**
     * If passed to addFieldToJSONObject, a Map has no branch of its own and falls to toString,
     * giving text such as "{a=1.5}".
     */
    private Map<String, Double> offenders;

    /**
     * Filled only by addCustomData. A Number value adds two entries, its text under the key and
     * the original Number under key + "_number". The map is created here and the field is never
     * reassigned, so getCustomDataMap never returns null.
     */
    private HashMap<String, Object> customDataMap = new HashMap<String, Object>();

    
    /**
     * Result of normalizeDeviceOS: the canonical OS name when the input matched a rule, otherwise
     * the input unchanged (possibly null), plus a flag saying which. Callers need both, because a
     * non-null string alone cannot tell a matched OS from an unmatched model name.
     */
    private class DeviceOSNormalizationResult {
		
		private String normalizedString;
		private boolean normalized = false;
		
		public DeviceOSNormalizationResult (String normalizedString, boolean normalized) {
			this.normalizedString = normalizedString;
			this.normalized = normalized;
		}
		
		public String getNormalizedString() {
			return normalizedString;
		}
		
		public boolean isNormalized() {
			return normalized;
		}
	}

    /**
     * Constructor for EventReportBase. The app ID defaults to "ralsalor" and is replaced by the
     * "name" or "application_name" entry of the VCAP_APPLICATION environment variable when present.
     */
    protected EventReportBase()
    {
        appID = "ralsalor";
        // When the variable is absent, the JSON is never read and the default ID set above stays.
        String vcap = System.getenv("VCAP_APPLICATION");
        JSONObject jsonObject = new JSONObject();

        if (vcap != null) {
            try
            {
                // On an IOException the empty JSONObject created above stays in place, so both key
                // lookups below find nothing and the default ID is kept.
                jsonObject = (JSONObject) JSONObject.parse(vcap);
            }
            catch (IOException e)
            {
                // ignore and keep the default app ID
            }
            
            // Each key has its own try block, so a non-string "name" value, which raises
            // ClassCastException on the cast, does not stop the "application_name" lookup.
            try
            {
                if (jsonObject.containsKey("name")) {
                    String val = (String)jsonObject.get("name");
                    // Blank or whitespace-only values are ignored, and the stored ID is trimmed,
                    // e.g. "  shop-app " becomes "shop-app".
                    if (!val.trim().equals("")) { //$NON-NLS-1$
                        appID = (String)val.trim();
                    }
                }
            }
            catch (ClassCastException ccx) {
                //ignore
            }
            try
            {
                // Checked after "name", so when both keys hold non-blank strings the
                // application_name value is the one kept.
                if (jsonObject.containsKey("application_name")) {
                    String val = (String)jsonObject.get("application_name");
                    if (!val.trim().equals("")) { //$NON-NLS-1$
                        appID = val.trim();
                    }
                }
            }
            catch (ClassCastException ccx) {
                //ignore
            }
        }
    }

    /**
     * Copy construction from another EventReport is not supported; always throws.
     * 
     * @param report
     *            Input that this object would be based on
     */
    protected EventReportBase(EventReport report)
    {
    	throw new RuntimeException("not implemented");
    }

    protected String getAction()
    {
        return action;
    }

    /**
     * Interning makes equal action strings from many reports share one instance from the string
     * pool. Most string setters below use the same null-or-intern pattern; the few that store the
     * reference as given are noted where they appear.
     */
    protected void setAction(String action)
    {
        // If action is null, just set it to null and get out of here
        this.action = (action == null ? action : action.intern());
    }

    protected String getAdapterName()
    {
        return adapterName;
    }

    protected void setAdapterName(String adapterName)
    {
        // If adapterName is null, just set it to null and get out of here
        this.adapterName = (adapterName == null ? adapterName : adapterName.intern());
    }

    /**
     * Returns the ID chosen in the constructor unless setAppID has replaced it; it is null only
     * after setAppID(null).
     */
    @Override
    public String getAppID()
    {
        return appID;
    }

    /**
     * Replaces the ID derived from the environment. Passing null clears it, and toJSONObject then
     * leaves appID out of its output.
     */
    protected void setAppID(String appID)
    {
        // If appID is null, just set it to null and get out of here
        this.appID = (appID == null ? appID : appID.intern());
    }

    protected String getAuthenticator()
    {
        return authenticator;
    }

    protected void setAuthenticator(String authenticator)
    {
        // If authenticator is null, just set it to null and get out of here
        this.authenticator = (authenticator == null ? authenticator : authenticator.intern());
    }

    protected Long getBytesReceived()
    {
        return bytesReceived;
    }

    /**
     * Rejects a negative count with message MSAN018E carrying the bad value; zero and null pass.
     * Example: -1 throws and the field keeps its old value, while 0 is stored.
     */
    protected void setBytesReceived(Long bytesReceived) throws AnalyticArgumentException
    {
        if (bytesReceived != null && !isNaturalNumber(bytesReceived))
        {
            throw new AnalyticArgumentException(new IllegalArgumentException(
                                                MobileAnalyticsResourceBundle.getString("MSAN018E", bytesReceived)));
        }
        
        this.bytesReceived = bytesReceived;
    }

    protected Long getBytesSent()
    {
        return bytesSent;
    }

    /**
     * Same rule as setBytesReceived: null or a value of zero or more is stored, a negative value
     * throws before the field changes.
     */
    protected void setBytesSent(Long bytesSent) throws AnalyticArgumentException
    {
        if (bytesSent != null && !isNaturalNumber(bytesSent))
        {
            throw new AnalyticArgumentException(new IllegalArgumentException(
                                                MobileAnalyticsResourceBundle.getString("MSAN018E", bytesSent)));
        }
        
        this.bytesSent = bytesSent;
    }

    protected String getClientID()
    {
        return clientID;
    }

    protected void setClientID(String clientID)
    {
        // If clientID is null, just set it to null and get out of here
        this.clientID = (clientID == null ? clientID : clientID.intern());
    }

    /**
     * Returns the wrapper, which is null when never set; unboxing that into a boolean would throw
     * NullPointerException.
     */
    protected Boolean isCompressed()
    {
        return compressed;
    }

    protected void setCompressed(Boolean compressed)
    {
        this.compressed = compressed;
    }

    protected Long getResponseCode()
    {
        return responseCode;
    }

    /**
     * Stored as given, with no sign or range check, unlike the byte counts and durations.
     */
    protected void setResponseCode(Long responseCode)
    {
        this.responseCode = responseCode;
    }

    protected String getCreatorUserID()
    {
        return creatorUserID;
    }

    protected void setCreatorUserID(String creatorUserID)
    {
        // If creatorUserID is null, just set it to null and get out of here
        this.creatorUserID = (creatorUserID == null ? creatorUserID : creatorUserID.intern());
    }
    
    protected String getCustomChartType()
    {
        return customChartType;
    }

    protected void setCustomChartType(String customChartType)
    {
        // If customChartType is null, just set it to null and get out of here
        this.customChartType = (customChartType == null ? customChartType : customChartType.intern());
    }
    
    protected String getCustomEventType()
    {
        return customEventType;
    }

    protected void setCustomEventType(String customEventType)
    {
        // If customEventType is null, just set it to null and get out of here
        this.customEventType = (customEventType == null ? customEventType : customEventType.intern());
    }
    
    protected String getTitle() {
        return title;
    }

    /**
     * Stored without interning, as are the two axis labels below.
     */
    protected void setTitle(String customTitle) {
        this.title = customTitle;
    }

    protected String getCustomXAxis()
    {
        return customXAxis;
    }

    protected void setCustomXAxis(String customXAxis)
    {
        this.customXAxis = customXAxis;
    }
    
    protected String getCustomYAxis()
    {
        return customYAxis;
    }

    protected void setCustomYAxis(String customYAxis)
    {
        this.customYAxis = customYAxis;
    }

    protected String getDatabase()
    {
        return database;
    }

    protected void setDatabase(String database)
    {
        // If database is null, just set it to null and get out of here
        this.database = (database == null ? database : database.intern());
    }

    protected String getDestNumber()
    {
        return destNumber;
    }

    protected void setDestNumber(String destNumber)
    {
        // If destNumber is null, just set it to null and get out of here
        this.destNumber = (destNumber == null ? destNumber : destNumber.intern());
    }

    protected String getMfpAppName()
    {
        return mfpAppName;
    }

    protected void setMfpAppName(String mfpAppName)
    {
        // If mfpAppName is null, just set it to null and get out of here
        this.mfpAppName = (mfpAppName == null ? mfpAppName : mfpAppName.intern());
    }

    protected String getMfpAppVersion()
    {
        return mfpAppVersion;
    }

    protected void setMfpAppVersion(String mfpAppVersion)
    {
        // If mfpAppVersion is null, just set it to null and get out of here
        this.mfpAppVersion = (mfpAppVersion == null ? mfpAppVersion : mfpAppVersion.intern());
    }

    protected String getDeviceID()
    {
        return deviceID;
    }

    protected void setDeviceID(String deviceID)
    {
        // If deviceID is null, just set it to null and get out of here
        this.deviceID = (deviceID == null ? deviceID : deviceID.intern());
    }

    protected String getDeviceIpAddress()
    {
        return deviceIpAddress;
    }

    protected void setDeviceIpAddress(String deviceIpAddress) throws AnalyticArgumentException
    {
        if (deviceIpAddress != null && !isValidIpAddress(deviceIpAddress))
        {
            throw new AnalyticArgumentException(new IllegalArgumentException(
                                                MobileAnalyticsResourceBundle.getString("MSAN018E", deviceIpAddress)));
        }
        
        this.deviceIpAddress = (deviceIpAddress == null ? deviceIpAddress : deviceIpAddress.intern());
    }

    protected String getDeviceModel()
    {
        return deviceModel;
    }

    protected void setDeviceModel(String deviceModel)
    {
    	// a model value that is a bare, recognised OS name (no spaces) sets the device OS instead
        DeviceOSNormalizationResult normalizationResult = normalizeDeviceOS(deviceModel);
         
        // The null test on the normalized string comes first, so a null deviceModel never reaches
        // deviceModel.contains. Example: "Android Nexus 5" normalizes to "android" but contains a
        // space, so it is stored as the model; a bare "iPhone" sets deviceOS to "ios" and leaves
        // deviceModel as it was.
        if ( normalizationResult.getNormalizedString() != null && normalizationResult.isNormalized() && !deviceModel.contains(" ") ) {      
        	this.deviceOS = (normalizationResult.getNormalizedString().toLowerCase().intern());    
        } else {
            // If deviceModel is null, just set it to null and get out of here
        	this.deviceModel = (deviceModel == null ? deviceModel : deviceModel.intern());
        }
    }

    protected String getDeviceOS()
    {
        return deviceOS;
    }

    /**
     * Shares normalizeDeviceOS with setDeviceModel, and each of the two setters may write the
     * other's field.
     */
    protected void setDeviceOS(String deviceOS)
    {
       // an unrecognised OS value is stored as the device model
       DeviceOSNormalizationResult normalizationResult = normalizeDeviceOS(deviceOS);
       
       // The normalized string is null only when the input was null, and in that case deviceOS is
       // cleared.
       if (normalizationResult.getNormalizedString() != null) {
       	    if (!normalizationResult.isNormalized()) { 
       		// The raw value is stored without interning and deviceOS is left as it was. So
       		// setDeviceOS("Tizen") after setDeviceOS("android") keeps "android" but overwrites any
       		// model set earlier; the order of calls between setDeviceModel and setDeviceOS
       		// therefore decides which values survive.
       		this.deviceModel = deviceOS;

       	    }
       	    else
       			this.deviceOS = (normalizationResult.getNormalizedString().toLowerCase().intern());    
    	} else {
    	    this.deviceOS = null;
    	}
    }

  	/**
  	 * Maps a raw OS or platform string onto one canonical name by testing the rules in order; the
  	 * first rule that matches wins, so "android-air" becomes "android" and never reaches the "air"
  	 * rule. The lowercase tests ignore case, but the exact equals alternatives ("web", "preview",
  	 * "windowsphone", "windows", "JavaME") compare the raw value, so "Web" matches nothing.
  	 * Unmatched input comes back unchanged with the flag false.
  	 */
  	private DeviceOSNormalizationResult normalizeDeviceOS(String deviceOS)
    {
    	boolean isNormalized = false;
    	if (deviceOS != null) {

    		// The iOS family is anything whose lowercase form starts with "ios", e.g. "iOS 10.3",
    		// plus the exact device names iphone and ipad in any case.
    		if (deviceOS.toLowerCase().startsWith("ios".intern()) || deviceOS.toLowerCase().equals("iphone".intern()) || deviceOS.toLowerCase().equals("ipad".intern())) {

    			// Canonical names keep mixed case here ("iOS", "JavaME"). Both calling setters
    			// lowercase them before storing, so the stored OS reads "ios" or "javame".
    			deviceOS = ("iOS".intern());
    			isNormalized = true;

    		} else if (deviceOS.toLowerCase().startsWith("android".intern())) {

    			deviceOS = ("android".intern());
    			isNormalized = true;

    		} else if(deviceOS.toLowerCase().contains("mobilewebapp".intern()) || deviceOS.toLowerCase().contains("desktopbrowser".intern()) || deviceOS.equals("web".intern())){

    			// Values naming a mobile web app or a desktop browser, in any case, all collapse
    			// into "web".
    			deviceOS = ("web".intern());
    			isNormalized = true;

    		} else if(deviceOS.toLowerCase().contains("common".intern()) || deviceOS.equals("preview".intern())) { 

    			// Any value whose lowercase form contains "common" is reported as "preview".
    			deviceOS = ("preview".intern());
    			isNormalized = true;

    		} else if (deviceOS.toLowerCase().contains("blackberry".intern()) || deviceOS.toLowerCase().contains("blackberry10".intern())) {

    			// The "blackberry10" alternative also contains "blackberry", so "BlackBerry10" and
    			// "blackberry" both end here.
    			deviceOS = ("blackberry".intern());
    			isNormalized = true;

    		} else if (deviceOS.toLowerCase().contains("windowsphone8".intern()) || deviceOS.equals("windowsphone".intern())) {

    			// Matches values containing "windowsphone8" in any case, or exactly
    			// "windowsphone"; this rule runs before the plain windows rule.
    			deviceOS = ("windowsphone".intern());
    			isNormalized = true;

    		} else if (deviceOS.toLowerCase().contains("windows8") || deviceOS.equals("windows")) {

    			// Matches any value whose lowercase form contains "windows8", e.g. "Windows8.1",
    			// or the exact string "windows"; "Windows 10" matches neither and stays
    			// unnormalized.
    			deviceOS = ("windows");
    			isNormalized = true;

    		} else if (deviceOS.toLowerCase().contains("air")) { 

    			// A broad substring test: any value not matched so far that contains "air" in any
    			// case, e.g. "AIR-desktop", becomes "air".
    			deviceOS = ("air");
    			isNormalized = true;

    		} else if (deviceOS.toLowerCase().contains("javamenative") || deviceOS.equals("JavaME")) { 
    			deviceOS = ("JavaME");
    			isNormalized = true;
    		} 
    	}
    	
    	// When no rule matched, deviceOS still holds the caller's original string (or null) and
    	// isNormalized is still false.
    	return new DeviceOSNormalizationResult(deviceOS, isNormalized);
    
    }

    protected String getDeviceOSversion()
    {
        return deviceOSversion;
    }

    protected void setDeviceOSversion(String deviceOSversion)
    {
        // If deviceOSversion is null, just set it to null and get out of here
        this.deviceOSversion = (deviceOSversion == null ? deviceOSversion : deviceOSversion.intern());
    }

    protected String getEventSource()
    {
        return eventSource;
    }

    protected void setEventSource(String eventSource)
    {
        // If eventSource is null, just set it to null and get out of here
        this.eventSource = (eventSource == null ? eventSource : eventSource.intern());
    }

    protected String getFile()
    {
        return file;
    }

    protected void setFile(String file)
    {
        this.file = file;
    }
    
    protected JSONArray getFilters()
    {
        return filters;
    }

    protected void setFilters(JSONArray filters)
    {
        this.filters = filters;
    }

    protected JSONArray getMetrics()
    {
        return metrics;
    }

    protected void setMetrics(JSONArray metrics)
    {
        this.metrics = metrics;
    }

    protected Date getFirstAccessTimestamp()
    {
        return firstAccessTimestamp;
    }

    /**
     * Unlike the other timestamp setters, null is rejected as well: a null or out-of-range date
     * throws MSAN018E. The accepted range is isValidTimestamp's, 10^12 to 9999999999999 ms since
     * the epoch.
     */
    protected void setFirstAccessTimestamp(Date firstAccessTimestamp) throws AnalyticArgumentException
    {
        if ((firstAccessTimestamp == null) || !isValidTimestamp(firstAccessTimestamp))
        {
            throw new AnalyticArgumentException(new IllegalArgumentException(
                                                MobileAnalyticsResourceBundle.getString("MSAN018E", firstAccessTimestamp)));
        }
        
        this.firstAccessTimestamp = firstAccessTimestamp;
    }

    protected String getHostname()
    {
        return hostname;
    }

    /**
     * Checked against isValidHostname; e.g. "api.example.com" passes, while "-bad.com" throws
     * because a label must begin with a letter or digit.
     */
    protected void setHostname(String hostname) throws AnalyticArgumentException
    {
        if (hostname != null && !isValidHostname(hostname))
        {
            throw new AnalyticArgumentException(new IllegalArgumentException(
                                                MobileAnalyticsResourceBundle.getString("MSAN018E", hostname)));
        }
        
        this.hostname = (hostname == null ? hostname : hostname.intern());
    }

    protected String getInboundRequestURL()
    {
        return inboundRequestURL;
    }

    protected void setInboundRequestURL(String inboundRequestURL)
    {
        // If inboundRequestURL is null, just set it to null and get out of here
        this.inboundRequestURL = (inboundRequestURL == null ? inboundRequestURL : inboundRequestURL.intern());
    }

    protected Date getInboundTimestamp()
    {
        return inboundTimestamp;
    }

    /**
     * Null clears the field; a non-null date outside 2001-09-09T01:46:40Z to 2286-11-20T17:46:40Z
     * throws before the field changes.
     */
    protected void setInboundTimestamp(Date inboundTimestamp) throws AnalyticArgumentException
    {
        if (inboundTimestamp != null && !isValidTimestamp(inboundTimestamp))
        {
            throw new AnalyticArgumentException(new IllegalArgumentException(
                                                MobileAnalyticsResourceBundle.getString("MSAN018E", inboundTimestamp)));
        }
        
        this.inboundTimestamp = inboundTimestamp;
    }
    
    protected Date getLastModifiedTimestamp()
    {
        return lastModifiedTimestamp;
    }
    
    /**
     * Same rule as setInboundTimestamp: null allowed, non-null dates checked against the 13-digit
     * millisecond range.
     */
    protected void setLastModifiedTimestamp(Date lastModifiedTimestamp) throws AnalyticArgumentException
    {
        if (lastModifiedTimestamp != null && !isValidTimestamp(lastModifiedTimestamp))
        {
            throw new AnalyticArgumentException(new IllegalArgumentException(
                                                MobileAnalyticsResourceBundle.getString("MSAN018E", lastModifiedTimestamp)));
        }
        
        this.lastModifiedTimestamp = lastModifiedTimestamp;
    }

    protected String getLevel()
    {
        return level;
    }

    protected void setLevel(String level)
    {
        // If level is null, just set it to null and get out of here
        this.level = (level == null ? level : level.intern());
    }

    protected Integer getLine()
    {
        return line;
    }

    /**
     * Stored as given; unlike the Long counters, a negative line number is not rejected.
     */
    protected void setLine(Integer line)
    {
        this.line = line;
    }

    protected String getLoggerName()
    {
        return loggerName;
    }

    protected void setLoggerName(String loggerName)
    {
        // If loggerName is null, just set it to null and get out of here
        this.loggerName = (loggerName == null ? loggerName : loggerName.intern());
    }

    protected String getLoginModule()
    {
        return loginModule;
    }

    protected void setLoginModule(String loginModule)
    {
        // If loginModule is null, just set it to null and get out of here
        this.loginModule = (loginModule == null ? loginModule : loginModule.intern());
    }

    protected String getLoginModuleName()
    {
        return loginModuleName;
    }

    protected void setLoginModuleName(String loginModuleName)
    {
        // If loginModuleName is null, just set it to null and get out of here
        this.loginModuleName = (loginModuleName == null ? loginModuleName : loginModuleName.intern());
    }

    protected String getMediator()
    {
        return mediator;
    }

    protected void setMediator(String mediator)
    {
        // If mediator is null, just set it to null and get out of here
        this.mediator = (mediator == null ? mediator : mediator.intern());
    }

    protected String getMessage()
    {
        return message;
    }

    protected void setMessage(String message)
    {
        this.message = message;
    }

    protected Long getMessageCount()
    {
        return messageCount;
    }

    /**
     * Zero is a valid count; only a negative value throws.
     */
    protected void setMessageCount(Long messageCount) throws AnalyticArgumentException
    {
        if (messageCount != null && !isNaturalNumber(messageCount))
        {
            throw new AnalyticArgumentException(new IllegalArgumentException(
                                                MobileAnalyticsResourceBundle.getString("MSAN018E", messageCount)));
        }
        
        this.messageCount = messageCount;
    }

    protected Date getMessagePushTimestamp()
    {
        return messagePushTimestamp;
    }

    /**
     * Null clears the push time; any other date must fall within isValidTimestamp's range.
     */
    protected void setMessagePushTimestamp(Date messagePushTimestamp) throws AnalyticArgumentException
    {
        if (messagePushTimestamp != null && !isValidTimestamp(messagePushTimestamp))
        {
            throw new AnalyticArgumentException(new IllegalArgumentException(
                                                MobileAnalyticsResourceBundle.getString("MSAN018E", messagePushTimestamp)));
        }
        
        this.messagePushTimestamp = messagePushTimestamp;
    }

    protected String getMessageText()
    {
        return messageText;
    }

    protected void setMessageText(String messageText)
    {
        this.messageText = messageText;
    }

    protected String getMethod()
    {
        return method;
    }

    protected void setMethod(String method)
    {
        // If method is null, just set it to null and get out of here
        this.method = (method == null ? method : method.intern());
    }

    protected String getNetworkType()
    {
        return networkType;
    }

    protected void setNetworkType(String networkType)
    {
        // If networkType is null, just set it to null and get out of here
        this.networkType = (networkType == null ? networkType : networkType.intern());
    }
    
    protected String getNodeID()
    {
        return nodeID;
    }

    protected void setNodeID(String nodeID)
    {
        this.nodeID = nodeID;
    }

    protected String getNotificationAction()
    {
        return notificationAction;
    }

    protected void setNotificationAction(String notificationAction)
    {
        // If notificationAction is null, just set it to null and get out of here
        this.notificationAction = (notificationAction == null ? notificationAction : notificationAction.intern());
    }

    protected Long getNotificationCountAndroid()
    {
        return notificationCountAndroid;
    }

    /**
     * The four per-platform counts are separate fields, each checked only for a negative value,
     * with the same MSAN018E message.
     */
    protected void setNotificationCountAndroid(Long notificationCountAndroid) throws AnalyticArgumentException
    {
        if (notificationCountAndroid != null && !isNaturalNumber(notificationCountAndroid))
        {
            throw new AnalyticArgumentException(new IllegalArgumentException(
                                                MobileAnalyticsResourceBundle.getString("MSAN018E", notificationCountAndroid)));
        }
        
        this.notificationCountAndroid = notificationCountAndroid;
    }

    protected Long getNotificationCountIOS()
    {
        return notificationCountIOS;
    }

    protected void setNotificationCountIOS(Long notificationCountIOS) throws AnalyticArgumentException
    {
        if (notificationCountIOS != null && !isNaturalNumber(notificationCountIOS))
        {
            throw new AnalyticArgumentException(new IllegalArgumentException(
                                                MobileAnalyticsResourceBundle.getString("MSAN018E", notificationCountIOS)));
        }
        
        this.notificationCountIOS = notificationCountIOS;
    }

    protected Long getNotificationCountWeb()
    {
        return notificationCountWeb;
    }

    protected void setNotificationCountWeb(Long notificationCountWeb) throws AnalyticArgumentException
    {
        if (notificationCountWeb != null && !isNaturalNumber(notificationCountWeb))
        {
            throw new AnalyticArgumentException(new IllegalArgumentException(
                                                MobileAnalyticsResourceBundle.getString("MSAN018E", notificationCountWeb)));
        }

        this.notificationCountWeb = notificationCountWeb;
    }

    protected Long getNotificationCountWindows()
    {
        return notificationCountWindows;
    }

    protected void setNotificationCountWindows(Long notificationCountWindows) throws AnalyticArgumentException
    {
        if (notificationCountWindows != null && !isNaturalNumber(notificationCountWindows))
        {
            throw new AnalyticArgumentException(new IllegalArgumentException(
                                                MobileAnalyticsResourceBundle.getString("MSAN018E", notificationCountWindows)));
        }

        this.notificationCountWindows = notificationCountWindows;
    }

    protected String getNotificationID()
    {
        return notificationID;
    }

    protected void setNotificationID(String notificationID)
    {
        this.notificationID = notificationID;
    }

    protected Date getOutboundTimestamp()
    {
        return outboundTimestamp;
    }

    /**
     * Same null-allowed, range-checked rule as the inbound timestamp.
     */
    protected void setOutboundTimestamp(Date outboundTimestamp) throws AnalyticArgumentException
    {
        if (outboundTimestamp != null && !isValidTimestamp(outboundTimestamp))
        {
            throw new AnalyticArgumentException(new IllegalArgumentException(
                                                MobileAnalyticsResourceBundle.getString("MSAN018E", outboundTimestamp)));
        }
        
        this.outboundTimestamp = outboundTimestamp;
    }

    protected String getPkg()
    {
        return pkg;
    }

    /**
     * Interns like most string setters, here without the explanatory null comment.
     */
    protected void setPkg(String pkg)
    {
        this.pkg = (pkg == null ? pkg : pkg.intern());
    }

    protected String getProcedureName()
    {
        return procedureName;
    }

    protected void setProcedureName(String procedureName)
    {
        // If procedureName is null, just set it to null and get out of here
        this.procedureName = (procedureName == null ? procedureName : procedureName.intern());
    }

    /**
     * Null when never set, so callers that unbox the result need a null check first.
     */
    protected Boolean isProduction()
    {
        return production;
    }

    protected void setProduction(Boolean production)
    {
        this.production = production;
    }

    protected String getRealmName()
    {
        return realmName;
    }

    protected void setRealmName(String realmName)
    {
        // Null-or-intern pattern, written without parentheses.
        this.realmName = realmName == null ? realmName : realmName.intern();
    }

    protected Long getServerProcessingTime()
    {
        return serverProcessingTime;
    }

    /**
     * A processing time must be zero or more; a negative duration throws and the previous value
     * stays.
     */
    protected void setServerProcessingTime(Long serverProcessingTime) throws AnalyticArgumentException
    {
        if (serverProcessingTime != null && !isNaturalNumber(serverProcessingTime))
        {
            throw new AnalyticArgumentException(new IllegalArgumentException(
                                                MobileAnalyticsResourceBundle.getString("MSAN018E", serverProcessingTime)));
        }
        
        this.serverProcessingTime = serverProcessingTime;
    }

    protected String getResourceURL()
    {
        return resourceURL;
    }

    protected void setResourceURL(String resourceURL)
    {
        this.resourceURL = resourceURL == null ? resourceURL : resourceURL.intern();
    }

    protected Long getRoundTripTime()
    {
        return roundTripTime;
    }

    /**
     * Same non-negative rule as setServerProcessingTime.
     */
    protected void setRoundTripTime(Long roundTripTime) throws AnalyticArgumentException
    {
        if (roundTripTime != null && !isNaturalNumber(roundTripTime))
        {
            throw new AnalyticArgumentException(new IllegalArgumentException(
                                                MobileAnalyticsResourceBundle.getString("MSAN018E", roundTripTime)));
        }
        
        this.roundTripTime = roundTripTime;
    }

    protected String getSenderID()
    {
        return senderID;
    }

    protected void setSenderID(String senderID)
    {
        // If senderID is null, just set it to null and get out of here
        this.senderID = (senderID == null ? senderID : senderID.intern());
    }

    protected String getServerIpAddress()
    {
        return serverIpAddress;
    }

    protected void setServerIpAddress(String serverIpAddress) throws AnalyticArgumentException
    {
        if (serverIpAddress != null)
        {
            int i = serverIpAddress.indexOf('/');

            if (i != -1)
            {
                serverIpAddress = serverIpAddress.substring(i + 1);
            }
        }

        // The error message reports the stripped address, not the caller's original string.
        if (serverIpAddress != null && !isValidIpAddress(serverIpAddress))
        {
            throw new AnalyticArgumentException(new IllegalArgumentException(
                                                MobileAnalyticsResourceBundle.getString("MSAN018E", serverIpAddress)));
        }
        
        // If serverIpAddress is null, just set it to null and get out of here
        this.serverIpAddress = (serverIpAddress == null ? serverIpAddress : serverIpAddress.intern());
    }

    protected String getSessionID()
    {
        return sessionID;
    }

    protected void setSessionID(String sessionID)
    {
        this.sessionID = sessionID;
    }

    protected Long getSizeInBytes()
    {
        return sizeInBytes;
    }

    /**
     * Sizes follow the same non-negative rule; 0 bytes is accepted.
     */
    protected void setSizeInBytes(Long sizeInBytes) throws AnalyticArgumentException
    {
        if (sizeInBytes != null && !isNaturalNumber(sizeInBytes))
        {
            throw new AnalyticArgumentException(new IllegalArgumentException(
                                                MobileAnalyticsResourceBundle.getString("MSAN018E", sizeInBytes)));
        }
        
        this.sizeInBytes = sizeInBytes;
    }

    protected String getSourceClass()
    {
        return sourceClass;
    }

    protected void setSourceClass(String sourceClass)
    {
        // If sourceClass is null, just set it to null and get out of here
        this.sourceClass = (sourceClass == null ? sourceClass : sourceClass.intern());
    }

    protected String getSourceMethodName()
    {
        return sourceMethodName;
    }

    protected void setSourceMethodName(String sourceMethodName)
    {
        // If sourceMethodName is null, just set it to null and get out of here
        this.sourceMethodName = (sourceMethodName == null ? sourceMethodName : sourceMethodName.intern());
    }

    protected String[] getStacktrace()
    {
        return stacktrace;
    }

    /**
     * Varargs, so setStacktrace("a", "b") and setStacktrace(array) both work, and a call with no
     * arguments stores an empty array. The array reference itself is kept in the field.
     */
    protected void setStacktrace(String... stacktrace)
    {
        this.stacktrace = stacktrace;
    }

    protected String getStacktraceMessage()
    {
        return stacktraceMessage;
    }

    protected void setStacktraceMessage(String stacktraceMessage)
    {
        this.stacktraceMessage = stacktraceMessage;
    }

    protected String getSubscriptionProperties()
    {
        return subscriptionProperties;
    }

    protected void setSubscriptionProperties(String subscriptionProperties)
    {
        this.subscriptionProperties = subscriptionProperties;
    }

    /**
     * Null when the outcome was never set, which is distinct from an explicit false.
     */
    protected Boolean isAuthSuccess()
    {
        return authSuccess;
    }

    protected void setAuthSuccess(Boolean authSuccess)
    {
        this.authSuccess = authSuccess;
    }

    protected JSONArray getTableColumns()
    {
        return tableColumns;
    }
    
    protected void setTableColumns(JSONArray tableColumns)
    {
        this.tableColumns = tableColumns;
    }

    protected String getTag()
    {
        return tag;
    }

    protected void setTag(String tag)
    {
        // If tag is null, just set it to null and get out of here
        this.tag = (tag == null ? tag : tag.intern());
    }

    protected String getTerm()
    {
        return term;
    }

    protected void setTerm(String term)
    {
        // If term is null, just set it to null and get out of here
        this.term = (term == null ? term : term.intern());
    }

    protected Long getThreadID()
    {
        return threadID;
    }

    /**
     * Thread IDs must be zero or more; a negative ID throws.
     */
    protected void setThreadID(Long threadID) throws AnalyticArgumentException
    {
        if (threadID != null && !isNaturalNumber(threadID))
        {
            throw new AnalyticArgumentException(new IllegalArgumentException(
                                                MobileAnalyticsResourceBundle.getString("MSAN018E", threadID)));
        }
        
        this.threadID = threadID;
    }

    /**
     * Null until setTimestamp stores a value; toJSONObject then omits the timestamp.
     */
    @Override
    public Date getTimestamp()
    {
        return timestamp;
    }

    protected void setTimestamp(Date timestamp) throws AnalyticArgumentException
    {
        /* 
         * Timestamps of 10^13 ms or more are read as Thai Buddhist calendar dates.
         * Timestamps before 1970 are moved forward by 88 years (1988 years when the year is below 100).
         */ 
        try{
            // Null clears the timestamp without any range check.
            if(timestamp == null)
                this.timestamp = timestamp;
            else if( timestamp.getTime() >= 10000000000000L ){ // this check is for Thai Year
                // The date is printed with the default calendar and time zone, then parsed back
                // with the Thai locale, whose calendar counts Buddhist-era years, so the year
                // drops by 543. Example: a date in Gregorian year 2560 prints as year 2560, is
                // read as Buddhist 2560, and becomes Gregorian 2017.
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss:SSS");
                String stringDate = sdf.format(timestamp);
                SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss:SSS", new Locale("th", "TH", "TH"));
                // A ParseException here is caught at the end of the method, leaving this.timestamp
                // as it was, and no exception reaches the caller.
                Date thDate = df.parse(stringDate);
                
                // setTime followed by getTime yields the parsed instant; it is stored without the
                // isValidTimestamp range check.
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                c.setTime(thDate);
                this.timestamp = c.getTime();
            }
            else if(timestamp.getTime()<0){
              
                // A negative epoch value is a date before 1970; its year is read in UTC.
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                c.setTime(timestamp);
                int year = c.get(Calendar.YEAR);
                // Years below 100 get 1988 added, e.g. year 29 becomes 2017; other years get 88,
                // e.g. 1929 becomes 2017. The shifted date is stored without a range check.
                if (year < 100){
                    c.add(Calendar.YEAR, 1988);
                }
                else c.add(Calendar.YEAR, 88);
                this.timestamp = c.getTime();
            }
          
            else if (timestamp == null || !isValidTimestamp (timestamp)) {
                // Reached only for values from 0 up to just under 10^12 ms, before 2001-09-09 UTC,
                // because null, negative and 10^13-and-above values were handled above and
                // everything else passes isValidTimestamp.
                throw new AnalyticArgumentException (new IllegalArgumentException (MobileAnalyticsResourceBundle.getString ("MSAN018E", timestamp)));
            }
            else 
                this.timestamp = timestamp;
        }
        catch (ParseException e){
            
        }
    }

    protected Integer getTimezone()
    {
        return timezone;
    }

    /**
     * Bounds are inclusive: 330 and -720 pass, 780 throws, and null clears the field.
     */
    protected void setTimezone(Integer timezone) throws AnalyticArgumentException
    {
        //Timezone valid range is -720 minutes to 720 minutes = -12 hours to 12 hours
        if (timezone != null && (timezone < -12*60 || timezone > 12*60))
        {
            throw new AnalyticArgumentException(new IllegalArgumentException(
                                                MobileAnalyticsResourceBundle.getString("MSAN018E", timezone)));
        }
        
        this.timezone = timezone;
    }

    protected String getTrackingID()
    {
        return trackingID;
    }

    protected void setTrackingID(String trackingID) throws AnalyticArgumentException
    {
        // Null returns early, leaving any earlier tracking ID in place rather than clearing it.
        if(trackingID == null)
        {
            return;
        }
        // Must have the UUID shape, e.g. "123e4567-e89b-12d3-a456-426614174000", with hex digits
        // in either case; the accepted value is stored without interning.
        if (!isValidTrackingID(trackingID))
        {
            throw new AnalyticArgumentException(new IllegalArgumentException(
                                                MobileAnalyticsResourceBundle.getString("MSAN018E", trackingID)));
        }
        
        this.trackingID = trackingID;
    }

    protected String getType()
    {
        return type;
    }

    protected void setType(String type)
    {
        // If type is null, just set it to null and get out of here
        this.type = (type == null ? type : type.intern());
    }

    protected String getUserAgent()
    {
        return userAgent;
    }

    protected void setUserAgent(String userAgent)
    {
        // If userAgent is null, just set it to null and get out of here
        this.userAgent = (userAgent == null ? userAgent : userAgent.intern());
    }

    protected String getUserAuthBy()
    {
        return userAuthBy;
    }

    protected void setUserAuthBy(String userAuthBy)
    {
        // If userAuthBy is null, just set it to null and get out of here
        this.userAuthBy = (userAuthBy == null ? userAuthBy : userAuthBy.intern());
    }

    protected String getUserDisplayName()
    {
        return userDisplayName;
    }

    protected void setUserDisplayName(String userDisplayName)
    {
        // If userDisplayName is null, just set it to null and get out of here
        this.userDisplayName = (userDisplayName == null ? userDisplayName : userDisplayName.intern());
    }

    protected String getUserID()
    {
        return userID;
    }

    protected void setUserID(String userID)
    {
        // If userID is null, just set it to null and get out of here
        this.userID = (userID == null ? userID : userID.intern());
    }

    protected String getValidationCode()
    {
        return validationCode;
    }

    protected void setValidationCode(String validationCode)
    {
        // If validationCode is null, just set it to null and get out of here
        this.validationCode = (validationCode == null ? validationCode : validationCode.intern());
    }

    protected JSONObject getChartProperties()
    {
        return chartProperties;
    }

    /**
     * Stored by reference; addFieldToJSONObject passes a JSONObject into the output unchanged.
     */
    protected void setChartProperties(JSONObject chartProperties)
    {
        this.chartProperties = chartProperties;
    }

    protected String getFlowDestination()
    {
        return flowDestination;
    }

    protected void setFlowDestination(String flowDestination)
    {
        // If flowDestination is null, just set it to null and get out of here
        this.flowDestination = (flowDestination == null ? flowDestination : flowDestination.intern());
    }

    protected String getFlowSource()
    {
        return flowSource;
    }

    protected void setFlowSource(String flowSource)
    {
        this.flowSource = (flowSource == null ? flowSource : flowSource.intern());
    }

    protected String getWifiAPS()
    {
        return wifiAPS;
    }

    protected void setWifiAPS(String wifiAPS)
    {
        this.wifiAPS = wifiAPS;
    }

    protected String getWifiConnectedMAC()
    {
        return wifiConnectedMAC;
    }

    /**
     * Accepts six two-digit hex pairs split by ':' or '-', e.g. "00:1A:2B:3C:4D:5E", or three
     * dot-separated four-digit groups, e.g. "001a.2b3c.4d5e"; null clears the field.
     */
    protected void setWifiConnectedMAC(String wifiConnectedMAC) throws AnalyticArgumentException
    {
        if (wifiConnectedMAC != null && !isValidMACAddress(wifiConnectedMAC))
        {
            throw new AnalyticArgumentException(new IllegalArgumentException(
                                                MobileAnalyticsResourceBundle.getString("MSAN018E", wifiConnectedMAC)));
        }
        
        this.wifiConnectedMAC = wifiConnectedMAC;
    }

    protected String getWifiConnectedSSID()
    {
        return wifiConnectedSSID;
    }

    protected void setWifiConnectedSSID(String wifiConnectedSSID)
    {
        this.wifiConnectedSSID = wifiConnectedSSID;
    }

    protected Date getWifiTimestamp()
    {
        return wifiTimestamp;
    }

    /**
     * Null allowed; a non-null date must fall within isValidTimestamp's range.
     */
    protected void setWifiTimestamp(Date wifiTimestamp) throws AnalyticArgumentException
    {
        if (wifiTimestamp != null && !isValidTimestamp(wifiTimestamp))
        {
            throw new AnalyticArgumentException(new IllegalArgumentException(
                                                MobileAnalyticsResourceBundle.getString("MSAN018E", wifiTimestamp)));
        }
        
        this.wifiTimestamp = wifiTimestamp;
    }

    protected String getDescription()
    {
        return description;
    }

    protected void setDescription(String description)
    {
        this.description = description;
    }

    protected Boolean isRead()
    {
        return this.read;
    }

    protected void setRead(Boolean read)
    {
        this.read = read;
    }

    /**
     * Returns the stored map reference, so changes made through it show up in this report.
     */
    protected Map<String, Double> getOffenders()
    {
        return this.offenders;
    }

    /**
     * Null is accepted, and getOffendersCount then reports 0.
     */
    protected void setOffenders(Map<String, Double> offenders)
    {
        this.offenders = offenders;
    }


    /**
     * Treats an unset map as empty, so callers get 0 instead of a NullPointerException.
     */
    protected int getOffendersCount()
    {
        return offenders == null ? 0 : offenders.size();
    }

    /**
     * Strings are stored unchanged under the interned key. Numbers are stored twice, as text under
     * the key and as the original object under key + "_number": ("score", 42) gives "score" to
     * "42" and "score_number" to 42. A repeated key overwrites, and a String written to a key that
     * earlier held a Number leaves the old _number entry. Null and other types throw MSAN019E
     * naming the key.
     */
    protected void addCustomData(String key, Object value) throws AnalyticArgumentException
    {
        if (value instanceof String)
        {
            customDataMap.put(key.intern(), (String)value);
        }
        else if (value instanceof Number) 
        {
            customDataMap.put(key.intern(), ((Number)value).toString());
            customDataMap.put(key.intern()+"_number", value);
        }
        else
        {
            throw new AnalyticArgumentException(new IllegalArgumentException(
                                                MobileAnalyticsResourceBundle.getString("MSAN019E", key)));
        }
    }
    
    /**
     * Returns the live map itself, not a copy, so changes by the caller show up in this report.
     */
    protected HashMap<String, Object> getCustomDataMap() 
    {
        return customDataMap;
    }

    private boolean isValidIpAddress(String serverIpAddress)
    {
        // Regex to validate IPv4 address
        final Pattern IPV4 = Pattern.compile("^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$".intern());
        // Regex to validate IPv6 address
        //Standard
        final Pattern IPV6_STD = Pattern.compile("^(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}((%[0-9]?)?)$".intern());

        //Compressed
        final Pattern IPV6_COMPRESSED = Pattern.compile("^((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)::((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)$".intern());
        
        // Returns false for null as well, although both callers test for null before calling.
        return serverIpAddress != null && (IPV4.matcher(serverIpAddress).matches() || IPV6_STD.matcher(serverIpAddress).matches() || IPV6_COMPRESSED.matcher(serverIpAddress).matches());
    }

    /**
     * Labels of 1 to 63 letters, digits and inner hyphens, each optionally followed by a dot, then
     * an optional 2 to 6 letter suffix; "localhost" and "a.b.example.org" pass, and an empty
     * string fails because at least one label is needed.
     */
    private boolean isValidHostname(String hostname)
    {
        final Pattern pattern = Pattern.compile("^([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?(\\.)?)+([a-zA-Z]{2,6})?$".intern());
        return pattern.matcher(hostname).matches();
    }

    /**
     * Five hex groups of 8, 4, 4, 4 and 12 digits joined by hyphens, with nothing before or after.
     */
    private boolean isValidTrackingID(String trackingID)
    {
        final Pattern pattern = Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$".intern());
        return pattern.matcher(trackingID).matches();
    }

    /**
     * Accepts exactly the 13-digit epoch-millisecond values, from 10^12 (2001-09-09T01:46:40Z) to
     * just before 2286-11-20T17:46:40Z. A time given in seconds, such as 1500000000, falls below
     * the range.
     */
    private boolean isValidTimestamp(Date timestamp)
    {
        return timestamp.getTime() >= 1000000000000L && timestamp.getTime() <= 9999999999999L;
    }

    /**
     * Zero counts as natural. Auto-unboxing means a null argument would throw
     * NullPointerException, and every caller here tests for null first.
     */
    private boolean isNaturalNumber(Long value)
    {
        return value >= 0;
    }
    
    /**
     * Returns false for null; otherwise the whole string must match one of the two MAC layouts.
     */
    private boolean isValidMACAddress(String MAC)
    {
        final Pattern MAC_PATTERN = Pattern.compile("(^([0-9(A-F|a-f)]{2}[:-]){5}([0-9(A-F|a-f)]{2})$)|".intern() +
                                                    "(^([0-9(A-F|a-f)]{4}[\\.]){2}([0-9(A-F|a-f)]{4})$)".intern());
        return MAC != null && MAC_PATTERN.matcher(MAC).matches();
    } 

    /**
     * Converts a value to its JSON form and stores it under the interned field name; nothing is
     * added when the name is null or empty or the value is null, so an unset field is omitted
     * rather than written as JSON null. Dates become epoch-millisecond strings, String arrays
     * become JSON arrays, JSON values and Booleans pass through, and everything else becomes its
     * toString text.
     */
    protected static void addFieldToJSONObject(JSONObject targetJSONObject, String fieldName, Object value)
    {
        if (validateAddParameters(fieldName, value))
        {
            Object valueToAdd = null;

            if (value instanceof Date)
            {
                // Boxing getTime() into a Long lets toString give the plain decimal form, e.g.
                // "1500000000000".
                valueToAdd = ((Long)((Date)value).getTime()).toString();
            }
            else if (value instanceof String[])
            {
                JSONArray array = new JSONArray();
                for (String s : (String[])value)
                {
                    array.add(s);
                }
                valueToAdd = array;
            }
            else if (value instanceof JSONArray || value instanceof JSONObject || value instanceof Boolean)
            {
                valueToAdd = value;
            }
            else
            {
                // Longs, Integers and any other object land here, so 42L is written as the string
                // "42" rather than a JSON number.
                valueToAdd = value.toString();
            }

            targetJSONObject.put(fieldName.intern(), valueToAdd);
        }
    }
    
    /**
     * A null or empty name fails before the value is looked at. The empty test uses equals, so any
     * empty string is caught, interned or not.
     */
    private static boolean validateAddParameters(String fieldName, Object value)
    {
        boolean parametersAreValid = true;
        if ((null == fieldName) || ("".equals(fieldName)))
        {
            parametersAreValid = false;
        }
        else
        {
            if (value == null)
            {
                parametersAreValid = false;
            }
        }
        return parametersAreValid;
    }
    
    /**
     * The base form carries only appID and timestamp, each omitted when null. A new JSONObject is
     * built on each call.
     */
    @Override
    public JSONObject toJSONObject()
    {
        JSONObject jsonObject = new JSONObject();

        addFieldToJSONObject(jsonObject, FIELD_appID, getAppID());
        addFieldToJSONObject(jsonObject, FIELD_timestamp, getTimestamp());

        return jsonObject;
    }
}
