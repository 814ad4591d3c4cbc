package com.ibm.mobile.services.core.plugins.http.impl;

import com.ibm.mobile.services.core.plugins.PelmeRixBasePlugin;
import com.ibm.mobile.services.core.plugins.http.IBMURLConnectionConfigurator;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * Base URLConnectionConfigurator meant to be extended by subclasses that customize created connections.
 */
public abstract class IBMBaseURLConnectionConfigurator extends PelmeRixBasePlugin implements IBMURLConnectionConfigurator {

    /**
     * {@link #openURLConnection(URL)} is invoked on argument <code>url</code> and the
     * matching configuration callback is invoked on the result.
     */
    @Override
    public final URLConnection getURLConnection(URL url) throws IOException {
        URLConnection urlConnection = openURLConnection(url);
        if (urlConnection instanceof HttpsURLConnection) {
            configureHttpsURLConnection((HttpsURLConnection)urlConnection);
        } else if (urlConnection instanceof HttpURLConnection) {
            configureHttpURLConnection((HttpURLConnection)urlConnection);
        }
        return urlConnection;
    }

	/**
	 * Opens a connection for URL entity provided by argument url. Subclasses can override
	 * this in order to create {@link URLConnection}s differently.
	 * 
	 * @param url URL to open a {@link URLConnection} for
	 * @see URL#openConnection()
	 * 
	 * @return The value returned by calling {@link URL#openConnection()} on argument url.
	 * @throws IOException 
	 */
    public URLConnection openURLConnection(URL url) throws IOException {
		return url.openConnection();
    }

    /**
     * Allows subclasses to apply modifications to created {@link HttpURLConnection} objects
     * any way they feel is appropriate. 
     * 
     * @param httpURLConnection the connection that was created by {@link #openURLConnection(URL)}
     *                          or opened from a URL.
     */
    public void configureHttpURLConnection(HttpURLConnection httpURLConnection) {
    }

    /**
     * Allows subclasses to apply modifications to created {@link HttpsURLConnection} objects
     * any way they feel is appropriate. For HTTPS connections this method is invoked instead of
     * {@link #configureHttpURLConnection(HttpURLConnection)}.
     * 
     * @param httpsURLConnection the connection that was created by {@link #openURLConnection(URL)}
     *                          or opened from a URL.
     */
    public void configureHttpsURLConnection(HttpsURLConnection httpsURLConnection) {
    }

}
