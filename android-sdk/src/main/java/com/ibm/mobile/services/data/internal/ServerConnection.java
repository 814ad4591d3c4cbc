/*
 * Sends data-service requests to one base URL over HTTP and turns the replies into a client id,
 * file metadata, file contents or key-value records. Each of the nine request methods first calls
 * stop() to drop the previous connection. It then builds a request through the CLClientManager
 * transport with the same timeout and headers, invokes it, and stores the returned
 * HttpURLConnection in mHttpConn under mHttpConnSync so that stop() on another thread can
 * disconnect it. The body is read fully into bytes, and when a connection object is present any
 * status other than 200 becomes an IBMDataFileException. Lists are parsed from a JSON array in the
 * body, while single records are parsed from the JSON in the x-metadata or x-keyvalue response
 * header; the client id returned by connect is what the other methods take as pClientId.
 */
package com.ibm.mobile.services.data.internal;

import android.net.Uri;

import com.ibm.mobile.services.data.IBMDataFile;
import com.ibm.mobile.services.data.IBMDataFileException;
import com.ibm.mobile.services.data.IBMDataStorageProvider;
import com.ibm.mobile.services.data.file.internal.CLConnectionResponse;
import com.ibm.mobile.services.data.file.internal.ICLConnectionBuilder;
import com.ibm.mobile.services.data.file.internal.ICLConnectionInvocation;
import com.ibm.mobile.services.data.file.internal.ICLHttpTransport;
import com.ibm.mobile.services.data.internal.nls.ResBundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds a fixed base URL and timeout for all its requests, and tracks at most one
 * live connection at a time in mHttpConn, replacing it on each request.
 */
