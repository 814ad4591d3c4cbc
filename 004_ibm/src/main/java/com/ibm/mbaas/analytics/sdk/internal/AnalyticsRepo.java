package com.ibm.mbaas.analytics.sdk.internal;

import com.ibm.json.java.JSONObject;

import java.util.HashMap;
import java.util.List;

public interface AnalyticsRepo {
    
    /**
     * Gets a list of all event types used for client-side and
     * server-side logging.
     * 
     * @return A JSONObject holding a list of all event types and corresponding
     *         schemas used for logging communication between client and 
     *         server.
     */
    public JSONObject getAllEventTypes() throws Exception;
	
	/**
	 *  Checks to see if the default configured index exists
	 * 
	 * @return True if the index exists, else returns false.
	 * @throws Exception if the index could not be checked.
	 */
	public boolean checkIndexExists() throws Exception;
	
	/**
	 *  Checks to see if the given index exists
	 * 
	 * @return True if the index exists, else returns false.
	 * @throws Exception if the index could not be checked.
	 */
	public boolean checkIndexExists(String tenant) throws Exception;
	
	/**
	 * Checks to see if the given event type exists in a particular index.
	 * 
	 * @param eventTypeName The name of the event type to check for. 
	 * @return True if the event exists, else returns false.
	 * @throws Exception if the event type could not be checked.
	 */
	public boolean checkEventTypeExists(String eventTypeName) throws Exception;
	
	/**
	 * Creates the given event types in a particular index. 
	 * @param eventTypes A map of event types and schemas to use when creating an event type.
	 * @throws Exception if the event types could not be created.
	 */
	public void createEventTypes(HashMap<String, JSONObject> eventTypes) throws Exception;
	
	/**
	 * Creates the given event type in a particular index using the schema passed as a string. 
	 * @param eventTypeName The event type to create.
	 * @param eventTypeSchema The schema to use when creating an event type.
	 * 
	 * @throws Exception if the event type could not be created.
	 */
	public void createEventType(String eventTypeName, String eventTypeSchema) throws Exception;
	
	/**
	 * Deletes the given event types in a particular index.
	 * 
	 * @param eventType The event type to delete.
	 * @throws Exception if the event type could not be deleted.
	 */
	public void deleteEventType(String eventType) throws Exception;
	
	public void sendEvent(AnalyticEvent event) throws Exception;
    
	public void sendBatchEvent(List<AnalyticEvent> event) throws Exception;
	
	/**
     * Creates the index in Elastic Search.
     *
	 * @param index The index to create.
	 * @throws Exception if the index could not be created.
	 */
	public void createIndex(String index) throws Exception;

}
