/*
 * Sends analytics data to an Elasticsearch index over HTTP and reads it back. A single lazily
 * created instance picks its target once, in the constructor: protocol, host, port, index path and
 * optional basic-auth credentials. Every operation (index and mapping checks, mapping create and
 * delete, single and bulk event posts, searches, cluster health) builds a path and goes through
 * send. send runs the request on one shared pooled HTTP client and hands back only the status code
 * and body text. Each caller then reads the status, usually parses the body as JSON, and throws on
 * anything unexpected; insert timing is gathered only after startStatTracking.
 */
package com.ibm.mbaas.analytics.sdk.internal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.services.server.bluemix.services.VCAPServices;
import com.ibm.mobile.services.server.bluemix.services.credentials.AnalyticsElasticsearchCredentials;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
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

public class ElasticsearchConnection implements AnalyticsRepo, ConstantsAnalytics {

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference before the constructor has finished writing the fields.
     */
    private static volatile ElasticsearchConnection INSTANCE;

    private static final String CLASS_NAME = ElasticsearchConnection.class
            .getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    /**
     * Defaults used by the user-org branch, and kept by the URL-based branches when their URL has
     * no explicit port.
     */
    private final String DEFAULT_PROTOCOL = "https";
    private final int DEFAULT_PORT = 443;

    /**
     * The index path is stored without a leading slash, because every request path is built as "/"
     * + indexName + ....
     */
    String indexName;
    String host;
    /**
     * When non-null, send uses this instead of host when building each request URL; only
     * setHostOverride sets it.
     */
    String hostOverride;
    String protocol;
    int port;
    String username;
    String password;

    /**
     * Both limits go to the pooling builder, so a single route may use the whole pool of 200
     * connections.
     */
    private final int MAX_CONNECTIONS_PER_ROUTE = 200;
    private final int MAX_CONNECTIONS_TOTAL = 200;
    /**
     * Built once at the end of the constructor and shared by every request made through send.
     */
    private CloseableHttpClient HTTP_CLIENT = null;

    /**
     * Starts disabled, so sendEvent and sendBatchEvent skip timing until startStatTracking is
     * called.
     */
    private StatsTracker statsTracker = new StatsTracker();

