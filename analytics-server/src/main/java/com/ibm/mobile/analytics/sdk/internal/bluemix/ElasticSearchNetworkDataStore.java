package com.ibm.mobile.analytics.sdk.internal.bluemix;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.internal.AnalyticsDataStore;
import com.ibm.mobile.analytics.sdk.internal.AnalyticsUtils;
import com.ibm.mobile.analytics.sdk.internal.EventReportContext;
import com.ibm.mobile.analytics.sdk.resources.MobileAnalyticsResourceBundle;
import com.ibm.mobile.services.server.bluemix.services.VCAPServices;
import com.ibm.mobile.services.server.bluemix.services.credentials.AnalyticsElasticsearchCredentials;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class ElasticSearchNetworkDataStore implements AnalyticsDataStore {

	private static volatile ElasticSearchNetworkDataStore INSTANCE = null;

	private final static String CLASS_NAME = ElasticSearchNetworkDataStore.class.getName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME);

	private final String DEFAULT_PROTOCOL = "https";
	private final int DEFAULT_PORT = 443;
	String indexName = null;
	String host = null;
	String hostOverride = null;
	String protocol = DEFAULT_PROTOCOL;
	int port = DEFAULT_PORT;
	String username = null;
	String password = null;

	private final int MAX_CONNECTIONS_PER_ROUTE = 200;
	private final int MAX_CONNECTIONS_TOTAL = 200;

	private CloseableHttpClient HTTP_CLIENT = null;

	private CredentialsProvider credsProvider = null;

	/**
	 * Do not use this constructor, use getInstance instead.
	 */
	protected ElasticSearchNetworkDataStore() {
		final String METHOD_NAME = "ElasticsearchConnection";
		logger.entering(CLASS_NAME, "ElasticsearchConnection");

		String credentialSource = null;
		if (this.getenv("TEST_ANALYTICS_LOCALHOST_PROXY") != null) {
			credentialSource = "Using users org proxy credentials.";
			// There is no username and password needed if testing on localhost
			this.indexName = "imfmobileanalytics/index/v1";
			this.host = "localhost";
			this.protocol = "http";
			this.port = 8080;

		} else if (System.getProperty("ElasticsearchConnection.Credentials") != null){
			credentialSource = "Use elasticsearch credentials from system property";
			String prop = System.getProperty("ElasticsearchConnection.Credentials");
			try {

				JSONObject credentials = JSONObject.parse(prop);
				username = (String)credentials.get("userid");
				password = (String)credentials.get("password");
				URL esUrl = new URL((String) credentials.get("url"));
				indexName = esUrl.getPath();
				if(indexName.startsWith("/")) {
					indexName = indexName.substring(1);
				}
				if (StringUtils.isEmpty(indexName)) {
					String message = MobileAnalyticsResourceBundle.getString("MSAN021E");
					logger.log(Level.SEVERE, message);
					throw new RuntimeException(message);
				}
				this.host = esUrl.getHost();
				this.protocol = esUrl.getProtocol();
				if(esUrl.getPort() != -1) {
					this.port = esUrl.getPort();
				}
			} catch (MalformedURLException e) {
				String message = MobileAnalyticsResourceBundle.getString("MSAN022E");
				logger.log(Level.SEVERE, message, e);
				throw new RuntimeException(message, e);
			} catch (IOException e) {
				String message = MobileAnalyticsResourceBundle.getString("MSAN023E");
				logger.log(Level.SEVERE, message, e);
				throw new RuntimeException(message, e);
			}
		}else if (this.isRunningInUserOrg()) {
			credentialSource = "Using users org credentials.";
			this.indexName = "imfmobileanalytics/proxy/v1"; 
			// TODO: where can we get this data in the user's org?  We probably do not need any of thsi in the users org
			// but if we do they may have to somehow pass this in the shared env vars or hardcode
			try {
				this.host = "mobile"+ AnalyticsUtils.obtainDomain(); 
			} catch (Exception e) {
				String message = MobileAnalyticsResourceBundle.getString("MSAN024E");
				throw new RuntimeException(message, e);
			}
			this.protocol = DEFAULT_PROTOCOL;
			this.port = DEFAULT_PORT;
			this.username = null;
			this.password = null;		
		} else if ( this.getenv("VCAP_SERVICES") != null ) {

			credentialSource = "Use elasticsearch credentials from VCAP_SERVICES";

			AnalyticsElasticsearchCredentials esCredentials = getBlueMixConfig();

			this.username = esCredentials.getUserid();
			this.password = esCredentials.getPassword();
			URL esUrl = null;
			try {
				esUrl = new URL(esCredentials.getUrl());
				indexName = esUrl.getPath();
				if(indexName.startsWith("/")) {
					indexName = indexName.substring(1);
				}
				if (StringUtils.isEmpty(indexName)) {
					String message = MobileAnalyticsResourceBundle.getString("MSAN025E");
					logger.log(Level.SEVERE, message);
					throw new RuntimeException(message);
				}
				this.host = esUrl.getHost();
				this.protocol = esUrl.getProtocol();
				if(esUrl.getPort() != -1) {
					this.port = esUrl.getPort();
				}
			} catch (MalformedURLException e) {
				String message = MobileAnalyticsResourceBundle.getString("MSAN026E");
				logger.log(Level.SEVERE, message, e);
				throw new RuntimeException(message, e);
			}
		} else {
			credentialSource = "Using hardcoded elasticsearch credentials for local environment.";
			this.indexName = "tenant1"; // TODO: should we get this info from the API key
			this.host = "localhost";
			this.protocol = "http";
			this.port = 9200;
			this.username = null;
			this.password = null;
		}

		System.out.println(credentialSource);
		System.out.println("Initializing ElasticsearchConnection info...");
		System.out.println("Protocol:" + protocol);
		System.out.println("Port:" + port);
		System.out.println("Host:" + host);
		System.out.println("indexName:" + indexName);
		System.out.println("Username:" + username);
		// Never print the actual password
		System.out.println("Password:" + (password != null ? "****" : null));

		try {
			credsProvider = null;
			// If the user name amd password are null just use default ctor which sets them to null
			// if they are not null then set the user name and password
			if(username != null && password != null) {
				credsProvider = new BasicCredentialsProvider();
				credsProvider.setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(username, password));
			}

			HttpClientBuilder clientBuilder = AnalyticsUtils.getPoolingHttpBuilder(credsProvider, MAX_CONNECTIONS_TOTAL, MAX_CONNECTIONS_PER_ROUTE);

			HTTP_CLIENT = clientBuilder.build();

		} catch (Exception e) {
			String message = MobileAnalyticsResourceBundle.getString("MSAN027E");
			logger.log(Level.SEVERE, message, e);
			throw new RuntimeException(message, e);
		}

		logger.exiting(ElasticSearchNetworkDataStore.CLASS_NAME, METHOD_NAME);
	}



	/**
	 * The instance should only be accessed through this static method
	 */
	static ElasticSearchNetworkDataStore getInstance() {
		if ( INSTANCE == null ) {
			synchronized( ElasticSearchNetworkDataStore.class ) {
				if ( INSTANCE == null ) {
					INSTANCE = new ElasticSearchNetworkDataStore();
				}
			}
		}
		return INSTANCE;
	}

	/*
	 * Helper function for static initialization to read in relevant config properties from BlueMix
	 */
	private static AnalyticsElasticsearchCredentials getBlueMixConfig() {
		String elasticSearchServiceName = "AESearch";

		AnalyticsElasticsearchCredentials elasticsearchCredentials = VCAPServices.getVCAPServices().getCredentialsByPrefix(elasticSearchServiceName, AnalyticsElasticsearchCredentials.class);

		return elasticsearchCredentials;

	}


	/*
	 * Send a single event to Elasticsearch
	 */
	@Override
	public void storeEvent(EventReportContext event) throws Exception {

		final String METHOD_NAME = "sendEvent";
		logger.entering(ElasticSearchNetworkDataStore.CLASS_NAME, METHOD_NAME);
		ensureNotInDevConsoleMode();

		if (event == null) {
			throw new IllegalArgumentException("sendEvent - " + MobileAnalyticsResourceBundle.getString("MSAN016E"));
		}

		String appId = event.getOriginalEvent().getAppID();

		if (appId == null) {
			throw new IllegalArgumentException("sendEvent - " + MobileAnalyticsResourceBundle.getString("MSAN028E"));
		}

		String path = this.sendEventPath(this.indexName, event.getType(), appId, event.getDocumentID());

		String body = event.getEventToSend().toString();

		logger.finest("sendEvent, path: " + path + "\nbody: " + body);

		long startTime = System.currentTimeMillis();
		ResponseWrapper response = send("POST", path, body, false);
		if( statsTracker.isEnabled() ) {
			long endTime = System.currentTimeMillis();
			statsTracker.incrementInsertCountAndTime(endTime - startTime);
		}

		logger.finest("sendEvent, response: " + response.responseBody);

		// TODO: One ES plugin or upgrade inner workings of our REST service is returning an HTML 504 response
		//       to process that there will need to be some additional morphology as this is not JSON
		try {
			JSONObject.parse(response.responseBody);
		} catch (Exception e) {
			throw new Exception(MobileAnalyticsResourceBundle.getString("MSAN029E", e.getLocalizedMessage(), response.responseBody));
		}

		if	(response.statusCode != HttpURLConnection.HTTP_CREATED && response.statusCode != HttpURLConnection.HTTP_OK) {
			throw new Exception(MobileAnalyticsResourceBundle.getString("MSAN030E", event.getType(), response.responseBody));
		}

		logger.exiting(ElasticSearchNetworkDataStore.CLASS_NAME, METHOD_NAME);

	}

	/*
	 * Send a batch of events to ElasticSearch
	 */
	@Override
	public void storeEvents(List<EventReportContext> eventList) throws Exception {
		final String METHOD_NAME = "sendBatchEvent";
		logger.entering(ElasticSearchNetworkDataStore.CLASS_NAME, METHOD_NAME);
		ensureNotInDevConsoleMode();

		// Validate the input
		if (eventList == null || eventList.size() == 0) {
			throw new IllegalArgumentException("sendBatchEvent - " + MobileAnalyticsResourceBundle.getString("MSAN031E"));
		}

		// The batch list to build up
		LinkedList<JSONObject> batchList = new LinkedList<JSONObject>();
		JSONObject typeSpecifier = null;
		String appIdForPath = null;

		// Convert the event list into a list of alternating type specifiers and event JSON objects --
		// in otherwords, the batch list contains only JSONObjects that can be jsrialized and sent, they are not POJOs
		for ( EventReportContext event : eventList ) {
			// The appID should be the same for every event
			String appId = event.getOriginalEvent().getAppID();
			if ( appId == null ) {
				// Missing appId just move one, we should never drop all events just because one is messed up
				logger.severe("sendBatchEvent - " + MobileAnalyticsResourceBundle.getString("MSAN028E"));
				continue;
			}
			else {
				appIdForPath = appId;
			}

			// Parse the type specifier
			typeSpecifier = JSONObject.parse(event.getTypeSpecifier());

			// Order is important
			batchList.addLast(typeSpecifier);
			batchList.addLast(event.getEventToSend());
		}
		// Add the last type specifier to the end as there are an additional number of alternating type specifier, event
		batchList.addLast(typeSpecifier);

		ObjectMapper mapper = new ObjectMapper();
		// !!! This is important - these are not pure JSONObjects we are dealing with so we must serialize
		//     each object on its own rather than as an array
		// The batch rest api call should be all on one line each
		StringBuilder batchBuilder = new StringBuilder();
		for ( JSONObject batchItem : batchList ) {
			if ( batchBuilder.length() > 0 ) {
				batchBuilder.append("\n");
			}
			batchBuilder.append(mapper.writeValueAsString(batchItem));
		}
		String batchString = batchBuilder.toString();

		logger.finest("batchString: " + batchString);

		long startTime = System.currentTimeMillis();
		String path = this.sendEventPath(this.indexName, "_bulk", appIdForPath, null);
		ResponseWrapper response = send("POST", path, batchString, true);
		if( statsTracker.isEnabled() ) {
			long endTime = System.currentTimeMillis();
			statsTracker.incrementInsertCountAndTime(endTime - startTime);
		}

		// TODO: One ES plugin or upgrade inner workings of our REST service is returning an HTML 504 response
		//       to process that there will need to be some additional morphology as this is not JSON
		try {
			JSONObject.parse(response.responseBody);
		} catch (Exception e) {
			throw new Exception(MobileAnalyticsResourceBundle.getString("MSAN029E", e.getLocalizedMessage(), response.responseBody));
		}

		if ( response.statusCode != HttpURLConnection.HTTP_CREATED && response.statusCode != HttpURLConnection.HTTP_OK ) {
			throw new Exception(MobileAnalyticsResourceBundle.getString("MSAN030E", "", response.responseBody));
		}

		logger.exiting(ElasticSearchNetworkDataStore.CLASS_NAME, METHOD_NAME);
	}

	/*
	 * Run a query API request with the given body against the given event type
	 */
	public JSONObject runQuery(String queryBody, String eventTypes, String searchType, Integer size) throws Exception {
		final String METHOD_NAME = "runQuery";
		logger.entering(ElasticSearchNetworkDataStore.CLASS_NAME, METHOD_NAME);
		if ( queryBody == null ) {
			throw new IllegalArgumentException("runQuery - " + MobileAnalyticsResourceBundle.getString("MSAN032E"));
		}

		if ( eventTypes == null ) {
			throw new IllegalArgumentException("runQuery - " + MobileAnalyticsResourceBundle.getString("MSAN033E"));
		}

		String path = "/" + indexName + "/" + eventTypes + "/_search";

		// Support the search_type parameter
		if ( !StringUtils.isEmpty(searchType) ) {
			path += "?search_type=" + searchType;
		}

		// Support the size parameter
		if ( size != null ) {
			path += (path.contains("?") ? "&" : "?") + "size=" + size;
		}

		if ( logger.isLoggable(Level.FINEST)) {
			logger.finest("runQuery - path: " + path + " -- queryBody: " + queryBody);
		}

		ResponseWrapper response = send("POST", path, queryBody, false);

		if ( logger.isLoggable(Level.FINEST) ) {
			logger.finest("runQuery - response status: " + response.statusCode + " - body: " + response.responseBody);
		}

		JSONObject output = null;
		if( response.statusCode == HttpURLConnection.HTTP_OK ) {

			// TODO: One ES plugin or upgrade inner workings of our REST service is returning an HTML 504 response
			//       to process that there will need to be some additional morphology as this is not JSON
			try {
				output = JSONObject.parse(response.responseBody);
			} catch (Exception e) {
				throw new Exception(MobileAnalyticsResourceBundle.getString("MSAN029E", e.getLocalizedMessage(), response.responseBody));
			}
		} else {
			throw new Exception(MobileAnalyticsResourceBundle.getString("MSAN034E", response.statusCode, response.responseBody));
		}
		logger.exiting(ElasticSearchNetworkDataStore.CLASS_NAME, METHOD_NAME);
		return output;
	}

	/*
	 * Run a query API request with the given body against the given event type
	 */
	public JSONObject runQuery(String queryBody, String eventTypes, String searchType) throws Exception {
		return this.runQuery(queryBody, eventTypes, searchType, null);
	}


	private void ensureNotInDevConsoleMode() throws Exception{
	}

	/**
	 * This class is used to return at 1 instance the response from Elasticsearch.
	 */
	protected class ResponseWrapper {
		public int statusCode;
		public String responseBody;
	}


	/*
	 * Method for executing the given action against elasticsearch
	 */
	protected ResponseWrapper send(String verb, String path, String body, boolean useChunkedEncoding) throws Exception {

		final String METHOD_NAME = "send";
		logger.entering(ElasticSearchNetworkDataStore.CLASS_NAME, METHOD_NAME);

		CloseableHttpResponse httpResponse = null;
		HttpEntity responseEntity = null;

		ResponseWrapper returnVal = new ResponseWrapper();
		try {
			// Build up the URL and add any required headers
			URL url = new URL(protocol, host, port, path);
			if(hostOverride != null) {
				url = new URL(protocol, hostOverride, port, path);
			}

			HttpRequestBase httpRequest = null;

			if("GET".equals(verb)) {
				httpRequest = new HttpGet(url.toString());
			} else if("POST".equals(verb)) {
				httpRequest = new HttpPost(url.toString());
			} else if("PUT".equals(verb)) {
				httpRequest = new HttpPut(url.toString());
			} else if("DELETE".equals(verb)) {
				httpRequest = new HttpDelete(url.toString());
			} else if("HEAD".equals(verb)) {
				httpRequest = new HttpHead(url.toString());
			} else {
				throw new Exception(MobileAnalyticsResourceBundle.getString("MSAN036E", verb));
			}

			if(verb.equals("POST") || verb.equals("PUT")) {

				// Write the body as JSON
				StringEntity reqEntity = new StringEntity(body, "UTF-8");
				reqEntity.setContentType("application/json; charset=UTF-8");
				if(useChunkedEncoding) {
					reqEntity.setChunked(true);
				}
				((HttpEntityEnclosingRequestBase) httpRequest).setEntity(reqEntity);
			}

			logger.fine("Sending " + verb + " request to " + url.toString());
			httpResponse = HTTP_CLIENT.execute(httpRequest);
			responseEntity = httpResponse.getEntity();

			// convert response into String
			if(responseEntity != null) {
				returnVal.responseBody = EntityUtils.toString(responseEntity, "UTF-8");
			}
			returnVal.statusCode = httpResponse.getStatusLine().getStatusCode();

		} finally {
			EntityUtils.consume(responseEntity);
			IOUtils.closeQuietly(httpResponse);
		}

		logger.exiting(ElasticSearchNetworkDataStore.CLASS_NAME, METHOD_NAME);
		return returnVal;
	}

	/*
	 * This class is used to hold the information for tracking stats about the elasticsearch data store
	 */
	private class StatsTracker {
		private boolean enabled;
		private long insertTotalCount;
		private long insertElapsedTime;

		public synchronized boolean isEnabled() {
			return enabled;
		}
		public synchronized void setEnabled(boolean _enabled) {
			enabled = _enabled;
			insertTotalCount = 0;
			insertElapsedTime = 0;
		}
		public synchronized void incrementInsertCountAndTime(long elapsedTime) {
			insertTotalCount++;
			insertElapsedTime += elapsedTime;
		}

		public synchronized String getInsertStats() {
			long averageInsertTime = 0;
			if( insertTotalCount > 0 ) {
				averageInsertTime = insertElapsedTime / insertTotalCount;
			}
			return "Total api calls: " + insertTotalCount + ".  Average insert time: " + averageInsertTime + "ms";
		}
	}
	private StatsTracker statsTracker = new StatsTracker();
	public void startStatTracking() {
		statsTracker.setEnabled(true);
	}

	public String getInsertStats() {
		return statsTracker.getInsertStats();
	}

	/*
	 * Simple helper function to test if we are running in a user org
	 * 
	 */
	@SuppressWarnings("rawtypes")
	protected boolean isRunningInUserOrg() {

		boolean isUserOrg = true;

		// If there are no env variables then we are running locally in JUnit
		if( this.getenv("VCAP_APPLICATION") == null ) {
			isUserOrg = false;
			// If there is no VCAP it is a user org
		} else if( this.getenv("VCAP_SERVICES") == null ) {
			isUserOrg = true;
		} else if( this.getenv("VCAP_SERVICES").contains("AESearch") ) {
			isUserOrg = false;
		}

		return isUserOrg;
	}

	/*
	 * Helper method for getting env vars
	 */
	protected String getenv(String envVar) {

		String value = null;

		if( envVar != null ) {
			value = System.getenv(envVar);
		}

		return value;
	}

	/*
	 * Simple helper function to replace some ugly logic in the send calls
	 * @param index - the index in elasticsearch that we are sending data to
	 * @param postfix - the postfix to the url (the event type for instance)
	 */
	protected String sendEventPath(String index, String postfix, String appId, String documentId) {

		StringBuilder returnPath = new StringBuilder();
		returnPath.append("/");
		returnPath.append(index);
		returnPath.append("/");
		// For "user orgs" location of data changes from the standard example
		if( isRunningInUserOrg() && appId != null ) {
			returnPath.append("apps");
			returnPath.append("/");
			returnPath.append(appId);
			returnPath.append("/");
		}
		returnPath.append(postfix);
		// TODO: Do we really need the ability to pass in an id?
		//       For consistency and simplicity I would suggest we not have this
		if( documentId != null ) {
			returnPath.append("/");
			returnPath.append(documentId);
		}

		return returnPath.toString();
	}

	/*
	 * Overrides the host used for subsequent requests. Currently we allow only one override host.
	 */
	public void setHostOverride(String _hostOverride) {
		this.hostOverride = _hostOverride;
		if ( credsProvider != null && _hostOverride != null ) {
			credsProvider.setCredentials(new AuthScope(_hostOverride, port), new UsernamePasswordCredentials(username, password));
		}
	}

}
