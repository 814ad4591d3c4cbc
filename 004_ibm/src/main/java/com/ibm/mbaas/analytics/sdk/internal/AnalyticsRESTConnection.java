package com.ibm.mbaas.analytics.sdk.internal;

import com.ibm.json.java.JSONObject;
import com.ibm.mbaas.analytics.sdk.Utilities;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

/**
 * AnalyticsRESTConnection
 * <p>
 * AnalyticsRESTConnection is used to send analytics data to an analytics repository.
 * The data connection is established using the REST API for the analytics repository and
 * the Apache HttpComponents.
 * 
 */
public class AnalyticsRESTConnection extends AbstractAnalyticsConnection {

	/** Whether the connection should allow circular redirects */
	public static final boolean DEFAULT_ALLOW_CIRCULAR_REDIRECTS = true;
	/** The default method used to parse cookies */
	public static final String DEFAULT_COOKIE_POLICY = CookiePolicy.RFC_2109;
	
	private static final int MAX_THREADS = 30;
	
    private static final Logger logger = Logger.getLogger(AnalyticsRESTConnection.class.getName());

    protected static AnalyticsRESTConnection singleton = null;
    
	/**
	 * Gets an instance of the AnalyticsRESTConnection using a default analytics forward URL, username, and password.
	 * 
	 * @return The instance of the connection.
	 */
	public synchronized static AnalyticsRESTConnection getInstance() {
		if(singleton == null) {
			singleton = new AnalyticsRESTConnection();
			// Set a default URL, username, and password
			singleton.analyticsForwardUrl = "http://localhost:10080/ralsalor-analytics-service/data";
			singleton.analyticsUsername = "admin";
			singleton.analyticsPassword = "admin";
			String defaultCredentials = singleton.analyticsUsername + ":" + singleton.analyticsPassword;
			singleton.encodedCredentials = Base64.encodeBase64String(defaultCredentials.getBytes());
			logger.info("Using default username, password, URL for analytics server "+singleton.analyticsForwardUrl);
		}
		return (singleton);
	}
	
	/**
	 * Gets an instance of the AnalyticsRESTConnection using the given information as the URL,
	 * username, and password.
	 * 
	 * @param url The URL to use to forward the analytics information to.
	 * @param username The username to use to forward the analytics information with.
	 * @param password The password to use to forward the analytics information with.
	 * @return The instance of the connection.
	 */
	public synchronized static AnalyticsRESTConnection getInstance(String url, String username, String password) {
		if(singleton != null) {
			logger.warning("AnalyticsRESTConnection already initialized so the following configuration has not been set: URL = "+url+", username = "+username+", password <not logged>");
			// Do nothing if we've already been initialized, it's a singleton.
		}
		else {
			if(url == null) {
				throw new IllegalArgumentException("URL can not be null");
			}
			singleton = new AnalyticsRESTConnection();
			singleton.analyticsForwardUrl = url;
			singleton.analyticsUsername = username;
			singleton.analyticsPassword = password;
	        
	        // Encode the user name and password into the credentials String for the HTTP header
	        if(singleton.analyticsUsername != null && singleton.analyticsPassword != null) {
	        	String credentials = singleton.analyticsUsername + ":" + singleton.analyticsPassword;
		        singleton.encodedCredentials = Base64.encodeBase64String(credentials.getBytes());
	        }
	        else {
	        	logger.warning("Username and/or password for analytics has not been set. Analytics will not be forwarded unless security has been manually disabled in the Analytics console.");
	        }
		}
		return (singleton);
	}
	
	private HttpClient httpClient = null;

	/**
	 * Creates an AnalyticsRESTConnection object.
	 */
	protected AnalyticsRESTConnection() {
		super();
		this.httpClient = createHttpClient();
	}
    
