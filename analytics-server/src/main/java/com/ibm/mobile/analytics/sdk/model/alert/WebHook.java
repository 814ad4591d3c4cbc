/*
 * Holds one alert action that POSTs the alert notification as JSON to a configured URL. Action's
 * JSON annotations pick this class by the "type" value "webhook", which getType supplies. The
 * no-argument constructor and the setters let it be filled one property at a time. execute opens a
 * connection, adds the headers and any basic credentials, writes the notification body and then
 * logs the response code. An I/O failure is logged as a warning instead of being thrown.
 */
package com.ibm.mobile.analytics.sdk.model.alert;

import com.ibm.mobile.analytics.sdk.model.AlertNotification;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;

/**
 * An alert action that POSTs the alert notification as JSON to a URL.
 */
public class WebHook extends Action {
	private static final String CLASS_NAME = WebHook.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	/** The kind of action in the JSON of an alert definition */
	public static final String TYPE = "webhook";

	/** How the web hook authenticates to its URL */
	public static enum AuthType {
		/**
		 * The only scheme; a null authType sends no Authorization header.
		 */
		BASIC
	}

	private String description;
	private URL url;
	private String username;
	private String password;
	private AuthType authType;
	/**
	 * Extra request headers; null means none are added.
	 */
	private Map<String, String> headers;

	public WebHook() {}

	public WebHook(String id, String description, URL url, String username, String password, AuthType authType, Map<String, String> headers) {
		setId(id);
		this.description = description;
		this.url = url;
		this.username = username;
		this.password = password;
		this.authType = authType;
		this.headers = headers;
	}

	/**
	 * POSTs the notification JSON to the URL with the headers, and with basic authentication for {@link AuthType#BASIC}.
	 */
	@Override
	public void execute(AlertNotification notification) {
		try {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// Each of these waits ends with an IOException after 30 seconds, which the catch below
			// logs.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			// Set before the custom headers, so a custom Content-Type header replaces this one.
			connection.setRequestProperty("Content-Type", "application/json");
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			// Set after the custom headers, so an Authorization entry in headers is overwritten
			// for BASIC.
			if (authType == AuthType.BASIC) {
				// For example user "u" and password "p" give "u:p", which is sent as "Basic dTpw".
				String userCredentials = username + ":" + password;
				connection.setRequestProperty("Authorization", "Basic " + Base64.encodeBase64String(userCredentials.getBytes(StandardCharsets.UTF_8)));
			}
			try {
				try (OutputStream os = connection.getOutputStream()) {
					// The body must be written and the stream closed before getResponseCode, which
					// sends the request and waits for the answer.
					os.write(notification.toJSONObject().serialize().getBytes(StandardCharsets.UTF_8));
				}
				// Any status, including an error status, is only logged at FINE and is not
				// reported to the caller.
				int responseCode = connection.getResponseCode();
				logger.logp(Level.FINE, CLASS_NAME, "execute", "Web hook " + getId() + " returned " + responseCode);
			} finally {
				// Runs even when writing or reading fails, so the connection is released on every
				// path.
				connection.disconnect();
			}
		} catch (IOException e) {
			// A failed hook is logged and swallowed, so the caller goes on whether or not the POST
			// worked.
			logger.logp(Level.WARNING, CLASS_NAME, "execute", "Web hook " + getId() + " failed to POST to " + url, e);
		}
	}

	/**
	 * Supplies the "type" property that Action's annotations read to choose this class.
	 */
	public String getType() {
		return TYPE;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public URL getUrl() {
		return url;
	}

	public void setUrl(URL url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public AuthType getAuthType() {
		return authType;
	}

	public void setAuthType(AuthType authType) {
		this.authType = authType;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}
}
