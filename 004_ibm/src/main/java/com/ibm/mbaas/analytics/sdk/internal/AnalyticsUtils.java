/*
 * Builds Apache HttpClient builders that share fixed connect and socket timeouts, optional Basic
 * authentication and disabled cookie handling, and works out the application's domain suffix from
 * the Cloud Foundry environment. getPoolingHttpBuilder starts from getDefaultHttpBuilder's result
 * and swaps its single-connection manager for a pool, so both kinds of client get the same auth,
 * cookie and timeout settings. The timeouts are static fields that are read each time a builder is
 * created.
 */
package com.ibm.mbaas.analytics.sdk.internal;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.logging.Logger;

import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.cookie.CookieSpecProvider;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.cookie.BrowserCompatSpecFactory;
import org.apache.http.impl.cookie.IgnoreSpecFactory;

/**
 * A class with common mediation handler utilities for Analytics
 */
@SuppressWarnings("deprecation")
public class AnalyticsUtils implements ConstantsAnalytics {
  private static final String CLASS_NAME = AnalyticsUtils.class.getName();

  private final static Logger logger = Logger.getLogger(CLASS_NAME);

  /**
   * 120000 ms is a two-minute limit for opening a connection.
   */
  private static int connection_timeout = 120000;  // milliseconds
  /**
   * 7200000 ms lets a read wait up to two hours between packets.
   */
  private static int socket_timeout = 7200000;     // milliseconds

  /**
   * Get a HTTP builder with basic authentication.
   *
   * @param basicAuthCredentials - username and password credentials for basic authentication.
   *                             Use null if BA is not needed.
   * @return HTTPClientBuilder instance
   */
  public static HttpClientBuilder getDefaultHttpBuilder(CredentialsProvider basicAuthCredentials) {
    final String METHOD_NAME = "getDefaultHttpBuilder";
    logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { basicAuthCredentials });

    HttpClientBuilder clientBuilder = HttpClientBuilder.create();
    // Basic scheme and credentials are registered only when a provider is given; with null the
    // builder keeps its own defaults for both.
    if (basicAuthCredentials != null) {
      clientBuilder.setDefaultAuthSchemeRegistry(RegistryBuilder.<AuthSchemeProvider>create().register("Basic",
          new BasicSchemeFactory()).build());
      clientBuilder.setDefaultCredentialsProvider(basicAuthCredentials);
    }
    clientBuilder.setDefaultCookieSpecRegistry(RegistryBuilder.<CookieSpecProvider>create()
        .register("compatibility", new BrowserCompatSpecFactory()).register("ignoreCookies",
            new IgnoreSpecFactory()).build());
    // Cookie management is turned off after the registry is set, so no cookies are kept between
    // requests.
    clientBuilder.disableCookieManagement();
    // This manager holds a single connection; callers that need concurrent requests use
    // getPoolingHttpBuilder, which replaces it.
    clientBuilder.setConnectionManager(new BasicHttpClientConnectionManager());

    RequestConfig config = RequestConfig.custom()
      .setSocketTimeout(socket_timeout)
      .setConnectTimeout(connection_timeout)
      .build();

    clientBuilder.setDefaultRequestConfig(config);
    logger.exiting(CLASS_NAME, METHOD_NAME, clientBuilder);
    return clientBuilder;
  }

  /**
   * Create a HTTP client builder utilizing connection pooling.
   */
  public static HttpClientBuilder getPoolingHttpBuilder(CredentialsProvider basicAuthCredentials,
      int connectionsPerRoute, int connectionsTotal) throws Exception {
    final String METHOD_NAME = "getPoolingHttpBuilder";
    logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { basicAuthCredentials, connectionsPerRoute, connectionsTotal });

    // Reusing the default builder keeps the auth, cookie and timeout settings identical; only the
    // connection manager is replaced below.
    HttpClientBuilder clientBuilder = AnalyticsUtils.getDefaultHttpBuilder(basicAuthCredentials);

    PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
    // Per-route and total caps work together, e.g. 10 per route and 50 total allows at most 10
    // concurrent connections to one host and 50 across all hosts.
    cm.setDefaultMaxPerRoute(connectionsPerRoute);
    cm.setMaxTotal(connectionsTotal);

    // With connection state disabled, pooled connections are not tied to a user token, so any
    // request can reuse any idle connection.
    clientBuilder.setConnectionManager(cm).disableAuthCaching().disableConnectionState();

    logger.exiting(CLASS_NAME, METHOD_NAME, clientBuilder);
    return clientBuilder;
  }

  /**
   * Returns the text from the first dot of the first entry in VCAP_APPLICATION's uris, e.g.
   * "myapp.example.net" gives ".example.net"; without that variable it uses TEST_DOMAIN with a dot
   * prepended, and otherwise the built-in default. A parse error, missing or empty uris, or a name
   * with no dot is wrapped in the thrown Exception.
   */
  public static String obtainDomain() throws Exception {
    String domain = ".stage1.ng.bluemix.net";
    try {
      String vcap = System.getenv("VCAP_APPLICATION");
      if (vcap != null) {
        JSONObject vcapJson = (JSONObject) JSONObject.parse(vcap);
        JSONArray uriArray = (JSONArray) vcapJson.get("uris");
        String fullName = (String) uriArray.get(0);
        int ind = fullName.indexOf('.');
        domain = fullName.substring(ind);
      }
      // Check to see if we're running in a unit test and use the test domain
      else if (System.getProperty("TEST_DOMAIN") != null) {
        // TEST_DOMAIN is consulted only when VCAP_APPLICATION is absent.
        domain = "." + System.getProperty("TEST_DOMAIN");
      }
    } catch (Exception vcapException) {
      throw new Exception("Error accessing VCAP_APPLICATION data.", vcapException);
    }

    return domain;
  }

}