    @Override
    public JSONObject getAllEventTypes() throws Exception{
        JSONObject eventTypes = new JSONObject();
        
        try {
			HashMap<String, JSONObject> mappings = Utilities.loadEventTypesMappingFiles();
			Iterator<String> typeSet = mappings.keySet().iterator();
			while(typeSet.hasNext()) {
				String typeName = typeSet.next();
				JSONObject jsonType = mappings.get(typeName);
				eventTypes.put(typeName, jsonType);
			}
			return eventTypes;
		} catch (Exception e) {
			logger.severe("Could not load even types for analytics logging due to exception: "+e.toString());
			throw new RuntimeException(e);
		}
    }
    
    @Override
    public boolean checkIndexExists() throws Exception {
        logger.warning("AnalyticsRESTConnection method checkIndexExists not yet implemented, returning false.");
        return false;
    }
    
    @Override
    public boolean checkIndexExists(String tenant) throws Exception {
        logger.warning("AnalyticsRESTConnection method checkIndexExists(String) not yet implemented, returning false.");
        return false;
    }
    
    @Override
    public boolean checkEventTypeExists(String eventTypeName) throws Exception{
        logger.warning("AnalyticsRESTConnection method checkEventTypeExists(String) not yet implemented, returning false.");
        return false;
    }
    
	@Override
    public void createEventTypes(HashMap<String, JSONObject> eventTypes) throws Exception{
        logger.warning("AnalyticsRESTConnection method createEventTypes(HashMap<String, JSONObject>) not yet implemented.");
    }
    
    @Override
    public void createEventType(String eventTypeName, String eventTypeSchema) throws Exception{
        logger.warning("AnalyticsRESTConnection method createEventType(String, String) not yet implemented.");
    }
    
    @Override
    public void deleteEventType(String eventTypeName) throws Exception{
        logger.warning("AnalyticsRESTConnection method deleteEventType(String) not yet implemented.");
    }
    
    @Override
    public void createIndex(String index) throws Exception{
        logger.warning("AnalyticsRESTConnection method createIndex(String) not yet implemented.");
    }
	
	/**
	 * Sends data to the analytics repository
	 * 
	 * @param body The data to send.
	 * @throws Exception
	 */
	@Override
	protected void send(String body) throws Exception {

        HttpPost post = new HttpPost(this.analyticsForwardUrl);
        HttpResponse response = null;
        
		post.setEntity(new StringEntity(body, "utf-8"));
		post.setHeader("Content-Type", "application/json");
		
		// only set the authorization header if credentials exist
		if(encodedCredentials != null){
	        post.setHeader("Authorization", "Basic " + encodedCredentials);
		}
        
		try {
			response = httpClient.execute(post);
		} finally {
			if (response != null) {
				try {
					// Free the content
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						int statusCode = response.getStatusLine().getStatusCode();
						logger.fine("sendDataToURL target server response code: " + statusCode);

						entity.consumeContent();
						
						// Check the status code
						if(statusCode != HttpStatus.SC_CREATED) {
							throw new Exception ("Unexpected status code from POST of analytics data: "+statusCode);
						}
					}
				} catch (IOException e) {
					logger.warning("Unbale to free response entity due to exception: "+e.toString());
					throw new Exception("Unable to parse response entity from POST of analytics data due to exception: "+e);
				}
			}
		}
	}
	
	/**
	 * Creates an HttpClient object for use in connecting to an analytics repository.
	 * 
	 * @return The created HttpClient object. 
	 */
	private HttpClient createHttpClient() {
		PoolingClientConnectionManager connManager = new PoolingClientConnectionManager();
		connManager.setDefaultMaxPerRoute(MAX_THREADS);
		connManager.setMaxTotal(MAX_THREADS);
		DefaultHttpClient client = new DefaultHttpClient(connManager);
		
		HttpParams params = client.getParams();
		
		// Set the policy used to parse cookies.
		params.setParameter(ClientPNames.COOKIE_POLICY, DEFAULT_COOKIE_POLICY);
		
		// Set whether circular redirects should be used.
		params.setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, DEFAULT_ALLOW_CIRCULAR_REDIRECTS);
		
		// Set the client timeouts
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, new Integer(5000));
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(1000)); // Shorter on socket timeout, that controls when to stop reading.

		return client;
	}
	
}