    /**
     * The configuration sources are tried in a fixed order and the first one present wins. Any
     * failure is rethrown as a RuntimeException, which leaves INSTANCE null, so the next
     * getInstance call tries construction again.
     */
    protected ElasticsearchConnection() {
        final String METHOD_NAME = "ElasticsearchConnection";
        logger.entering(CLASS_NAME, "ElasticsearchConnection");
        indexName = null;
        host = null;
        hostOverride = null;
        protocol = DEFAULT_PROTOCOL;
        port = DEFAULT_PORT;
        username = null;
        password = null;

        String credentialSource = null;
        // Local proxy test mode: plain http to localhost:8080 with no credentials.
        if (getenv("TEST_ANALYTICS_LOCALHOST_PROXY") != null) {
            credentialSource = "Using users org proxy credentials.";
            indexName = "imfmobileanalytics/index/v1";
            host = "localhost";
            protocol = "http";
            port = 8080;
        } else if ( System.getProperty("ElasticsearchConnection.Credentials") != null ) {
            credentialSource = "Use elasticsearch credentials from system property";
            String prop = System.getProperty("ElasticsearchConnection.Credentials");
            try {
                JSONObject credentials = JSONObject.parse(prop);
                username = (String) credentials.get("userid");
                password = (String) credentials.get("password");
                
                String urlStr = (String) credentials.get("url");
                URL esUrl = new URL(urlStr);
                
                // A URL path of "/events" becomes the index "events". Only one leading slash is
                // removed.
                indexName = esUrl.getPath();
                if ( indexName.startsWith("/")) {
                    indexName = indexName.substring(1);
                }
                // A URL with no path, or with "/" only, leaves an empty index name, and no request
                // path could then name an index, so construction fails.
                if ( StringUtils.isEmpty(indexName)) {
                    String message = "Unable to extract index name from system property";
                    logger.log(Level.SEVERE, message);
                    throw new RuntimeException(message);
                }
                host = esUrl.getHost();
                protocol = esUrl.getProtocol();
                // getPort returns -1 when the URL names no port, and then the 443 set above is
                // kept whatever the scheme.
                if ( esUrl.getPort() != -1 ) {
                    port = esUrl.getPort();
                }
                
            }
            catch (MalformedURLException e) {
                String message = "Unable to parse elasticsearch URL from system property";
                logger.log(Level.SEVERE, message, e );
                throw new RuntimeException(message,e);
            }
            catch (IOException e) {
                String message = "Unable to parse JSON from elasticsearch system property"; 
                logger.log(Level.SEVERE, message, e );
                throw new RuntimeException(message,e);
            }            
        } else if ( isRunningInUserOrg() ) {
                credentialSource = "Using users org credentials.";
                indexName = "imfmobileanalytics/proxy/v1";
                try {
                    host = "mobile" + AnalyticsUtils.obtainDomain();
                }
                catch (Exception e) {
                    String message = "Unable to obtain domain name for proxy host"; 
                  
                    throw new RuntimeException(message,e);                    
                }
                protocol = DEFAULT_PROTOCOL;
                port = DEFAULT_PORT;
                username = null;
                password = null;
        } else if (getenv("VCAP_SERVICES") != null) {
              credentialSource = "Use elasticsearch credentials from VCAP_SERVICES";
              AnalyticsElasticsearchCredentials esCredentials = getBlueMixConfig();
              username = esCredentials.getUserid();
              password = esCredentials.getPassword();
  
              URL esUrl = null;
              try {
                  esUrl = new URL(esCredentials.getUrl());
                  // Same index-name extraction as the system-property branch, so an empty path
                  // fails the same way.
                  indexName = esUrl.getPath();
                  if ( indexName.startsWith("/")) {
                      indexName = indexName.substring(1);
                  }
                  if ( StringUtils.isEmpty(indexName)) {
                      String message = "Unable to extract index name from VCAP_SERVICES";
                      logger.log(Level.SEVERE, message);
                      throw new RuntimeException(message);
                  }
                  host = esUrl.getHost();
                  protocol = esUrl.getProtocol();
                  if ( esUrl.getPort() != -1 ) {
                      port = esUrl.getPort();
                  }
              }
              catch (MalformedURLException e) {
                  String message = "Unable to parse elasticsearch URL from VCAP_SERVICES";
                  logger.log(Level.SEVERE, message, e );
                  throw new RuntimeException(message,e);
              }
              
        } else {
            // Fallback when no source applies: plain http to localhost:9200, index "tenant1", no
            // credentials.
            credentialSource = "Using hardcoded elasticsearch credentials for local environment.";
            indexName = "tenant1";
            host = "localhost";
            protocol = "http";
            port = 9200;
            username = null;
            password = null;
        }

        // The chosen configuration is printed to standard output; the password is shown masked, or
        // as null when absent.
        System.out.println(credentialSource);
        System.out.println("Initializing ElasticsearchConnection info...");
        System.out.println("Protocol:" + protocol);
        System.out.println("Port:" + port);
        System.out.println("Host:" + host);
        System.out.println("indexName:" + indexName);
        System.out.println("Username:" + username);
        System.out.println("Password:" + (password == null ? null : "********"));

        try {
            CredentialsProvider credsProvider = null; 
                    
            // Credentials are registered only when both parts are present, and only for an
            // AuthScope of exactly host and port. Otherwise a null provider is passed to the
            // builder.
            if ( username != null && password != null ) {
                credsProvider = new BasicCredentialsProvider();
                credsProvider.setCredentials(new AuthScope(host,port),
                        new UsernamePasswordCredentials(username, password));
            }
            
            HttpClientBuilder clientBuilder = AnalyticsUtils
                    .getPoolingHttpBuilder(credsProvider,
                            MAX_CONNECTIONS_PER_ROUTE, MAX_CONNECTIONS_TOTAL);

            HTTP_CLIENT = clientBuilder.build();
        }
        catch (Exception e) {
            String message = "Unable to create HttpClientBuilder to speak with elasticsearch.";
            logger.log(Level.SEVERE, message, e );
            throw new RuntimeException(message,e);
        }
        logger.exiting(CLASS_NAME, "ElasticsearchConnection");
    }

