/*
 * Posts analytics data as JSON to a configured URL through an Apache Wink RestClient, using one
 * lazily created static instance. Whichever getInstance overload runs first fixes the URL and
 * credentials, and every later call returns that same object. send builds a fresh client per call,
 * adds Basic authentication only when credentials were encoded, and treats any status other than
 * 201 as a failure. The index and event-type operations throw NotImplementedException.
 */
package com.ibm.mbaas.analytics.sdk.internal;

import com.ibm.json.java.JSONObject;

import java.util.HashMap;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.NotImplementedException;
import org.apache.wink.client.ClientConfig;
import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.Resource;
import org.apache.wink.client.RestClient;
import org.apache.wink.client.handlers.BasicAuthSecurityHandler;

/**
 * Extension to AbstractAnalyticsConnection that sends analytics data using a Wink rest client
 */
public class AnalyticsWinkConnection extends AbstractAnalyticsConnection {

  private static final Logger logger = Logger.getLogger(AnalyticsWinkConnection.class.getName());

  /**
   * Stays null until the first getInstance call; both overloads are synchronized on the class, so
   * concurrent first calls create only one instance.
   */
  protected static AnalyticsWinkConnection singleton = null;

  public synchronized static AnalyticsWinkConnection getInstance() {
    if (singleton == null) {
      singleton = new AnalyticsWinkConnection();

      // Set default connection and credentials, suitable for local development
      singleton.analyticsForwardUrl = "http://localhost:10080/ralsalor-analytics-service/data";
      singleton.analyticsUsername = "admin";
      singleton.analyticsPassword = "admin";
      String credentials = singleton.analyticsUsername + ":" + singleton.analyticsPassword;
      // encodedCredentials holds Base64 of "username:password" using the platform default charset;
      // send only checks whether it is non-null to decide on authentication.
      singleton.encodedCredentials = Base64.encodeBase64String(credentials.getBytes());

      logger.info("Using default username, password, URL for analytics server " + singleton.analyticsForwardUrl);
    }

    return singleton;
  }

  /**
   * Arguments take effect only on the first call; afterwards they are ignored with a warning, and
   * a null URL is rejected only when it would actually be used.
   */
  public synchronized static AnalyticsWinkConnection getInstance(String url, String username, String password) {
    if (singleton != null) {
      logger.warning("AnalyticsWinkConnection already initialized so the following configuration has not been set: URL = "
          + url + ", username = " + username + ", password <not logged>");
    } else {
      if (url == null)
        throw new IllegalArgumentException("URL can not be null");
      singleton = new AnalyticsWinkConnection();
      singleton.analyticsForwardUrl = url;
      singleton.analyticsUsername = username;
      singleton.analyticsPassword = password;
      // If either value is null, encodedCredentials stays unset and send posts without
      // authentication.
      if (singleton.analyticsUsername != null && singleton.analyticsPassword != null) {
        String credentials = singleton.analyticsUsername + ":" + singleton.analyticsPassword;
        singleton.encodedCredentials = Base64.encodeBase64String(credentials.getBytes());
      } else {
        logger.warning("Username and/or password for analytics has not been set. Analytics will not be forwarded unless security has been manually disabled in the Analytics console.");
      }
    }

    return singleton;
  }

  @Override
  public JSONObject getAllEventTypes() throws Exception {
    throw new NotImplementedException();
  }

  @Override
  public boolean checkIndexExists() throws Exception {
    throw new NotImplementedException();
  }

  @Override
  public boolean checkIndexExists(String tenant) throws Exception {
    throw new NotImplementedException();
  }

  @Override
  public boolean checkEventTypeExists(String eventTypeName) throws Exception {
    throw new NotImplementedException();
  }

  @Override
  public void createEventTypes(HashMap<String, JSONObject> eventTypes) throws Exception {
    throw new NotImplementedException();
  }

  @Override
  public void createEventType(String eventTypeName, String eventTypeSchema) throws Exception {
    throw new NotImplementedException();
  }

  @Override
  public void deleteEventType(String eventTypeName) throws Exception {
    throw new NotImplementedException();
  }

  @Override
  public void createIndex(String index) throws Exception {
    throw new NotImplementedException();
  }

  @Override
  protected void send(String body) throws Exception {
    ClientConfig config = new ClientConfig();
    if (encodedCredentials != null) {
      BasicAuthSecurityHandler basicAuthSecHandler = new BasicAuthSecurityHandler();
      // Reads the credentials from the shared singleton rather than this object; they are the same
      // object whenever it was created through getInstance.
      basicAuthSecHandler.setUserName(singleton.analyticsUsername);
      basicAuthSecHandler.setPassword(singleton.analyticsPassword);
      // Allows the Basic auth handler to send credentials over plain http URLs, such as the
      // localhost default.
      basicAuthSecHandler.setSSLRequired(false);

      config.handlers(basicAuthSecHandler);
    }
    /**
     * Swap in the Wink classloader as the context classloader while the client is created
     */
    ClassLoader savedClassLoader = Thread.currentThread().getContextClassLoader();
    // Client construction runs with Wink's own class loader as the thread context loader; the
    // finally block restores the caller's loader even if construction throws.
    Thread.currentThread().setContextClassLoader(RestClient.class.getClassLoader());
    RestClient client = null;
    try {
      client = new RestClient(config);
    } finally {
      Thread.currentThread().setContextClassLoader(savedClassLoader);
    }

    Resource resource = client.resource(analyticsForwardUrl).contentType("application/json");
    ClientResponse response = resource.post(body);
    // A null response is accepted without error; the status is checked only when a response
    // exists.
    if (response != null) {
      int statusCode = response.getStatusCode();
      logger.fine("sendDataToURL target server response code: " + statusCode);
      // The body is consumed before the status check, so it is released even when the exception
      // below is thrown.
      response.consumeContent();
      // Only 201 counts as success; a 200 reply still throws.
      if (statusCode != 201)
        throw new IllegalStateException("Unexpected status code from POST of analytics data: " + statusCode);
    }
  }

}
