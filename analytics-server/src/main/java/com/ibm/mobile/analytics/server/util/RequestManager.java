/*
 * Builds an HttpConnection to the remote datastore from the datastore_url, datastore_username and
 * datastore_password settings, and forwards GET, POST and PUT calls to it. The connection sits in
 * a static field set by the constructor, and each wrapper turns any failure into a printed stack
 * trace and a null response.
 */
package com.ibm.mobile.analytics.server.util;

import com.ibm.mobile.analytics.server.util.config.Settings;

import java.net.MalformedURLException;
import java.net.URL;

public class RequestManager {

    private static RequestManager instance = null;
    private static HttpConnection connection = null;

    public static RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    public RequestManager() {
        // Read the remote datastore attributes from settings
        String remoteURL = (String) Settings.getInstance().getSettings().get("datastore_url");
        if (remoteURL != null) {

            // Parse the URL
            try {
                URL url = new URL(remoteURL);
                String protocol = url.getProtocol();
                String host = url.getHost();
                // getPort returns -1 when the URL names no port, which HttpConnection then treats
                // as the protocol default.
                int port = url.getPort();
                String username = (String) Settings.getInstance().getSettings().get("datastore_username");
                String password = (String) Settings.getInstance().getSettings().get("datastore_password");
                connection = new HttpConnection(protocol, host, port, username, password);
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * If no datastore_url was set, connection is null, the call throws inside the try, and null is
     * returned.
     */
    public HttpConnection.HttpResponse doPost(String path, String data) {
        try {
            return connection.doPost(path, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public HttpConnection.HttpResponse doGet(String path) {
        try {
            return connection.doGet(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public HttpConnection.HttpResponse doPut(String path, String data) {
        try {
            return connection.doPut(path, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True only once a constructor has read a datastore_url and built the connection.
     */
    public boolean usingRemoteConnection() {
        return (connection != null);
    }
}
