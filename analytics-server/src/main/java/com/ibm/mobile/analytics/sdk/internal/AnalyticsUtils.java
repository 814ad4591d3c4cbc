package com.ibm.mobile.analytics.sdk.internal;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.resources.MobileAnalyticsResourceBundle;

import java.util.logging.Logger;

import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.CookieSpecs;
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
 * Helper functions for dealing with Analytics SDK connectivity
 * 
 */
public class AnalyticsUtils {

	private static final String CLASS_NAME = AnalyticsUtils.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	private static int connection_timeout = 120000;
	private static int socket_timeout = 7200000;

	/**
	 * Builder function for HttpComponents library
	 * 
	 * @param basicAuthCredentials
	 *            credentials to attach to the session
	 * @return a new HttpClientBuilder
	 */
	public static HttpClientBuilder getDefaultHttpBuilder(CredentialsProvider basicAuthCredentials) {
		final String METHOD_NAME = "getDefaultHttpBuilder";
		logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { basicAuthCredentials });
		
		HttpClientBuilder clientBuilder = HttpClientBuilder.create();

		// add authentication to the client if provided
		if (basicAuthCredentials != null) {
			clientBuilder.setDefaultAuthSchemeRegistry(RegistryBuilder.<AuthSchemeProvider> create()
					.register(AuthSchemes.BASIC, new BasicSchemeFactory() ).build());
			clientBuilder.setDefaultCredentialsProvider(basicAuthCredentials);
		}

		// make sure no default cookie management sticks around
		clientBuilder.setDefaultCookieSpecRegistry(RegistryBuilder.<CookieSpecProvider> create()
				.register(CookieSpecs.BROWSER_COMPATIBILITY, new BrowserCompatSpecFactory())
				.register(CookieSpecs.IGNORE_COOKIES, new IgnoreSpecFactory()).build());
		clientBuilder.disableCookieManagement();

		// use a basic single-connection manager by default
		clientBuilder.setConnectionManager(new BasicHttpClientConnectionManager());
		
		RequestConfig config = RequestConfig.custom()
		        .setSocketTimeout(socket_timeout)
		        .setConnectTimeout(connection_timeout).build();
		clientBuilder.setDefaultRequestConfig(config);
		
		logger.exiting(CLASS_NAME, METHOD_NAME, clientBuilder);

		return clientBuilder;
	}

	/**
	 * Build pooling http builder for session based apps
	 * 
	 * @param basicAuthCredentials
	 *            credentials to attach to the session
	 * @return new HttpComponents builder
	 */
	public static HttpClientBuilder getPoolingHttpBuilder(CredentialsProvider basicAuthCredentials, 
			int connectionsPerRoute, int connectionsTotal) throws Exception {
		final String METHOD_NAME = "getPoolingHttpBuilder";
		logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { basicAuthCredentials, 
		                                                        connectionsPerRoute, 
		                                                        connectionsTotal });
		
		HttpClientBuilder clientBuilder = null;
		
		// first set the default config for the builder
		clientBuilder = getDefaultHttpBuilder(basicAuthCredentials);
				
		// set the connection manager to be pooling http manager
		PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
		cm.setDefaultMaxPerRoute(connectionsPerRoute);
		cm.setMaxTotal(connectionsTotal);
		clientBuilder.setConnectionManager(cm)
					.disableAuthCaching()
					.disableConnectionState();
				 		
		logger.exiting(CLASS_NAME, METHOD_NAME, clientBuilder);
		return clientBuilder;
	}

	/**
	 * Obtain the domain string from the VCAP environment variable
	 * 
	 * @return String representing the domain
	 */
	public static String obtainDomain() throws Exception {
		String domain = ".stage1.ng.bluemix.net";
		try {
			String vcap = System.getenv("VCAP_APPLICATION");
			if (vcap != null) {
				JSONObject vcapJson = JSONObject.parse(vcap);
				JSONArray uriArray = (JSONArray) vcapJson.get("uris");
				String fullName = (String) uriArray.get(0);
				domain = fullName.substring(fullName.indexOf('.'));
			} else if (System.getProperty("TEST_DOMAIN") != null) {
				domain = "." + System.getProperty("TEST_DOMAIN");
			}

		} catch (Exception e) {
			throw new Exception(MobileAnalyticsResourceBundle.getString("MSAN002E"), e);
		}

		return domain;
	}

	public static boolean isOnBluemix() {
		return (System.getenv("VCAP_APPLICATION") != null);
	}

}