final class ServerConnection {
	/**
	 * Sent as the User-Agent header on every request, whatever the method.
	 */
	private static final String USER_AGENT_VALUE = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.3) Gecko/20090824 Firefox/3.5.3 (.NET CLR 3.5.30729)"; //$NON-NLS-1$
	
	/**
	 * Names of the query, form and multipart fields the server reads; the type field selects what
	 * a GET returns, using the values "metadatas", "keyvalues" or "file".
	 */
	private static final String PARAM_TYPE = "type"; //$NON-NLS-1$
	private static final String PARAM_STORAGE_TYPE = "storagetype"; //$NON-NLS-1$
	private static final String PARAM_USERID = "userid"; //$NON-NLS-1$
	private static final String PARAM_APPID = "appid"; //$NON-NLS-1$
	private static final String PARAM_CLIENTID = "clientid"; //$NON-NLS-1$
	private static final String PARAM_PARAMETERS = "params"; //$NON-NLS-1$
	private static final String PARAM_FILE = "file"; //$NON-NLS-1$
	
	/**
	 * Response headers whose single value is the JSON of the record a request acted on;
	 * getResponseHeaderValue matches these names regardless of case.
	 */
	private static final String METADATA_HEADER = "x-metadata"; //$NON-NLS-1$
	private static final String KEYVALUE_HEADER = "x-keyvalue"; //$NON-NLS-1$
	
	/**
	 * Base endpoint for every call: GET and DELETE requests append query parameters to it, while
	 * POST requests are sent to it unchanged.
	 */
	private final String mURL;
	/**
	 * Passed unchanged to every connection builder through setTimeout.
	 */
	private final int mTimeout;
	/**
	 * Connection of the most recent request, set after each invoke and cleared only by stop();
	 * every access goes through mHttpConnSync.
	 */
	private HttpURLConnection mHttpConn;
	
	/**
	 * Private lock object, so that only the code in this class synchronizes on it when handing
	 * mHttpConn between a request thread and a stop() caller.
	 */
	private final Object mHttpConnSync = new Object();
	
	/**
	 * Values parsed from the connect reply; mMQTTHost stays null and mMQTTPort stays 0 when the
	 * server omits those fields.
	 */
	static final class ConnectResult {
		String mClientId;
		String mMQTTHost;
		int mMQTTPort;
	}
	
	/**
	 * Only stores the settings; no network activity happens until a request method runs.
	 */
	ServerConnection(String pURL, int pTimeout) {
		mURL = pURL;
		mTimeout = pTimeout;
	}
	
	/**
	 * Disconnects and forgets the held connection; a second call finds null and does nothing, so
	 * calling it at the start of each request is harmless even when nothing is open.
	 */
	void stop() {
		synchronized(mHttpConnSync) {
			if (mHttpConn != null) {
				mHttpConn.disconnect();
				mHttpConn = null;
			}
		}
	}
	
	/**
	 * Scans every header entry rather than looking up one key, so that a header sent as
	 * "X-Metadata" still matches "x-metadata". HttpURLConnection lists the status line under a
	 * null key, which the null check skips. Returns the first value of the first matching entry,
	 * or null when the header is absent or has no values.
	 */
	private static String getResponseHeaderValue(HttpURLConnection pConn, String pHeaderName) {
		Map<String, List<String>> map = pConn.getHeaderFields();
		for(Map.Entry<String, List<String>> entry : map.entrySet()) {
			String key = entry.getKey();
			if (key != null && key.equalsIgnoreCase(pHeaderName)) {
				List<String> values = entry.getValue();
				if (values.isEmpty()) {
					return null;
				}
				return values.get(0);
			}
		}
		return null;
	}
	
	/**
	 * Registers the user and application with the server by POSTing a form-encoded body, then
	 * reads clientId and the optional MQTT host and port from a JSON object in the reply body.
	 */
	ConnectResult connect(IBMDataStorageProvider pProvider, String pUserId, String pApplicationId) throws IBMDataFileException {
		stop();
		try {
			// Provider-specific settings are forwarded as one JSON string; a null map sends "{}".
			Map<String, Object> params = pProvider.getConnectionParameters();
			org.json.JSONObject json = new org.json.JSONObject();
			if (params != null) {
				try {
					Set<String> keys = params.keySet();
					for(String key : keys) {
						// org.json rejects a null key or a non-finite number such as NaN with a
						// JSONException, which is wrapped below.
						json.put(key, params.get(key));
					}
				} catch (JSONException e) {
					throw new IBMDataFileException("com.ibm.cloud.network", e);
				}
			}
			
			// Capacity 4 matches the four fields added next, so the list never grows.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair(PARAM_STORAGE_TYPE, pProvider.getType()));
			nameValuePairs.add(new BasicNameValuePair(PARAM_USERID, pUserId));
			nameValuePairs.add(new BasicNameValuePair(PARAM_APPID, pApplicationId));
			nameValuePairs.add(new BasicNameValuePair(PARAM_PARAMETERS, json.toString()));
	        // The entity encodes the pairs as key=value joined by "&"; its constructor can throw
	        // UnsupportedEncodingException, an IOException that the outer catch wraps.
	        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
	        
	        // The entity supplies its own Content-Type, and possibly Content-Encoding; both are
	        // copied onto the request only when present.
	        Header contentEncoding = entity.getContentEncoding();
	        Header contentType = entity.getContentType();
	        // The body is already fully built, so its length is known up front and sent as
	        // Content-Length below.
	        long length = entity.getContentLength();
	        
	        // A fresh builder is taken from the shared transport for each request, so no request
	        // settings carry over between calls.
	        ICLHttpTransport transport = CLClientManager.getHttpTransport();
            ICLConnectionBuilder connectionBuilder = transport.newBuilder();
            connectionBuilder.setUrl(new URL(mURL));
            connectionBuilder.setTimeout(mTimeout);
            connectionBuilder.setMethod("POST"); //$NON-NLS-1$
            connectionBuilder.setHeader("User-Agent", USER_AGENT_VALUE); //$NON-NLS-1$
            connectionBuilder.setHeader("Connection", "Keep-Alive"); //$NON-NLS-1$ //$NON-NLS-2$
            connectionBuilder.setHeader("Content-Length", Long.toString(length)); //$NON-NLS-1$
            if (contentEncoding != null) {
            	connectionBuilder.setHeader(contentEncoding.getName(), contentEncoding.getValue());
            }
            if (contentType != null) {
            	connectionBuilder.setHeader(contentType.getName(), contentType.getValue());
            }
            
            // The entity's content stream becomes the request body that the transport writes when
            // invoke runs.
            connectionBuilder.setContentStreamData(entity.getContent());

            // A null from build or from invoke is turned into an exception with a message from
            // ResBundle, rather than being passed to the caller.
            ICLConnectionInvocation invocation = connectionBuilder.build();
            if (invocation == null) {
            	throw new IBMDataFileException("com.ibm.cloud.network",ResBundle.getString(8));
            }

            CLConnectionResponse response = invocation.invoke();
            if (response == null) {
            	throw new IBMDataFileException("com.ibm.cloud.network",ResBundle.getString(9));
            }
			
            // Transport failures come back inside the response instead of being thrown, so they
            // are rethrown here as IBMDataFileException.
            Exception error = response.getError();
            if (error != null) {
            	throw new IBMDataFileException("com.ibm.cloud.network",error);
            }

            InputStream is = response.getResponse();
            // The connection is published before the body is read, so a stop() from another thread
            // during a slow read can disconnect it.
            HttpURLConnection httpConn = response.getConnection();
            synchronized(mHttpConnSync) {
            	mHttpConn = httpConn;
            }
            // Starts empty so that a missing body still yields a byte array; for connect, parsing
            // "" as JSON then fails with a JSONException.
            byte[] result = new byte[0];
            if (is != null) {
            	try {
            		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            		byte[] buf = new byte[4096];
            		int numRead = 0;
                    // Copies in 4096-byte chunks until read returns -1; a 10000-byte body takes
                    // three reads of 4096, 4096 and 1808 bytes.
                    while ((numRead = is.read(buf)) != -1) {
                    	bytesOut.write(buf, 0, numRead);
                    }
                    result = bytesOut.toByteArray();
            	}
            	finally {
            		// The stream is closed even if a read throws; that IOException still reaches
            		// the outer catch.
            		if (is != null) {
            			is.close();
            		}
            	}
            }
            
            // With no connection object there is no status to check, so the body is parsed as it
            // is.
            if (httpConn != null) {
                int statusCode = httpConn.getResponseCode();
                if (statusCode != HttpURLConnection.HTTP_OK) {
                	String msg = null;
                	// Prefers the server's body as the error text and falls back to the reason
                	// phrase, such as "Not Found" for a 404; the numeric status is kept in the
                	// exception.
                	if (result != null && result.length > 0) {
                		msg = new String(result, "UTF8"); //$NON-NLS-1$
                	}
                	else {
                		msg = httpConn.getResponseMessage();
                	}
                	throw new IBMDataFileException("com.ibm.cloud.network", msg, null, statusCode);
                }
            }

        	try {
        		// The body must be a JSON object; getString throws a JSONException when clientId
        		// is missing, so a 200 reply without it still fails.
        		JSONObject obj = new JSONObject(new String(result, "UTF-8")); //$NON-NLS-1$
        		ConnectResult cResult = new ConnectResult();
        		cResult.mClientId = obj.getString("clientId"); //$NON-NLS-1$
        		// optString returns the null default when MQTTHOST is absent, and optInt returns 0
        		// when MQTTPORT is absent or not numeric.
        		cResult.mMQTTHost = obj.optString("MQTTHOST", null); //$NON-NLS-1$
        		cResult.mMQTTPort = obj.optInt("MQTTPORT", 0); //$NON-NLS-1$
        		return cResult;
        	} catch (JSONException e) {
        		throw new IBMDataFileException("com.ibm.cloud.network", e);
        	}
		} catch (IOException e) {
			// A malformed mURL, encoding failures and stream errors all surface as the same
			// wrapped network exception.
			throw new IBMDataFileException("com.ibm.cloud.network", e);
		}
	}
	
	/**
	 * Ends the server session for pClientId by POSTing just that id as a form field; success means
	 * a 200 status, and the reply body is read but not used.
	 */
	void disconnect(String pClientId) throws IBMDataFileException {
		stop();
		try {
			// Capacity 1 matches the single clientid field.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair(PARAM_CLIENTID, pClientId));
	        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
	        
	        Header contentEncoding = entity.getContentEncoding();
	        Header contentType = entity.getContentType();
	        long length = entity.getContentLength();
	        
	        ICLHttpTransport transport = CLClientManager.getHttpTransport();
            ICLConnectionBuilder connectionBuilder = transport.newBuilder();
            connectionBuilder.setUrl(new URL(mURL));
            connectionBuilder.setTimeout(mTimeout);
            connectionBuilder.setMethod("POST"); //$NON-NLS-1$
            connectionBuilder.setHeader("User-Agent", USER_AGENT_VALUE); //$NON-NLS-1$
            connectionBuilder.setHeader("Connection", "Keep-Alive"); //$NON-NLS-1$ //$NON-NLS-2$
            // As in connect, the form body's length is known before sending and is declared
            // explicitly.
            connectionBuilder.setHeader("Content-Length", Long.toString(length)); //$NON-NLS-1$
            if (contentEncoding != null) {
            	connectionBuilder.setHeader(contentEncoding.getName(), contentEncoding.getValue());
            }
            if (contentType != null) {
            	connectionBuilder.setHeader(contentType.getName(), contentType.getValue());
            }
            
            connectionBuilder.setContentStreamData(entity.getContent());

            ICLConnectionInvocation invocation = connectionBuilder.build();
            if (invocation == null) {
            	throw new IBMDataFileException("com.ibm.cloud.network",ResBundle.getString(8));
            }

            CLConnectionResponse response = invocation.invoke();
            if (response == null) {
            	throw new IBMDataFileException("com.ibm.cloud.network",ResBundle.getString(9));
            }
			
            Exception error = response.getError();
            if (error != null) {
            	throw new IBMDataFileException("com.ibm.cloud.network",error);
            }

            InputStream is = response.getResponse();
            HttpURLConnection httpConn = response.getConnection();
            // Published before reading, so a concurrent stop() can cut the read short.
            synchronized(mHttpConnSync) {
            	mHttpConn = httpConn;
            }
            byte[] result = new byte[0];
            if (is != null) {
            	try {
            		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            		byte[] buf = new byte[4096];
            		int numRead = 0;
                    while ((numRead = is.read(buf)) != -1) {
                    	bytesOut.write(buf, 0, numRead);
                    }
                    result = bytesOut.toByteArray();
            	}
            	finally {
            		if (is != null) {
            			is.close();
            		}
            	}
            }
            
            // The status is checked only when the transport returned a connection; otherwise the
            // method returns normally.
            if (httpConn != null) {
                int statusCode = httpConn.getResponseCode();
                if (statusCode != HttpURLConnection.HTTP_OK) {
                	String msg = null;
                	if (result != null && result.length > 0) {
                		msg = new String(result, "UTF8"); //$NON-NLS-1$
                	}
                	else {
                		msg = httpConn.getResponseMessage();
                	}
                	throw new IBMDataFileException("com.ibm.cloud.network", msg, null, statusCode);
                }
            }
		} catch (IOException e) {
			throw new IBMDataFileException("com.ibm.cloud.network", e);
		}
	}
	
	/**
	 * Lists file metadata with a GET whose query carries type=metadatas and the client id; each
	 * element of the JSON array body becomes one file through CLFile.fromJSON.
	 */
	List<IBMDataFile> getMetadatas(String pClientId) throws IBMDataFileException {
		stop();
		try {
			// Uri.Builder keeps any query already in mURL and percent-encodes each appended value.
			Uri.Builder b = Uri.parse(mURL).buildUpon();
			b.appendQueryParameter(PARAM_TYPE, "metadatas"); //$NON-NLS-1$
			b.appendQueryParameter(PARAM_CLIENTID, pClientId);
	        
	        ICLHttpTransport transport = CLClientManager.getHttpTransport();
            ICLConnectionBuilder connectionBuilder = transport.newBuilder();
            connectionBuilder.setUrl(new URL(b.build().toString()));
            connectionBuilder.setTimeout(mTimeout);
            connectionBuilder.setMethod("GET"); //$NON-NLS-1$
            connectionBuilder.setHeader("User-Agent", USER_AGENT_VALUE); //$NON-NLS-1$
            connectionBuilder.setHeader("Connection", "Keep-Alive"); //$NON-NLS-1$ //$NON-NLS-2$
            
            ICLConnectionInvocation invocation = connectionBuilder.build();
            if (invocation == null) {
            	throw new IBMDataFileException("com.ibm.cloud.network",ResBundle.getString(8));
            }

            CLConnectionResponse response = invocation.invoke();
            if (response == null) {
            	throw new IBMDataFileException("com.ibm.cloud.network",ResBundle.getString(9));
            }
			
            Exception error = response.getError();
            if (error != null) {
            	throw new IBMDataFileException("com.ibm.cloud.network",error);
            }

            InputStream is = response.getResponse();
            HttpURLConnection httpConn = response.getConnection();
            synchronized(mHttpConnSync) {
            	mHttpConn = httpConn;
            }
            // An empty body makes the JSONArray parse below fail, while a body of "[]" gives an
            // empty list.
            byte[] result = new byte[0];
            if (is != null) {
            	try {
            		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            		byte[] buf = new byte[4096];
            		int numRead = 0;
                    while ((numRead = is.read(buf)) != -1) {
                    	bytesOut.write(buf, 0, numRead);
                    }
                    result = bytesOut.toByteArray();
            	}
            	finally {
            		if (is != null) {
            			is.close();
            		}
            	}
            }
            
            if (httpConn != null) {
                int statusCode = httpConn.getResponseCode();
                if (statusCode != HttpURLConnection.HTTP_OK) {
                	String msg = null;
                	if (result != null && result.length > 0) {
                		msg = new String(result, "UTF8"); //$NON-NLS-1$
                	}
                	else {
                		msg = httpConn.getResponseMessage();
                	}
                	throw new IBMDataFileException("com.ibm.cloud.network", msg, null, statusCode);
                }
            }

        	try {
        		JSONArray array = new JSONArray(new String(result, "UTF-8")); //$NON-NLS-1$
        		ArrayList<IBMDataFile> files = new ArrayList<IBMDataFile>();
        		// Elements are parsed in array order, and a single element that is not an object
        		// makes getJSONObject throw, failing the whole listing.
        		for(int i=0; i<array.length(); i++) {
        			files.add(CLFile.fromJSON(array.getJSONObject(i)));
        		}
        		return files;
        	} catch (JSONException e) {
        		throw new IBMDataFileException("com.ibm.cloud.network", e);
        	}
		} catch (IOException e) {
			throw new IBMDataFileException("com.ibm.cloud.network", e);
		}
	}
	
	/**
	 * Fetches one file's contents with a GET carrying type=file, the client id and the file's JSON
	 * as params. The raw body is the contents, and the x-metadata header supplies the metadata of
	 * the returned file.
	 */
	IBMDataFile downloadFile(String pClientId, IBMDataFile pFile) throws IBMDataFileException {
		stop();
		try {
			Uri.Builder b = Uri.parse(mURL).buildUpon();
			b.appendQueryParameter(PARAM_TYPE, "file"); //$NON-NLS-1$
			b.appendQueryParameter(PARAM_CLIENTID, pClientId);
			try {
				// The cast requires pFile to be a CLFile; any other implementation raises
				// ClassCastException, which is not wrapped.
				b.appendQueryParameter(PARAM_PARAMETERS, ((CLFile)pFile).toJSON().toString());
			} catch (JSONException e) {
				throw new IBMDataFileException("com.ibm.cloud.network", e);
			}

			ICLHttpTransport transport = CLClientManager.getHttpTransport();
            ICLConnectionBuilder connectionBuilder = transport.newBuilder();
            connectionBuilder.setUrl(new URL(b.build().toString()));
            connectionBuilder.setTimeout(mTimeout);
            connectionBuilder.setMethod("GET"); //$NON-NLS-1$
            connectionBuilder.setHeader("User-Agent", USER_AGENT_VALUE); //$NON-NLS-1$
            connectionBuilder.setHeader("Connection", "Keep-Alive"); //$NON-NLS-1$ //$NON-NLS-2$
            
            ICLConnectionInvocation invocation = connectionBuilder.build();
            if (invocation == null) {
            	throw new IBMDataFileException("com.ibm.cloud.network",ResBundle.getString(8));
            }

            CLConnectionResponse response = invocation.invoke();
            if (response == null) {
            	throw new IBMDataFileException("com.ibm.cloud.network",ResBundle.getString(9));
            }
			
            Exception error = response.getError();
            if (error != null) {
            	throw new IBMDataFileException("com.ibm.cloud.network",error);
            }

            InputStream is = response.getResponse();
            HttpURLConnection httpConn = response.getConnection();
            synchronized(mHttpConnSync) {
            	mHttpConn = httpConn;
            }
            // The body here is file data rather than JSON, so it is kept as raw bytes and never
            // decoded as text.
            byte[] result = new byte[0];
            if (is != null) {
            	try {
            		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            		byte[] buf = new byte[4096];
            		int numRead = 0;
                    while ((numRead = is.read(buf)) != -1) {
                    	bytesOut.write(buf, 0, numRead);
                    }
                    result = bytesOut.toByteArray();
            	}
            	finally {
            		if (is != null) {
            			is.close();
            		}
            	}
            }
            
            // Unlike the listing methods, a missing connection yields null instead of an attempt
            // to parse the body, because the metadata comes only from a header.
            if (httpConn == null) {
            	return null;
            }
            
            int statusCode = httpConn.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
            	String msg = null;
            	if (result != null && result.length > 0) {
            		msg = new String(result, "UTF8"); //$NON-NLS-1$
            	}
            	else {
            		msg = httpConn.getResponseMessage();
            	}
            	throw new IBMDataFileException("com.ibm.cloud.network", msg, null, statusCode);
            }
            
            // The JSON comes from a header because the body is occupied by the file bytes.
            String json = getResponseHeaderValue(httpConn, METADATA_HEADER);
            try {
            	CLFile returnedFile = CLFile.fromJSON(new JSONObject(json));
            	// The downloaded bytes are attached to the newly parsed file object; pFile itself
            	// is not modified here.
            	returnedFile.setContents(result);
            	return returnedFile;
            } catch (JSONException e) {
            	throw new IBMDataFileException("com.ibm.cloud.network", e);
            }
		} catch (IOException e) {
			throw new IBMDataFileException("com.ibm.cloud.network", e);
		}
	}
	
	/**
	 * Uploads a file as a multipart POST with clientid, params (the file's JSON) and a file part,
	 * then returns the metadata the server reports in x-metadata.
	 */
	IBMDataFile uploadFile(String pClientId, IBMDataFile pFile) throws IBMDataFileException {
		stop();
		try {
			CLMultipartBuilder b = new CLMultipartBuilder();
			b.addPart(PARAM_CLIENTID, pClientId);
			try {
				b.addPart(PARAM_PARAMETERS, ((CLFile)pFile).toJSON().toString());
			} catch (JSONException e) {
				throw new IBMDataFileException("com.ibm.cloud.network", e);
			}
			// The file part is named after the last path segment: "docs/a/report.txt" gives
			// "report.txt", and a path without '/' is used whole.
			String path = pFile.getPath();
			int index = path.lastIndexOf('/');
			String name = index >= 0 ? path.substring(index+1) : path;
			b.addPart(PARAM_FILE, name, new ByteArrayInputStream(pFile.getContents()));
			
			// The content type comes from the multipart builder so that the server can split the
			// parts it wrote.
			Header contentTypeHeader = b.getContentType();
			
			// The whole multipart body is written to memory first and then sent from a byte array.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			b.writeTo(out);
			
			ICLHttpTransport transport = CLClientManager.getHttpTransport();
            ICLConnectionBuilder connectionBuilder = transport.newBuilder();
            connectionBuilder.setUrl(new URL(mURL));
            connectionBuilder.setTimeout(mTimeout);
            connectionBuilder.setMethod("POST"); //$NON-NLS-1$
            connectionBuilder.setHeader("User-Agent", USER_AGENT_VALUE); //$NON-NLS-1$
            connectionBuilder.setHeader("Connection", "Keep-Alive"); //$NON-NLS-1$ //$NON-NLS-2$
            connectionBuilder.setHeader(contentTypeHeader.getName(), contentTypeHeader.getValue());
            
            connectionBuilder.setContentStreamData(new ByteArrayInputStream(out.toByteArray()));
            
            ICLConnectionInvocation invocation = connectionBuilder.build();
            if (invocation == null) {
            	throw new IBMDataFileException("com.ibm.cloud.network",ResBundle.getString(8));
            }

            CLConnectionResponse response = invocation.invoke();
            if (response == null) {
            	throw new IBMDataFileException("com.ibm.cloud.network",ResBundle.getString(9));
            }
			
            Exception error = response.getError();
            if (error != null) {
            	throw new IBMDataFileException("com.ibm.cloud.network",error);
            }

            InputStream is = response.getResponse();
            HttpURLConnection httpConn = response.getConnection();
            synchronized(mHttpConnSync) {
            	mHttpConn = httpConn;
            }
            // The upload reply body is read only so it can serve as the error text when the status
            // is not 200.
            byte[] result = new byte[0];
            if (is != null) {
            	try {
            		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            		byte[] buf = new byte[4096];
            		int numRead = 0;
                    while ((numRead = is.read(buf)) != -1) {
                    	bytesOut.write(buf, 0, numRead);
                    }
                    result = bytesOut.toByteArray();
            	}
            	finally {
            		if (is != null) {
            			is.close();
            		}
            	}
            }
            
            // A missing connection yields null, the same as in downloadFile.
            if (httpConn == null) {
            	return null;
            }
            
            int statusCode = httpConn.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
            	String msg = null;
            	if (result != null && result.length > 0) {
            		msg = new String(result, "UTF8"); //$NON-NLS-1$
            	}
            	else {
            		msg = httpConn.getResponseMessage();
            	}
            	throw new IBMDataFileException("com.ibm.cloud.network", msg, null, statusCode);
            }
            
            String json = getResponseHeaderValue(httpConn, METADATA_HEADER);
            try {
            	// Returns the server's view of the stored file from the header; no contents are
            	// attached to it.
            	return CLFile.fromJSON(new JSONObject(json));
            } catch (JSONException e) {
            	throw new IBMDataFileException("com.ibm.cloud.network", e);
            }
		} catch (IOException e) {
			throw new IBMDataFileException("com.ibm.cloud.network", e);
		}
	}
	
	/**
	 * Deletes a file with an HTTP DELETE whose query carries the client id and the file's JSON as
	 * params, and returns the record read from the x-metadata header.
	 */
	IBMDataFile deleteFile(String pClientId, IBMDataFile pFile) throws IBMDataFileException {
		stop();
		try {
			Uri.Builder b = Uri.parse(mURL).buildUpon();
			b.appendQueryParameter(PARAM_CLIENTID, pClientId);
			try {
				// As in downloadFile, pFile must be a CLFile for this cast.
				b.appendQueryParameter(PARAM_PARAMETERS, ((CLFile)pFile).toJSON().toString());
			} catch (JSONException e) {
				throw new IBMDataFileException("com.ibm.cloud.network", e);
			}

			ICLHttpTransport transport = CLClientManager.getHttpTransport();
            ICLConnectionBuilder connectionBuilder = transport.newBuilder();
            connectionBuilder.setUrl(new URL(b.build().toString()));
            connectionBuilder.setTimeout(mTimeout);
            connectionBuilder.setMethod("DELETE"); //$NON-NLS-1$
            connectionBuilder.setHeader("User-Agent", USER_AGENT_VALUE); //$NON-NLS-1$
            connectionBuilder.setHeader("Connection", "Keep-Alive"); //$NON-NLS-1$ //$NON-NLS-2$
            
            ICLConnectionInvocation invocation = connectionBuilder.build();
            if (invocation == null) {
            	throw new IBMDataFileException("com.ibm.cloud.network",ResBundle.getString(8));
            }

            CLConnectionResponse response = invocation.invoke();
            if (response == null) {
            	throw new IBMDataFileException("com.ibm.cloud.network",ResBundle.getString(9));
            }
			
            Exception error = response.getError();
            if (error != null) {
            	throw new IBMDataFileException("com.ibm.cloud.network",error);
            }

            InputStream is = response.getResponse();
            HttpURLConnection httpConn = response.getConnection();
            synchronized(mHttpConnSync) {
            	mHttpConn = httpConn;
            }
            // The body is only used as the error text when the status is not 200.
            byte[] result = new byte[0];
            if (is != null) {
            	try {
            		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            		byte[] buf = new byte[4096];
            		int numRead = 0;
                    while ((numRead = is.read(buf)) != -1) {
                    	bytesOut.write(buf, 0, numRead);
                    }
                    result = bytesOut.toByteArray();
            	}
            	finally {
            		if (is != null) {
            			is.close();
            		}
            	}
            }
            
            // Returns null when the transport supplied no connection, since there is then no
            // header to read.
            if (httpConn == null) {
            	return null;
            }
            
            int statusCode = httpConn.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
            	String msg = null;
            	if (result != null && result.length > 0) {
            		msg = new String(result, "UTF8"); //$NON-NLS-1$
            	}
            	else {
            		msg = httpConn.getResponseMessage();
            	}
            	throw new IBMDataFileException("com.ibm.cloud.network", msg, null, statusCode);
            }
            
            // Reads the header with the same case-insensitive lookup as the upload and download
            // paths.
            String json = getResponseHeaderValue(httpConn, METADATA_HEADER);
            try {
            	return CLFile.fromJSON(new JSONObject(json));
            } catch (JSONException e) {
            	throw new IBMDataFileException("com.ibm.cloud.network", e);
            }
		} catch (IOException e) {
			throw new IBMDataFileException("com.ibm.cloud.network", e);
		}
	}
	
	/**
	 * Lists key-value records with a GET carrying type=keyvalues and the client id, parsing each
	 * element of the JSON array body with CLKeyValue.fromJSON.
	 */
	List<IBMDataKeyValue> getKeyValues(String pClientId) throws IBMDataFileException {
		stop();
		try {
			// Existing query parameters in mURL are kept, and the two new ones are percent-encoded
			// when appended.
			Uri.Builder b = Uri.parse(mURL).buildUpon();
			b.appendQueryParameter(PARAM_TYPE, "keyvalues"); //$NON-NLS-1$
			b.appendQueryParameter(PARAM_CLIENTID, pClientId);
	        
	        ICLHttpTransport transport = CLClientManager.getHttpTransport();
            ICLConnectionBuilder connectionBuilder = transport.newBuilder();
            connectionBuilder.setUrl(new URL(b.build().toString()));
            connectionBuilder.setTimeout(mTimeout);
            connectionBuilder.setMethod("GET"); //$NON-NLS-1$
            connectionBuilder.setHeader("User-Agent", USER_AGENT_VALUE); //$NON-NLS-1$
            connectionBuilder.setHeader("Connection", "Keep-Alive"); //$NON-NLS-1$ //$NON-NLS-2$
            
            ICLConnectionInvocation invocation = connectionBuilder.build();
            if (invocation == null) {
            	throw new IBMDataFileException("com.ibm.cloud.network",ResBundle.getString(8));
            }

            CLConnectionResponse response = invocation.invoke();
            if (response == null) {
            	throw new IBMDataFileException("com.ibm.cloud.network",ResBundle.getString(9));
            }
			
            Exception error = response.getError();
            if (error != null) {
            	throw new IBMDataFileException("com.ibm.cloud.network",error);
            }

            InputStream is = response.getResponse();
            HttpURLConnection httpConn = response.getConnection();
            synchronized(mHttpConnSync) {
            	mHttpConn = httpConn;
            }
            // As in getMetadatas, an empty body fails to parse, while "[]" yields an empty list.
            byte[] result = new byte[0];
            if (is != null) {
            	try {
            		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            		byte[] buf = new byte[4096];
            		int numRead = 0;
                    while ((numRead = is.read(buf)) != -1) {
                    	bytesOut.write(buf, 0, numRead);
                    }
                    result = bytesOut.toByteArray();
            	}
            	finally {
            		if (is != null) {
            			is.close();
            		}
            	}
            }
            
            if (httpConn != null) {
                int statusCode = httpConn.getResponseCode();
                if (statusCode != HttpURLConnection.HTTP_OK) {
                	String msg = null;
                	if (result != null && result.length > 0) {
                		msg = new String(result, "UTF8"); //$NON-NLS-1$
                	}
                	else {
                		msg = httpConn.getResponseMessage();
                	}
                	throw new IBMDataFileException("com.ibm.cloud.network", msg, null, statusCode);
                }
            }

        	try {
        		JSONArray array = new JSONArray(new String(result, "UTF-8")); //$NON-NLS-1$
        		ArrayList<IBMDataKeyValue> keyValues = new ArrayList<IBMDataKeyValue>();
        		// A single malformed element throws JSONException and the whole call fails; no
        		// partial list is returned.
        		for(int i=0; i<array.length(); i++) {
        			keyValues.add(CLKeyValue.fromJSON(array.getJSONObject(i)));
        		}
        		return keyValues;
        	} catch (JSONException e) {
        		throw new IBMDataFileException("com.ibm.cloud.network", e);
        	}
		} catch (IOException e) {
			throw new IBMDataFileException("com.ibm.cloud.network", e);
		}
	}
	
	/**
	 * Stores one key-value record by POSTing a hand-built form body with clientid and params (the
	 * record's JSON), and returns the record echoed in the x-keyvalue header.
	 */
	IBMDataKeyValue uploadKeyValue(String pClientId, IBMDataKeyValue pKeyValue) throws IBMDataFileException {
		stop();
		try {
	        // Iteration order over a HashMap is not defined, so the two fields may appear in
	        // either order in the body; form decoding does not depend on order.
	        HashMap<String,String> postParms = new HashMap<String,String>();
	        postParms.put(PARAM_CLIENTID, pClientId);
	        try {
	        	postParms.put(PARAM_PARAMETERS, pKeyValue.toJSON().toString());
	        } catch (JSONException e) {
	        	throw new IBMDataFileException("com.ibm.cloud.network", e);
	        }
	        
	        StringBuffer postData = new StringBuffer();
	        Set<String> keys = postParms.keySet();
	        for(String key : keys) {
	            // An "&" goes before every field except the first, so the body has no leading or
	            // trailing separator.
	            if (postData.length() > 0) {
	                postData.append("&"); //$NON-NLS-1$
	            }
	            String value = postParms.get(key);
	            // Only values are URL-encoded, as UTF-8; the keys are fixed plain-letter
	            // constants. A params value of {"k":"a b"} becomes %7B%22k%22%3A%22a+b%22%7D.
	            postData.append(key).append("=").append(URLEncoder.encode(value, "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
	        }
			
			ICLHttpTransport transport = CLClientManager.getHttpTransport();
            ICLConnectionBuilder connectionBuilder = transport.newBuilder();
            connectionBuilder.setUrl(new URL(mURL));
            connectionBuilder.setTimeout(mTimeout);
            connectionBuilder.setMethod("POST"); //$NON-NLS-1$
            connectionBuilder.setHeader("User-Agent", USER_AGENT_VALUE); //$NON-NLS-1$
            connectionBuilder.setHeader("Connection", "Keep-Alive"); //$NON-NLS-1$ //$NON-NLS-2$
            
            // After URL encoding the body is plain ASCII, so its UTF-8 bytes match its characters
            // one to one.
            connectionBuilder.setContentStreamData(new ByteArrayInputStream(postData.toString().getBytes("UTF8"))); //$NON-NLS-1$
            
            ICLConnectionInvocation invocation = connectionBuilder.build();
            if (invocation == null) {
            	throw new IBMDataFileException("com.ibm.cloud.network",ResBundle.getString(8));
            }

            CLConnectionResponse response = invocation.invoke();
            if (response == null) {
            	throw new IBMDataFileException("com.ibm.cloud.network",ResBundle.getString(9));
            }
			
            Exception error = response.getError();
            if (error != null) {
            	throw new IBMDataFileException("com.ibm.cloud.network",error);
            }

            InputStream is = response.getResponse();
            HttpURLConnection httpConn = response.getConnection();
            synchronized(mHttpConnSync) {
            	mHttpConn = httpConn;
            }
            byte[] result = new byte[0];
            if (is != null) {
            	try {
            		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            		byte[] buf = new byte[4096];
            		int numRead = 0;
                    while ((numRead = is.read(buf)) != -1) {
                    	bytesOut.write(buf, 0, numRead);
                    }
                    result = bytesOut.toByteArray();
            	}
            	finally {
            		if (is != null) {
            			is.close();
            		}
            	}
            }
            
            // A missing connection yields null, with no status check.
            if (httpConn == null) {
            	return null;
            }
            
            int statusCode = httpConn.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
            	String msg = null;
            	if (result != null && result.length > 0) {
            		msg = new String(result, "UTF8"); //$NON-NLS-1$
            	}
            	else {
            		msg = httpConn.getResponseMessage();
            	}
            	throw new IBMDataFileException("com.ibm.cloud.network", msg, null, statusCode);
            }
            
            // Key-value endpoints report the stored record in x-keyvalue rather than x-metadata.
            String json = getResponseHeaderValue(httpConn, KEYVALUE_HEADER);
            try {
            	return CLKeyValue.fromJSON(new JSONObject(json));
            } catch (JSONException e) {
            	throw new IBMDataFileException("com.ibm.cloud.network", e);
            }
		} catch (IOException e) {
			throw new IBMDataFileException("com.ibm.cloud.network", e);
		}
	}
	
	/**
	 * Deletes a key-value record with an HTTP DELETE whose query carries the client id and the
	 * record's JSON, and returns the record read from the x-keyvalue header.
	 */
	IBMDataKeyValue deleteKeyValue(String pClientId, IBMDataKeyValue pKeyValue) throws IBMDataFileException {
		stop();
		try {
			Uri.Builder b = Uri.parse(mURL).buildUpon();
			b.appendQueryParameter(PARAM_CLIENTID, pClientId);
			try {
				// Unlike the file methods, there is no cast here, because toJSON is called through
				// the IBMDataKeyValue type.
				b.appendQueryParameter(PARAM_PARAMETERS, pKeyValue.toJSON().toString());
			} catch (JSONException e) {
				throw new IBMDataFileException("com.ibm.cloud.network", e);
			}

			ICLHttpTransport transport = CLClientManager.getHttpTransport();
            ICLConnectionBuilder connectionBuilder = transport.newBuilder();
            connectionBuilder.setUrl(new URL(b.build().toString()));
            connectionBuilder.setTimeout(mTimeout);
            connectionBuilder.setMethod("DELETE"); //$NON-NLS-1$
            connectionBuilder.setHeader("User-Agent", USER_AGENT_VALUE); //$NON-NLS-1$
            connectionBuilder.setHeader("Connection", "Keep-Alive"); //$NON-NLS-1$ //$NON-NLS-2$
            
            ICLConnectionInvocation invocation = connectionBuilder.build();
            if (invocation == null) {
            	throw new IBMDataFileException("com.ibm.cloud.network",ResBundle.getString(8));
            }

            CLConnectionResponse response = invocation.invoke();
            if (response == null) {
            	throw new IBMDataFileException("com.ibm.cloud.network",ResBundle.getString(9));
            }
			
            Exception error = response.getError();
            if (error != null) {
            	throw new IBMDataFileException("com.ibm.cloud.network",error);
            }

            InputStream is = response.getResponse();
            HttpURLConnection httpConn = response.getConnection();
            synchronized(mHttpConnSync) {
            	mHttpConn = httpConn;
            }
            // The body is kept only as possible error text; the result comes from the header.
            byte[] result = new byte[0];
            if (is != null) {
            	try {
            		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            		byte[] buf = new byte[4096];
            		int numRead = 0;
                    while ((numRead = is.read(buf)) != -1) {
                    	bytesOut.write(buf, 0, numRead);
                    }
                    result = bytesOut.toByteArray();
            	}
            	finally {
            		if (is != null) {
            			is.close();
            		}
            	}
            }
            
            // Returns null when the transport supplied no connection.
            if (httpConn == null) {
            	return null;
            }
            
            int statusCode = httpConn.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
            	String msg = null;
            	if (result != null && result.length > 0) {
            		msg = new String(result, "UTF8"); //$NON-NLS-1$
            	}
            	else {
            		msg = httpConn.getResponseMessage();
            	}
            	throw new IBMDataFileException("com.ibm.cloud.network", msg, null, statusCode);
            }
            
            // The same header lookup as uploadKeyValue, so both return the record in the same
            // form.
            String json = getResponseHeaderValue(httpConn, KEYVALUE_HEADER);
            try {
            	return CLKeyValue.fromJSON(new JSONObject(json));
            } catch (JSONException e) {
            	throw new IBMDataFileException("com.ibm.cloud.network", e);
            }
		} catch (IOException e) {
			throw new IBMDataFileException("com.ibm.cloud.network", e);
		}
	}
}
