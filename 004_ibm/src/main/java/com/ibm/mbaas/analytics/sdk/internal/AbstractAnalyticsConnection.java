package com.ibm.mbaas.analytics.sdk.internal;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

/**
 * AbstractAnalyticsConnection
 * <p>
 * AbstractAnalyticsConnection is an abstract class that holds common code for
 * all analytics connection implementations.
 * 
 */
public abstract class AbstractAnalyticsConnection implements AnalyticsRepo {

	protected static final String RALSALOR_DATA = "ralsalor_data";
	protected static final String TEALEAF_DATA = "tealeaf_data";
	static final String EVENT_KEY_SEVER_LOGS  ="log";
	static final String EVENT_KEY_NOTIFICATION = "subscriptionProperties";
	static final String EVENT_KEY_CLIENT_LOGS = "deviceId";
	
    static final String APP_ACTIVITIES = "app_activities";
    static final String NOTIFICATION_ACTIVITIES = "notification_activities";
    static final String SERVER_LOGS = "server_logs";
    static final String CLIENT_SESSIONS = "client_sessions";
    static final String CLIENT_LOGS = "client_logs";
	
    private static final Logger logger = Logger.getLogger(AbstractAnalyticsConnection.class.getName());
    
	/** The URL used to forward analytics data */
	protected String analyticsForwardUrl = null;
	/** The username used in the basic authentication header when forwarding data */
	protected String analyticsUsername = null;
	/** The password used in the basic authentication header when forwarding data */
	protected String analyticsPassword = null;
	/** The username and password pair after Base64 encoding used in the
	 * basic authentication header when forwarding data */
	protected String encodedCredentials = null;
    
	/**
	 * A map containing bulk api metadata used to create new documents.  The 
	 * map is keyed by event type.
	 */
	private HashMap<String, String> bulkMetaData = null; 
    
	/**
	 * Creates an AbstractAnalyticsConnection object.
	 */
	public AbstractAnalyticsConnection(){
        createBulkMetaData();
	}
	
    @Override
    public void sendEvent(AnalyticEvent event) throws Exception {
        if(event== null)
            throw new IllegalArgumentException("Attempt to send a null event");
        
        String bodyString = getBodyStringFromEvent(event);
        send(bodyString);
    }
    
    @Override
    public void sendBatchEvent(List<AnalyticEvent> eventList)
        throws Exception {
        if(eventList==null || eventList.size()==0)
            throw new IllegalArgumentException("Attempt to send a null event");
        
        // generate the string for all events and send as a bulk post
        StringBuilder batchEventString = new StringBuilder();
        for(AnalyticEvent event:eventList){
            batchEventString.append(getBodyStringFromEvent(event));
        }
        send(batchEventString.toString());
    }
    
	
	/**
	 * Sends data to the analytics repository
	 * 
	 * @param body The data to send.
	 * @throws Exception if the data could not be sent.
	 */
	protected abstract void send(String body) throws Exception;
	
	/**
	 * Gets the string representation of an analytic event.
	 * 
	 * @param event The AnalyticEvent object containing the object to parse
	 * @return The String representation of the event.
	 */
	protected String getBodyStringFromEvent(AnalyticEvent event) {
        String bodyString = null;
        
        if(event.isLegacyEvent()){
            String dataString = getLegacyEventAsString(event);
            String metadataString = getLegacyEventMetadataAsString(event);
            
            bodyString = metadataString + "\n" + dataString + "\n";
        } else {
            // new events
            
            String dataString = event.getEventForValidation().toString();
            String metadataString = event.getTypeSpecifier();
            bodyString = metadataString + "\n" +  dataString + "\n";
        }
        return bodyString;
	}
	
	/**
	 * Builds the bulk "create" metadata for each legacy event type; only
	 * the _type is included.
	 */
	private void createBulkMetaData(){
	    bulkMetaData = new HashMap<String, String>();
	    String[] eventTypes = new String[]{APP_ACTIVITIES, NOTIFICATION_ACTIVITIES,
	            CLIENT_SESSIONS, SERVER_LOGS, CLIENT_LOGS};
	    
	    for(int i=0; i<eventTypes.length; i++){
    	    JSONObject bulkMetaDataObj = new JSONObject();
    	    JSONObject bulkCreateObject = new JSONObject();

    	    bulkCreateObject.put("_type", eventTypes[i]);
    	    bulkMetaDataObj.put("create", bulkCreateObject);
    	    
    	    bulkMetaData.put(eventTypes[i], bulkMetaDataObj.toString());
	    }
	}
	
