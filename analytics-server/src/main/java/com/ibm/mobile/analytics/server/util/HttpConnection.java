/*
 * Sends GET, POST and PUT requests to one fixed protocol, host and port through an Apache
 * HttpClient backed by a pooled connection manager, with optional basic credentials. Each do
 * method builds the full URL from the stored endpoint and the given path, then hands the request
 * to makeRequest. makeRequest attaches any JSON body, executes the request, copies status and body
 * into an HttpResponse and releases the connection. Any exception is printed and turns into a null
 * result rather than being thrown.
 */
package com.ibm.mobile.analytics.server.util;

import java.net.URL;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

public class HttpConnection {

    /**
     * The pool is the same object the client is built with, so the limit set on it afterwards in
     * the constructor still applies to that client's requests.
     */
    private PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
    private CloseableHttpClient httpclient = null;
    private String host = null;
    private Integer port = null;
    private String protocol = "http";
    
    /**
     * Cap on total pooled connections across all routes.
     */
    private int MAX_CONNECTIONS = 100;

    public HttpConnection(String protocol, String host, Integer port) {
    	this(protocol, host, port, null, null);
    }

    /**
     * Credentials are registered only when both username and password are non-null, and are scoped
     * to this host and port; a port of -1 in AuthScope matches any port.
     */
    public HttpConnection(String protocol, String host, Integer port, String username, String password) {
        if (host != null && port != null) {
            this.host = host;
            this.port = port;
            this.protocol = protocol;
            if ((username != null)&&(password != null)) {
            	CredentialsProvider credsProvider = new BasicCredentialsProvider();
            	credsProvider.setCredentials(
            	    new AuthScope(this.host, this.port),
            	    new UsernamePasswordCredentials(username, password));
            	
	            httpclient = HttpClients.custom().setConnectionManager(cm)
	            		.setDefaultCredentialsProvider(credsProvider)
	            		.build();
            } else	{
	            httpclient = HttpClients.custom().setConnectionManager(cm)
	            		.build();
            }
            cm.setMaxTotal(MAX_CONNECTIONS);
            cm.closeExpiredConnections();
        } else {
            throw new IllegalArgumentException("host and port cannot be null");
        }
    }

    public HttpResponse doGet(String path) throws Exception {
        HttpResponse httpResponse = null;

        try {
            URL url = new URL(protocol, host, port, path);            
            HttpGet httpget = new HttpGet(url.toString());
            return  makeRequest(httpget, path, null);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return httpResponse;
    }

    public HttpResponse doPost(String path, String data) throws Exception {
        HttpResponse httpResponse = null;

        try {
            URL url = new URL(protocol, host, port, path);            
            HttpPost httppost = new HttpPost(url.toString());
            return  makeRequest(httppost, path, data);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return httpResponse;
    }

    public HttpResponse doPut(String path, String data) throws Exception {
        HttpResponse httpResponse = null;

        try {
            URL url = new URL(protocol, host, port, path);            
            HttpPut httpput = new HttpPut(url.toString());
            return  makeRequest(httpput, path, data);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return httpResponse;
    }

    /**
     * Only POST and PUT pass data; a non-null body on a GET would fail the cast below and end in a
     * null result.
     */
    private HttpResponse makeRequest(HttpRequestBase requestBase, String path, String data) throws Exception {
        HttpResponse httpResponse = null;

        try {
            if (data != null) {
                StringEntity reqEntity = new StringEntity(data, "UTF-8");
                reqEntity.setContentType("application/json; charset=UTF-8");

                // Send the request body with chunked transfer encoding
                reqEntity.setChunked(true);
                ((HttpEntityEnclosingRequestBase)requestBase).setEntity(reqEntity);
                
            }
            CloseableHttpResponse response = httpclient.execute(requestBase);
            try {
                // The body is read into the response object before the finally block, because
                // consuming the entity and closing the response ends the stream and returns the
                // connection to the pool.
                httpResponse = new HttpResponse(response);
            } finally {
                EntityUtils.consume(response.getEntity());
                response.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return httpResponse;
    }
    
    public class HttpResponse {
        private String responseString = null;
        private Integer status = null;

        /**
         * Copies the status and the whole UTF-8 body so the object stays usable after the
         * underlying response is closed; if reading fails, fields already set are kept and the
         * rest stay null.
         */
        public HttpResponse(CloseableHttpResponse response) {
            try {
                status = response.getStatusLine().getStatusCode();
                responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public String getResponseString() {
            return responseString;
        }

        public int getStatus() {
            return status;
        }
    }
}