    /**
     * Double-checked locking: the unsynchronized check keeps later calls cheap, and the second
     * check inside the lock stops two threads that both saw null from each running the
     * constructor.
     */
    static ElasticsearchConnection getInstance() {
        if (INSTANCE == null) {
            synchronized (ElasticsearchConnection.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ElasticsearchConnection();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Looks up the bound service whose name starts with "AESearch" and casts the result to the
     * credential type whose userid, password and url the constructor reads.
     */
    private static AnalyticsElasticsearchCredentials getBlueMixConfig() {
        String elasticSearchServiceName = "AESearch";
        AnalyticsElasticsearchCredentials elasticsearchCredentials = (AnalyticsElasticsearchCredentials) VCAPServices
                .getVCAPServices().getCredentialsByPrefix(
                        elasticSearchServiceName,
                        AnalyticsElasticsearchCredentials.class);
        return elasticsearchCredentials;
    }

    @Override
    public boolean checkIndexExists() throws Exception {
        return checkIndexExists(indexName);
    }

    @Override
    public boolean checkIndexExists(String index) throws Exception {
        // Only 200 counts as existing, so a 404 or any other status, for example an authorization
        // failure, returns false.
        int statusCode = send("HEAD", "/" + index, null, false).statusCode;
        return statusCode == 200;
    }

    @Override
    public JSONObject getAllEventTypes() throws Exception {
        final String METHOD_NAME = "getAllEventTypes";
        logger.entering(CLASS_NAME, METHOD_NAME);

        // Any status other than 200 fails before the body is parsed.
        ResponseWrapper response = send("GET", "/" + indexName + "/_mapping",
                null, false);
        if (response.statusCode != 200) {
            throw new Exception("Unable to get event types. Status code: "
                    + response.statusCode + " Detailed: " + response.responseBody);
        }
        logger.fine("Got reply: " + response.responseBody);
        JSONObject eventTypes = null;
        try {
            eventTypes = JSONObject.parse(response.responseBody);
            // The mapping reply is keyed by index name and then by "mappings". For
            // {"idx":{"mappings":{"click":{...}}}} with indexName "idx" the result is
            // {"click":{...}}. If either key is missing, the object reached so far is returned
            // unchanged and only a finest log notes it.
            if (eventTypes.containsKey(indexName)) {
                eventTypes = (JSONObject) eventTypes.get(indexName);
                if (eventTypes.containsKey("mappings")) {
                    eventTypes = (JSONObject) eventTypes.get("mappings");
                } else {
                    logger.finest("getAllEventTypes - no mappings property in index object.");
                }
            } else {
                logger.finest("getAllEventTypes - no index name property in returned mappings.");
            }
        }
        catch (Exception e) {
            throw new Exception(
                    "Unexpected response from elasticsearch when retreiving all eventtypes. "+
                    "Detailed: "+response.responseBody,e);
        }
        logger.exiting(CLASS_NAME, METHOD_NAME);
        return eventTypes;
    }

    @Override
    public void createIndex(String index) throws Exception {
        // The empty string becomes the request entity, because send attaches a body to every PUT;
        // any 2xx status counts as success.
        ResponseWrapper response = send("PUT", "/" + index, "", false);
        if (response.statusCode < 200 || response.statusCode >= 300) {
            throw new Exception("Unable to create index : " + index
                    + " Status code: " + response.statusCode
                    + " Details: " + response.responseBody);
        }
    }

    @Override
    public boolean checkEventTypeExists(String eventTypeName) throws Exception {
        final String METHOD_NAME = "checkEventTypeExists";
        logger.entering(CLASS_NAME, METHOD_NAME);
        // HEAD on /index/type; as with checkIndexExists, any status except 200 gives false.
        ResponseWrapper response = send("HEAD", "/" + indexName + "/"
                + eventTypeName, null, false);
        logger.exiting(CLASS_NAME, METHOD_NAME);
        return (response.statusCode == 200);
    }

    @Override
    public void createEventTypes(HashMap<String, JSONObject> eventTypes)
            throws Exception {
        final String METHOD_NAME = "createEventTypes";
        logger.entering(CLASS_NAME, METHOD_NAME, eventTypes);
        logger.fine("Attempting to create " + eventTypes.size()
                + " event types in ES.");

        Iterator<Map.Entry<String, JSONObject>> it = eventTypes.entrySet()
                .iterator();
        // Event types are created one at a time in the map's iteration order. The first failure
        // throws and stops the loop, and types created before it stay in place.
        while (it.hasNext()) {
            Map.Entry<String, JSONObject> entry = it.next();
            createEventType(entry.getKey(), entry.getValue().toString());
        }

        logger.exiting(CLASS_NAME, METHOD_NAME);
    }

    @Override
    public void createEventType(String eventTypeName, String eventTypeSchema)
            throws Exception {
        final String METHOD_NAME = "createEventType";
        logger.entering(CLASS_NAME, METHOD_NAME);

        ensureNotInDevConsoleMode();

        // Success is judged only by the acknowledged flag in the parsed reply; the status code is
        // not examined.
        ResponseWrapper response = send("POST", "/" + indexName + "/"
                + eventTypeName + "/_mapping", eventTypeSchema, false);
        JSONObject responseObject = null;
        try {
            responseObject = (JSONObject) JSONObject.parse(response.responseBody);
        }
        catch (Exception e) {
            throw new Exception(
                    "Unexpected response from elasticsearch.  Error: "+
                     e.getMessage()+
                     " Details: " + response.responseBody);
        }
        Object acknowledged = responseObject.get("acknowledged");
        // The instanceof test covers a missing key and a non-boolean value, and both fall through
        // to the exception below.
        if (acknowledged instanceof Boolean && (Boolean) acknowledged) {
            logger.exiting(CLASS_NAME, METHOD_NAME);
            return;
        }
        throw new Exception("Unable to create new eventtype : "
                + eventTypeName + " Details: " + response.responseBody);
    }

    @Override
    public void deleteEventType(String eventTypeName) throws Exception {
        final String METHOD_NAME = "deleteEventType";
        logger.entering(CLASS_NAME, METHOD_NAME);

        ensureNotInDevConsoleMode();

        // Same reply handling as createEventType: only a JSON body with acknowledged true is
        // accepted.
        ResponseWrapper response = send("DELETE", "/" + indexName + "/"
                + eventTypeName + "/_mapping", null, false);
        JSONObject responseObject = null;
        try {
            responseObject = (JSONObject) JSONObject.parse(response.responseBody);
        }
        catch (Exception e) {
            throw new Exception(
                    "Unexpected response from elasticsearch.  Error: "+
                     e.getMessage()+
                     " Details: " + response.responseBody);
        }
        Object acknowledged = responseObject.get("acknowledged");
        if (acknowledged instanceof Boolean && (Boolean) acknowledged) {
            logger.exiting(CLASS_NAME, METHOD_NAME);
            return;
        }
        throw new Exception("Unable to delete eventtype : "
                + eventTypeName + " Details: " + response.responseBody);        
    }

    public JSONObject getClusterHealth() throws Exception {
        JSONObject health = null;
        // Requests cluster-wide health, outside any index. Anything but 200, or a body that does
        // not parse as a JSON object, throws.
        ResponseWrapper response = send("GET", "/_cluster/health", null, false);
        if ( response.statusCode != 200 ) {
            throw new Exception(
                    "Unexpected response from elasticsearch.  status code: "+
                     response.statusCode+
                     " Details: " + response.responseBody);            
        }
        
        try {
            health = (JSONObject) JSONObject.parse(response.responseBody);
        }
        catch (Exception e) {
            throw new Exception(
                    "Unexpected response from elasticsearch health check.  Error: "+
                     e.getMessage()+
                     " Details: " + response.responseBody);
        }
        return health;
    }
    
    @Override
    public void sendEvent(AnalyticEvent event) throws Exception {
        final String METHOD_NAME = "sendEvent";
        logger.entering(CLASS_NAME, METHOD_NAME);

        ensureNotInDevConsoleMode();
        

        if (event == null)
            throw new IllegalArgumentException(
                    "sendEvent invoked with invalid null.");
        
        // The appId changes the path only when running in a user org; see sendEventPath.
        String appId = (String) event.getOriginalEvent().get("appId");
        // For example, index "idx", type "click", appId "a1" and document id "d9" give
        // "/idx/apps/a1/click/d9" in a user org and "/idx/click/d9" otherwise. A null document id
        // drops the last segment.
        String path = sendEventPath(indexName, event.getType(), appId, event.getDocumentID());
        String body = event.getEventToSend().toString();
        
        if ( logger.isLoggable(Level.FINEST) ) {
            logger.finest("sendEvent, path: "+path+"\nbody: "+body);
        }
        
        // The measured time covers the whole send, including reading the response body.
        long startTime = System.currentTimeMillis();
        ResponseWrapper response = send("POST", path, body, false);
        
        if ( statsTracker.isEnabled() ) {
            long endTime = System.currentTimeMillis();
            statsTracker.incrementInsertCountAndTime(endTime-startTime);
        }
        if ( logger.isLoggable(Level.FINEST)) {
            logger.finest("sendEvent, response: "+response.responseBody);
        }
        try {
            // Parsed only to check it is JSON, so a non-JSON body throws even when the status is
            // 2xx.
            JSONObject.parse(response.responseBody);
        }
        catch (Exception e) {
            throw new Exception(
                    "Unexpected response from elasticsearch.  Error: "+
                     e.getMessage()+
                     " Details: " + response.responseBody);
        }
        
        
        // Both 200 and 201 are accepted, since a POST may create or replace the document.
        if ( response.statusCode == 201 || response.statusCode == 200 ) {
            logger.exiting(CLASS_NAME, METHOD_NAME);
            return;
        }
        throw new Exception("Unable to send event : "
                + event.getType() + " Details: " + response.responseBody);
    }

    @Override
    public void sendBatchEvent(List<AnalyticEvent> eventList) throws Exception {
        final String METHOD_NAME = "sendBatchEvent";
        logger.entering(CLASS_NAME, METHOD_NAME);

        ensureNotInDevConsoleMode();
        
        // Both a null list and an empty list are rejected before any request is made.
        if ( eventList == null || eventList.size() == 0 )
            throw new IllegalArgumentException(
                    "sendBatchEvent invoked with invalid event list.");
 
        String batchString = null;

        LinkedList<JSONObject> batchList = new LinkedList<JSONObject>();

        JSONObject typeSpecifier = null;

        // The first event's appId is used for the whole batch path, so all events in one call go
        // under that app's path.
        String appId = (String) eventList.get(0).getOriginalEvent().get("appId");

        // Each event adds two objects: its parsed type specifier as the action line, then the
        // document itself.
        for (AnalyticEvent event : eventList) {
            typeSpecifier = JSONObject.parse(event
                    .getTypeSpecifier());
            batchList.addLast(typeSpecifier);
            batchList.addLast(event.getEventToSend());
        }

        batchList.addLast(typeSpecifier);

        // Write each object on its own line for the bulk API
        ObjectMapper mapper = new ObjectMapper();
        // Objects are joined with newlines and no newline follows the last one. Two objects A and
        // B give "A\nB".
        StringBuilder batchBuilder = new StringBuilder();
        for (JSONObject batchItem : batchList) {
            if (batchBuilder.length() > 0) {
                batchBuilder.append("\n");
            }
            batchBuilder.append(mapper.writeValueAsString(batchItem));
        }
        batchString = batchBuilder.toString();

        if ( logger.isLoggable(Level.FINEST) ) {        
            logger.finest("batchString: "+batchString);
        }
        
        long startTime = System.currentTimeMillis();
        // The "_bulk" postfix gives "/idx/_bulk", or "/idx/apps/a1/_bulk" in a user org.
        String path = sendEventPath(indexName, "_bulk", appId, null);
        // Chunked transfer encoding is used only for this bulk request.
        ResponseWrapper response = send("POST", path, batchString, true);
        
        // One increment per batch call, whatever the number of events, so the average in
        // getInsertStats is per request rather than per event.
        if ( statsTracker.isEnabled() ) {
            long endTime = System.currentTimeMillis();
            statsTracker.incrementInsertCountAndTime(endTime-startTime);
        }
        
        try {
            // As in sendEvent, a non-JSON reply throws even on 2xx; a 200 or 201 status is then
            // the only success test.
            JSONObject.parse(response.responseBody);
        }
        catch (Exception e) {
            throw new Exception(
                    "Unexpected response from elasticsearch.  Error: "+
                     e.getMessage()+
                     " Details: " + response.responseBody);
        }
        
        if ( response.statusCode == 201 ||                  
             response.statusCode == 200) {
            logger.exiting(CLASS_NAME, METHOD_NAME);
            return;
        }
        throw new Exception("Unable to send event : " + " Details: "
                + response.responseBody);
    }

    public JSONObject runQuery(String queryBody, String eventTypes,
            String searchType,
            Integer size) throws Exception {
        final String METHOD_NAME = "runQuery";
        logger.entering(CLASS_NAME, METHOD_NAME);

        if (queryBody == null)
            throw new IllegalArgumentException(
                    "runQuery invoked with null query body.");
        
        if (eventTypes == null )
            throw new IllegalArgumentException(
                    "runQuery invoked with null eventTypes.");

        
        // eventTypes is inserted into the path unchanged and may not be null.
        String path = "/" + indexName + "/" + eventTypes + "/_search";
       
        // Query parameters are appended by hand: searchType "count" and size 0 give
        // "?search_type=count&size=0". The "?" check picks the separator when only size is given,
        // and a size of 0 is still appended because only null is skipped.
        if ( !StringUtils.isEmpty(searchType) ) {
            path += "?search_type="+searchType;
        }
        if (size != null ) {
            path += (path.contains("?") ? "&" : "?") + "size="+size;
        }
        
        if ( logger.isLoggable(Level.FINEST)) {
            logger.finest("runQuery - path: "+ path+" -- queryBody: "+queryBody);
        }

        ResponseWrapper response = send("POST", path, queryBody, false);

        if ( logger.isLoggable(Level.FINEST)) {
            logger.finest("runQuery - response status: "+response.statusCode+
                    " - body: "+response.responseBody);            
        }    
        JSONObject output = null;
        // Only 200 is accepted; the body is parsed after that and a failure to parse throws with
        // the raw text.
        if ( response.statusCode != 200 ) {

            throw new Exception("Unexpect response code while running query "+
                    "status: "+ response.statusCode+
                    " Details: " + response.responseBody);
        }
        try {
            output = (JSONObject) JSONObject.parse(response.responseBody);
        }catch (Exception e) {
            throw new Exception(
                    "Unexpected query response from elasticsearch.  Error: "+
                     e.getMessage()+
                     " Details: " + response.responseBody);
        }

        logger.exiting(CLASS_NAME, METHOD_NAME);
        return output;
    }

    /**
     * Same search without a size parameter.
     */
    public JSONObject runQuery(String queryBody, String eventTypes,
            String searchType) throws Exception {
        return runQuery(queryBody, eventTypes, searchType, null);    
    }
    
    private void ensureNotInDevConsoleMode() throws Exception {
    }

    /**
     * Builds the full URL from protocol, host or hostOverride, port and path, then maps verb to a
     * request type. Any verb other than GET, POST, PUT, DELETE or HEAD throws. Headers, entity and
     * pooling come from the shared client, and the caller gets only status and body text.
     */
    protected ResponseWrapper send(String verb, String path, String body, boolean useChunkedEncoding) throws Exception {
        final String METHOD_NAME = "send";
        logger.entering(CLASS_NAME, METHOD_NAME);

        CloseableHttpResponse httpResponse = null;
        HttpEntity responseEntity = null;
        ResponseWrapper returnVal = new ResponseWrapper();
        try {

            // With hostOverride set, the second URL replaces the first and only the host changes.
            URL url = new URL(protocol, host, port, path);
            if (hostOverride != null) {
                url = new URL(protocol, hostOverride, port, path);
            }

            HttpRequestBase httpRequest = null;
            if ("GET".equals(verb)) {
                httpRequest = new HttpGet(url.toString());
            }
            else if ("POST".equals(verb)) {
                httpRequest = new HttpPost(url.toString());
            }
            else if ("PUT".equals(verb)) {
                httpRequest = new HttpPut(url.toString());
            }
            else if ("DELETE".equals(verb)) {
                httpRequest = new HttpDelete(url.toString());
            }
            else if ("HEAD".equals(verb)) {
                httpRequest = new HttpHead(url.toString());
            }
            else {
                throw new Exception("Unsupported HTTP command " + verb);
            }

            // Only POST and PUT carry a body, sent as UTF-8 JSON; the charset in the content type
            // matches the encoding used for the bytes.
            if (verb.equals("POST") || verb.equals("PUT")) {
                StringEntity reqEntity = new StringEntity(body, "UTF-8");
                reqEntity.setContentType("application/json"
                        + "; charset=UTF-8");
                if ( useChunkedEncoding ) {
                    reqEntity.setChunked(true);
                }
                ((HttpEntityEnclosingRequestBase) httpRequest).setEntity(reqEntity);
            }

            logger.fine("Sending " + verb + " request to " + url.toString());

            // Exceptions from execute or from reading the body propagate to the caller, after the
            // finally block below has run.
            httpResponse = HTTP_CLIENT.execute(httpRequest);

            responseEntity = httpResponse.getEntity();

            // A response without an entity, such as a HEAD reply, leaves responseBody null.
            if (responseEntity != null) {
                returnVal.responseBody = EntityUtils.toString(responseEntity,
                        "UTF-8");
            }

            StatusLine statusLine = httpResponse.getStatusLine();
            returnVal.statusCode = statusLine.getStatusCode();
                        
        }
        finally {
            // Consuming the entity before closing the response lets the pooled connection be
            // reused. Both calls accept null, which covers a failure before execute returned.
            EntityUtils.consume(responseEntity);

            IOUtils.closeQuietly(httpResponse);
        }

        logger.exiting(CLASS_NAME, METHOD_NAME);
        return returnVal;
    }

    /**
     * Holds only the status code and the decoded body text. statusCode stays 0 and responseBody
     * stays null if send never set them.
     */
    protected class ResponseWrapper {
        public int statusCode;
        public String responseBody;
    }

    /**
     * Every method is synchronized because the counters are updated after each insert and read by
     * getInsertStats, possibly from different threads.
     */
    private class StatsTracker {
        private boolean enabled;
        private long insertTotalCount;
        private long insertElapsedTime;
        
        public synchronized boolean isEnabled() {
            return this.enabled;
        }
        
        /**
         * Setting the flag also resets both counters, so each call starts a fresh measurement.
         */
        public synchronized void setEnabled(boolean _enabled) {
            this.enabled = _enabled;
            this.insertTotalCount = 0l;
            this.insertElapsedTime = 0l;
        }
        
        public synchronized void incrementInsertCountAndTime(long elapsedTime) {
            this.insertTotalCount++;
            this.insertElapsedTime += elapsedTime;
        }
        
        /**
         * The average uses integer division: 3 calls totalling 10 ms report 3 ms. With no calls
         * the average stays 0, avoiding division by zero.
         */
        public synchronized String getInsertStats() {
            long averageInsertTime = 0l;
            if ( insertTotalCount > 0 ) {
                averageInsertTime = insertElapsedTime/insertTotalCount;
            }
            return "Total api calls: "+insertTotalCount+".  Average insert time: "+averageInsertTime+"ms";
        }
    }
    
    /**
     * Calling this again restarts the counts from zero.
     */
    public void startStatTracking() {
        statsTracker.setEnabled(true);
    }
    
    public String getInsertStats() {
        return statsTracker.getInsertStats();
    }
    
    /**
     * Without VCAP_APPLICATION the result is false. With it but without VCAP_SERVICES the result
     * is true. With both, it is false when VCAP_SERVICES contains "AESearch" and true otherwise.
     */
    protected boolean isRunningInUserOrg() {
        boolean isUserOrg = true;
        if ( getenv("VCAP_APPLICATION") == null ) {
            isUserOrg = false;
        }
        else if ( getenv("VCAP_SERVICES") == null ) { 
            isUserOrg = true;
        }
        else if ( getenv("VCAP_SERVICES").contains("AESearch") ) {
            isUserOrg = false;
        }
        return isUserOrg;
    }
    
    /**
     * A null name returns null instead of calling System.getenv. The constructor,
     * isRunningInUserOrg and sendEventPath all read environment variables through this protected
     * method, so a subclass can supply its own values.
     */
    protected String getenv(String envVar) {
        String value = null;
        if ( envVar != null ) {
            value = System.getenv(envVar);
        }
        return value;
    }
    
    /**
     * Builds "/" + index + "/", then "apps/" + appId + "/" only in a user org with a non-null
     * appId, then postfix, then "/" + documentId when one is given.
     */
    protected String sendEventPath(String index, String postfix, 
            String appId, String documentId) {
        StringBuilder returnPath = new StringBuilder();
        returnPath.append("/");
        returnPath.append(index);
        returnPath.append("/");
        
        if ( this.isRunningInUserOrg() && appId != null ) {
           returnPath.append("apps");
           returnPath.append("/");
           returnPath.append(appId);
           
           returnPath.append("/");
        }
        returnPath.append(postfix);
        if ( documentId != null ) {
            returnPath.append("/");
            returnPath.append(documentId);
        }
        return returnPath.toString();
    }

    /**
     * Takes effect on the next request, since send reads hostOverride each time; passing null
     * reverts to host. The credentials scope was fixed in the constructor for host.
     */
    public void setHostOverride(String _hostOverride) {
       this.hostOverride = _hostOverride;
    }
}