    /**
     * Gets the string representation of a legacy event.
     * 
     * @param event The AnalyticEvent object containing the event
     * @return The String representation of the event.
     */
    protected String getLegacyEventAsString(AnalyticEvent event) {
        String elementAsString = null;
        
        JSONObject legacyEvent = event.getLegacyEvent();
        byte[] byteArray = event.getLegacyByteArray();
        
        elementAsString = formatLegacyEventForAnalyticsREST(legacyEvent, byteArray);
            
        return elementAsString;
    }
    
    /**
     * Gets the string representation of a legacy event's metadata.
     * 
     * @param event The AnalyticEvent object containing the event
     * @return The String representation of the event's metadata.
     */
    protected String getLegacyEventMetadataAsString(AnalyticEvent event) {
        String metadataAsString = null;
        JSONObject legacyEvent = event.getLegacyEvent();
        byte[] byteArray = event.getLegacyByteArray();
        
        metadataAsString = getLegacyEventMetadata(legacyEvent, byteArray);
        
        return metadataAsString;
    }   
    
    
    
    /**
     * Formats the event data in the Analytics REST API format
     * 
     * @param jsonObject The legacy event, may be null
     * @param byteArray The legacy byte array, may be null
     * @return a string containing the Analytics REST API format for the event.
     */
    private String formatLegacyEventForAnalyticsREST(JSONObject jsonObject, byte[] byteArray){

        JSONObject allData = new JSONObject();
        
        String timeStamp = new SimpleDateFormat("MM/dd/yy HH:mm:ss:SSS").format(Calendar.getInstance().getTime());
        
        if (byteArray != null){
            String byteArrayString = new String(byteArray);
            try {
                if (byteArrayString.startsWith("[")) { // if JSONArray
                    JSONArray jsonArrayFromBytes = JSONArray.parse(byteArrayString);
                    allData.put(CLIENT_LOGS, jsonArrayFromBytes);
                } else {
                    JSONObject jsonObjectFromBytes = JSONObject.parse(byteArrayString);
                    allData.put(TEALEAF_DATA, jsonObjectFromBytes);              
                }
            } catch (IOException e) {
                logger.warning("Could not convert byte array to JSON.  That portion of the analytic event will not be sent");
            }
        }
        
        if(jsonObject == null){
            jsonObject = new JSONObject();
        }
        
        if(!jsonObject.containsKey("timestamp")){
	        jsonObject.put("timestamp", System.currentTimeMillis());
        }

        if(jsonObject.containsKey(EVENT_KEY_NOTIFICATION) && jsonObject.containsKey("applicationName")){
            
            // Pull out specific metadata in the applicationName string from the legacy notification event.
            try{
                String appName = (String)jsonObject.get("applicationName");
                
                // example: SmartStore-v.0-webapp-wlservlet
                
                String[] appDetails = appName.split("-");
                jsonObject.put("gadgetName", appDetails[0]);
                if(appDetails.length>2)
                    jsonObject.put("gadgetVersion", appDetails[2]);
                
            }  catch (Exception e){
                logger.warning("Could not get applicationName value for Notification event.  That portion of the analytics event will not be sent.  Caused by  " + e.toString() );
            }
        }
        
        allData.put(RALSALOR_DATA, jsonObject);        	            

        allData.put("datetime",timeStamp);
        
        
        return allData.toString();
    }
    
    private String getLegacyEventMetadata(JSONObject legacyEvent, byte[] byteArray){
        
        String eventMetadata = null;

        if(legacyEvent == null){
            eventMetadata = bulkMetaData.get(AbstractAnalyticsConnection.CLIENT_SESSIONS);
        } else if(legacyEvent.containsKey(EVENT_KEY_SEVER_LOGS)){
            eventMetadata = bulkMetaData.get(AbstractAnalyticsConnection.SERVER_LOGS);
        } else if (legacyEvent.containsKey(EVENT_KEY_NOTIFICATION)){
            // A Notification analytics event (generated by the server)
            // is a JSONObject.         
            eventMetadata = bulkMetaData.get(AbstractAnalyticsConnection.NOTIFICATION_ACTIVITIES);       
        } else if (byteArray != null && legacyEvent.containsKey(EVENT_KEY_CLIENT_LOGS)){
            eventMetadata = bulkMetaData.get(AbstractAnalyticsConnection.CLIENT_LOGS);
        } else {
           eventMetadata = bulkMetaData.get(AbstractAnalyticsConnection.APP_ACTIVITIES);
        }
        
        return eventMetadata;
    }
    
}
