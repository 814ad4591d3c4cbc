/*
 * Builds an HTTP request whose URL, method, headers, timeout, body stream and owning service can
 * be changed, and sends it asynchronously over HttpURLConnection. Sending returns a bolts Task
 * that completes with an IBMHttpResponseImpl or an error. Before sending, the mutable state is
 * copied into an IBMHttpRequestImpl, and context headers built from IBMBluemixConfig, the current
 * device and the current user are merged in, so later edits to this object do not change a request
 * already in flight. A fixed set of protected header names can only come from that context step,
 * because addHeader, setHeader and removeHeader refuse them with a warning. The background
 * callable connects, writes the body and reads the response or error stream, and its finally block
 * always disconnects and closes the streams.
 */
package com.ibm.mobile.services.core.internal;

import bolts.Task;

import com.ibm.mobile.services.core.IBMBluemix;
import com.ibm.mobile.services.core.IBMCurrentUser;
import com.ibm.mobile.services.core.http.IBMHttpException;
import com.ibm.mobile.services.core.http.IBMHttpRequest;
import com.ibm.mobile.services.core.http.IBMHttpResponse;
import com.ibm.mobile.services.core.http.IBMMutableHttpRequest;
import com.ibm.mobile.services.core.service.IBMBluemixService;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * A mutable {@link IBMHttpRequest} implementation.
 */
public class IBMMutableHttpRequestImpl implements IBMHttpRequest {
    /**
     * Format for failure log lines: the first argument is the request URL and the second is the
     * error's localized message.
     */
    private static final String REQUEST_FAILURE_MESSAGE = "Request to '%s' failed. %s";
    /**
     * Security token and provider strings are compared against this, so empty values never produce
     * security headers.
     */
    private static final String EMPTY_STRING = "";

    /**
     * Log tag for every message; it is taken from the IBMMutableHttpRequest interface name, not
     * from this class.
     */
    private static final String TAG = IBMMutableHttpRequest.class.getName();

    /**
     * Names of the headers the SDK supplies itself; every one is added to protectedHeaders below,
     * so client code can neither set nor remove them.
     */
    private static final String CORE_SDK_VERSION_HEADER_NAME = "IBM-SDK-Core-Version";
    private static final String SERVICE_SDK_VERSION_HEADER = "IBM-SDK-Service-Version";
    private static final String SERVICE_SDK_NAME_HEADER = "IBM-SDK-Service-Name";
    private static final String REQUEST_CORRELATION_HEADER = "IBM-Request-Correlation-ID";
    private static final String REWRITE_DOMAIN_HEADER = "X-Rewrite-Domain";
    private static final String APPLICATION_ID_HEADER = "IBM-Application-ID";
    private static final String APPLICATION_SECRET_HEADER = "IBM-Application-Secret";
    private static final String DEVICE_ID_HEADER = "IBM-Device-ID";
    private static final String DEVICE_MODEL_HEADER = "IBM-Device-Model";
    private static final String DEVICE_TYPE_HEADER = "IBM-Device-Type";
    private static final String DEVICE_PLATFORM_VERSION_HEADER = "IBM-Device-Platform-Version";
    private static final String DEVICE_NAME_HEADER = "IBM-Device-Name";
    private static final String DEVICE_LOCATION_HEADER = "IBM-Device-Location";
    private static final String PACKAGE_ID_HEADER = "IBM-Package-ID";
    private static final String APPLICATION_VERSION_HEADER = "IBM-Application-Version";
    private static final String SECURITY_TOKEN_HEADER = "IBM-Security-Token";
    private static final String SECURITY_PROVIDER_HEADER = "IBM-Security-Provider";

    /**
     * Header names that client code may not touch; HashSet lookups match exact case only.
     */
    private static final Set<String> protectedHeaders = new HashSet<String>();

    static {
        // The set is filled once at class load, and nothing in this class changes it afterwards.
        protectedHeaders.add(CORE_SDK_VERSION_HEADER_NAME);
        protectedHeaders.add(SERVICE_SDK_VERSION_HEADER);
        protectedHeaders.add(SERVICE_SDK_NAME_HEADER);
        protectedHeaders.add(APPLICATION_ID_HEADER);
        protectedHeaders.add(APPLICATION_SECRET_HEADER);
        protectedHeaders.add(REQUEST_CORRELATION_HEADER);
        protectedHeaders.add(REWRITE_DOMAIN_HEADER);
        protectedHeaders.add(DEVICE_TYPE_HEADER);
        protectedHeaders.add(DEVICE_PLATFORM_VERSION_HEADER);
        protectedHeaders.add(DEVICE_ID_HEADER);
        protectedHeaders.add(DEVICE_MODEL_HEADER);
        protectedHeaders.add(DEVICE_NAME_HEADER);
        protectedHeaders.add(DEVICE_LOCATION_HEADER);
        protectedHeaders.add(PACKAGE_ID_HEADER);
        protectedHeaders.add(APPLICATION_VERSION_HEADER);
        protectedHeaders.add(SECURITY_TOKEN_HEADER);
        protectedHeaders.add(SECURITY_PROVIDER_HEADER);
    }

    /**
     * Target URL; when sent, openConnection must yield an HttpURLConnection or the task fails.
     */
    private URL url;
    /**
     * Client headers: each name maps to its values in insertion order. Context headers are never
     * stored here; they are merged in only when the request is sent.
     */
    private Map<String, List<String>> headers;
    private IBMMutableHttpRequest.IBMHttpMethod method;
    /**
     * Body stream, wrapped by setContentStream; null means no body, and the connection is then
     * opened with setDoOutput(false).
     */
    private BufferedInputStream contentStream;
    /**
     * Null leaves the connection's default timeouts; otherwise the value is used in milliseconds
     * for both connect and read.
     */
    private Integer timeout;
    /**
     * May be null; the service name and version headers are then omitted and the rewrite-domain
     * header is always sent.
     */
    private IBMBluemixService service;

    /**
     * Creates a new request using the GET method.
     */
    public IBMMutableHttpRequestImpl() {
        // Headers start empty and the method defaults to GET; url, timeout, body and service stay
        // null until they are set.
        headers = new HashMap<String, List<String>>();
        method = IBMMutableHttpRequest.IBMHttpMethod.GET;
    }

    /**
     * Creates a new request using the GET method.
     *
     * @param service
     *            The service for this request.
     */
    public IBMMutableHttpRequestImpl(IBMBluemixService service) {
        // Chains to the no-argument constructor so that headers and method are initialised before
        // the service is stored.
        this();
        this.service = service;
    }

    /**
     * Creates a new request as a copy of another one.
     *
     * @param otherRequest
     *            The other {@code IBMMutableHttpRequestImpl} to copy.
     */
    public IBMMutableHttpRequestImpl(IBMMutableHttpRequestImpl otherRequest) {
        // The copy goes through the setters, so headers are deep-cloned and the content stream is
        // wrapped in a fresh BufferedInputStream over the other request's stream; both requests
        // then read from the same underlying data.
        try {
            setService(otherRequest.getService());
            setUrl(otherRequest.getUrl());
            setHeaders(otherRequest.getHeaders());
            setMethod(otherRequest.getMethod());
            setTimeout(otherRequest.getTimeout());
            setContentStream(otherRequest.getContentStream());

            // Rewinds the source request's stream to the mark that setContentStream just placed on
            // it, then calls mark(-1); reset throws IOException when no valid mark exists.
            if (otherRequest.contentStream != null) {
                otherRequest.contentStream.reset();
                otherRequest.contentStream.mark(-1);
            }
        } catch (IOException e) {
            // IO failures are logged and then rethrown as RuntimeException, so the constructor
            // declares no checked exceptions.
            IBMLogger.e(TAG, e.getLocalizedMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies the data from in into out.
     *
     * @param in
     *            The input stream of data to copy.
     * @param out
     *            The output stream to write the data to.
     * @return The number of bytes copied.
     *
     * @throws IOException
     *             if there are any issues reading from or writing to the streams.
     */
    private static int copyStream(InputStream in, OutputStream out)
            throws IOException {
        // Reads chunks of up to 1024 bytes until end of stream; a 2500-byte body could be written
        // as 1024 + 1024 + 452, and 2500 is returned. Neither stream is closed here.
        int totalLength = 0;
        byte buffer[] = new byte[1024];
        int len;

        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
            totalLength += len;
        }

        return totalLength;
    }

    /**
     * Performs a deep clone on {@code map}.
     *
     * @param map
     *            The Map to clone.
     * @return The deep-cloned Map.
     */
    private static Map<String, List<String>> deepClone(
            Map<String, List<String>> map) {
        // Each value list is copied, so the caller and this request never share a list; keys whose
        // list is null are left out of the copy.
        final Map<String, List<String>> mapClone = new HashMap<String, List<String>>();

        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            final List<String> values = entry.getValue();

            if (values != null) {
                final List<String> listClone = new ArrayList<String>(values);
                mapClone.put(entry.getKey(), listClone);
            }
        }

        return mapClone;
    }

    public void addHeader(String headerName, String headerValue) {
        // A protected name is ignored with a warning rather than an exception, so the call leaves
        // the header map unchanged.
        if (protectedHeaders.contains(headerName)) {
            IBMLogger.w(TAG, "Protected Header Name " + headerName
                    + ".  Cannot be modified by client code.");
            return;
        }

        // Appends rather than replaces: adding the same name twice gives a list of two values, and
        // each is later sent as a separate request property.
        List<String> values = headers.get(headerName);

        if (values == null) {
            values = new ArrayList<String>();
            headers.put(headerName, values);
        }

        values.add(headerValue);
    }

    /**
     * Creates the header Map for the context identification headers. The headers for device and
     * application information are pulled from the configuration. The header for request
     * correlation is dynamically created.
     *
     * @return A Map of the context identification headers.
     */
    private Map<String, List<String>> createContextIdentificationHeaders(
            IBMBluemixService service, IBMCurrentUser currentUser) {
        // This map holds one value per name, so a later put for the same name overwrites the
        // earlier one.
        final Map<String, String> contextHeaders = new HashMap<String, String>();
        final IBMBluemixConfig config = IBMBluemixConfig.getInstance();

        contextHeaders.put(CORE_SDK_VERSION_HEADER_NAME, config.getVersion());

        // The service name and version headers are sent only when the request has a service.
        if (service != null) {
            contextHeaders.put(SERVICE_SDK_NAME_HEADER, service.getName());
            contextHeaders.put(SERVICE_SDK_VERSION_HEADER,
                    service.getVersion());
        }

        contextHeaders.put(APPLICATION_ID_HEADER, config.getApplicationId());
        contextHeaders.put(APPLICATION_SECRET_HEADER,
                config.getApplicationSecret());

        // The rewrite-domain header is sent when there is no service, or when the service asks for
        // it.
        if (service == null || service.shouldRewriteDomain()) {
            contextHeaders.put(REWRITE_DOMAIN_HEADER, config.getRewriteDomain());
        }

        contextHeaders.put(APPLICATION_VERSION_HEADER,
                config.getApplicationVersion());
        contextHeaders.put(PACKAGE_ID_HEADER,
                config.getApplicationPackageName());

        // Add the device information
        final IBMCurrentDeviceImpl currentDevice = (IBMCurrentDeviceImpl) config
                .getCurrentDevice();
        // currentDevice comes from casting the config's device to IBMCurrentDeviceImpl; any other
        // implementation throws ClassCastException, which ends up as the error of the sendRequest
        // task.
        contextHeaders.put(DEVICE_ID_HEADER, currentDevice.getHardwareId());
        contextHeaders.put(DEVICE_MODEL_HEADER, currentDevice.getModel());
        contextHeaders.put(DEVICE_PLATFORM_VERSION_HEADER,
                currentDevice.getPlatformVersion());
        contextHeaders.put(DEVICE_TYPE_HEADER, currentDevice.getPlatform());
        contextHeaders.put(DEVICE_NAME_HEADER, currentDevice.getName());
        contextHeaders.put(DEVICE_TYPE_HEADER, currentDevice.getPlatform());

        // if device location is not null
        final String locationString = currentDevice
                .getLastLocationAsString();
        // The location header is left out when the device has no location string or an empty one.
        if (locationString != null && !locationString.equals("")) {
            contextHeaders.put(DEVICE_LOCATION_HEADER, locationString);
        }

        // Create the request correlation ID
        final Date now = new Date();
        // The correlation ID is the hardware id, a dash and the current epoch milliseconds; for
        // example, hardware id abc at time 12345 ms gives abc-12345.
        final StringBuilder reqCorrelationStringBuilder = new StringBuilder(
                currentDevice.getHardwareId());
        reqCorrelationStringBuilder.append('-').append(now.getTime());
        contextHeaders.put(REQUEST_CORRELATION_HEADER,
                reqCorrelationStringBuilder.toString());

        // The security headers are added only as a pair. That needs a user with a non-empty token
        // and a provider whose string form is non-empty; otherwise neither header is sent.
        if (currentUser != null) {
            String securityToken = currentUser.getSecurityToken();
            if (securityToken != null && !securityToken.equals(EMPTY_STRING)) {
                IBMBluemix.IBMSecurityProvider securityProvider = currentUser
                        .getSecurityProvider();
                if ((securityProvider != null)
                        && !securityProvider.toString().equals(EMPTY_STRING)) {
                    contextHeaders.put(SECURITY_TOKEN_HEADER, securityToken);
                    contextHeaders.put(SECURITY_PROVIDER_HEADER,
                            securityProvider.toString());
                }
            }
        }

        // Copy the headers into a Map<String, List<String>> so the return value can be appended to
        // the 'real' headers later
        final Map<String, List<String>> result = new HashMap<String, List<String>>();

        // Each value becomes a one-element list, so the result has the same shape as the header
        // map and its entries can replace client entries with the same name.
        for (Map.Entry<String, String> headerEntry : contextHeaders.entrySet()) {
            final List<String> headerList = new ArrayList<String>();
            headerList.add(headerEntry.getValue());
            result.put(headerEntry.getKey(), headerList);
        }

        return result;
    }

    /**
     * Creates an {@link IBMHttpRequestImpl} object from this class.
     *
     * @return an {@link IBMHttpRequestImpl} object.
     */
    private IBMHttpRequestImpl createHttpRequest(IBMCurrentUser currentUser) {
        // Only IOException from the stream calls is caught here and rethrown unchecked; other
        // exceptions propagate to sendRequest's catch-all.
        try {
            // This method may take some time to execute. Copy all the attributes to temp
            // variables so that later changes don't affect the request being built.
            final IBMBluemixService tempService = service;
            final IBMMutableHttpRequest.IBMHttpMethod tempMethod = method;
            final URL tempUrl = url;
            final Integer tempTimeout = timeout;
            final Map<String, List<String>> contextHeaders = createContextIdentificationHeaders(
                    tempService, currentUser);
            // Deep-cloning means later addHeader or removeHeader calls on this object cannot
            // change the snapshot's headers.
            Map<String, List<String>> tempHeaders = deepClone(headers);

            BufferedInputStream tempContentStream = null;

            // The snapshot's body wraps the current stream in another BufferedInputStream. The
            // original is then marked at its current position, reset straight back to it, and
            // given mark(-1); reset throws IOException if the mark is invalid.
            if (contentStream != null) {
                tempContentStream = new BufferedInputStream(contentStream);
                contentStream.mark(Integer.MAX_VALUE);
                contentStream.reset();
                contentStream.mark(-1);
            }

            // Context headers are put after the client headers, so they replace any client entry
            // with the same name. Such an entry can only arrive through setHeaders, because the
            // public mutators reject protected names.
            for (Map.Entry<String, List<String>> headerEntry : contextHeaders
                    .entrySet()) {
                tempHeaders.put(headerEntry.getKey(), headerEntry.getValue());
            }

            // The snapshot's map cannot gain or lose entries, but the lists inside it stay
            // mutable.
            tempHeaders = Collections.unmodifiableMap(tempHeaders);

            return new IBMHttpRequestImpl(tempService, tempMethod, tempUrl,
                    tempHeaders, tempContentStream, tempTimeout);
        } catch (IOException e) {
            IBMLogger.e(TAG, e.getLocalizedMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the BufferedInputStream wrapper made by setContentStream, not the stream that was
     * passed in; reading from it consumes data that sendRequest would otherwise send.
     */
    public InputStream getContentStream() {
        return contentStream;
    }

    @Override
    public Map<String, List<String>> getHeaders() {
        // Returns a deep copy, so changes to the returned map or its lists never reach this
        // request.
        return deepClone(headers);
    }

    @Override
    public IBMMutableHttpRequest.IBMHttpMethod getMethod() {
        return method;
    }

    public IBMBluemixService getService() {
        return service;
    }

    public Integer getTimeout() {
        return timeout;
    }

    @Override
    public URL getUrl() {
        return url;
    }

    /**
     * Logs the contents of the request.
     *
     * @param request
     *            The request to log.
     */
    private void logRequest(IBMHttpRequest request) {
        final StringBuffer message = new StringBuffer();

        message.append("HTTP request sent\n");
        // Needs a non-null URL and method; a null URL throws here, and sendRequest turns that into
        // a failed task.
        message.append("URL: " + request.getUrl().toString() + "\n");
        message.append("Method: " + request.getMethod().toString() + "\n");

        message.append("Headers: \n");

        for (Map.Entry<String, List<String>> headerEntry : request.getHeaders()
                .entrySet()) {
            final String headerName = headerEntry.getKey();

            message.append("\t" + headerName + " : ");

            final List<String> values = headerEntry.getValue();

            for (String headerValue : values) {
                // keep credentials out of the log
                if (APPLICATION_SECRET_HEADER.equals(headerName)
                        || SECURITY_TOKEN_HEADER.equals(headerName)) {
                    headerValue = "****";
                }
                message.append(headerValue + ", ");
            }

            // Drops the last character, the space after the final value, before ending the line;
            // values a and b produce "Name : a, b," followed by a newline.
            message.deleteCharAt(message.length() - 1).append("\n");
        }

        // The whole request, with credentials masked, is written as a single debug entry.
        IBMLogger.d(TAG, message.toString());
    }

    public void removeHeader(String headerName) {
        // Same protected-name guard as addHeader, so SDK-supplied headers cannot be removed
        // either.
        if (protectedHeaders.contains(headerName)) {
            IBMLogger.w(TAG, "Protected Header Name " + headerName
                    + ".  Cannot be modified by client code.");
            return;
        }

        // Removes every value stored under the name; a name that is not present leaves the map
        // unchanged.
        headers.remove(headerName);
    }

    public Task<IBMHttpResponse> sendRequest() {
        // Uses the config's current user as the source of the security token and provider headers.
        return sendRequest(IBMBluemixConfig.getInstance().getCurrentUser());
    }

    /**
     * Package-private overload that takes the user explicitly. The snapshot, the response object
     * and the log entry are built on the calling thread, and only the network work runs in
     * Task.callInBackground. The returned task is completed through taskSrc, either by that
     * callable or by the catch-all below when setup fails.
     */
    Task<IBMHttpResponse> sendRequest(IBMCurrentUser currentUser) {
        final Task<IBMHttpResponse>.TaskCompletionSource taskSrc = Task.create();

        try {
            IBMLogger.d(TAG, "sendRequest()");

            final IBMHttpRequestImpl ibmRequest = createHttpRequest(currentUser);

            // The response records the snapshot request; its connection, code and stream are
            // filled in later on the background thread.
            final IBMHttpResponseImpl ibmResponse = new IBMHttpResponseImpl();
            ibmResponse.setRequest(ibmRequest);

            logRequest(ibmRequest);

            Task.callInBackground(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    HttpURLConnection httpURLConnection = null;

                    InputStream contentStream = null;
                    OutputStream outputStream = null;
                    InputStream responseStream = null;

                    try {
                        final URLConnection connection = ibmRequest.getUrl()
                                .openConnection();

                        // URLs whose connection is not an HttpURLConnection are rejected; the
                        // RuntimeException reaches the callable's Throwable handler, which fails
                        // the task.
                        if (!(connection instanceof HttpURLConnection)) {
                            throw new RuntimeException(
                                    "Invalid URLConnection.  Only HTTP requests are allowed.");
                        }

                        // set up connection
                        httpURLConnection = (HttpURLConnection) ibmRequest
                                .getUrl().openConnection();

                        // This is the snapshot's body stream; when it is non-null, output is
                        // enabled so the body can be written after connecting.
                        contentStream = ibmRequest.getContentStream();
                        httpURLConnection.setDoOutput(contentStream != null);

                        // Each value of a header is added as its own request property, so
                        // multi-valued headers keep every value.
                        for (Map.Entry<String, List<String>> entry : ibmRequest
                                .getHeaders().entrySet()) {
                            for (String value : entry.getValue()) {
                                httpURLConnection.addRequestProperty(
                                        entry.getKey(), value);
                            }
                        }

                        // set request method
                        final String method = ibmRequest.getMethod().name();

                        // The enum constant's name is used as the HTTP verb, so GET sends GET; a
                        // null method throws earlier, when name() is called, and the callable's
                        // handler fails the task.
                        if (method != null) {
                            httpURLConnection.setRequestMethod(method);
                        }

                        final Integer timeout = ibmRequest.getTimeout();

                        // The same value is applied separately to connecting and to each read; for
                        // example, 5000 lets the connection take up to 5 s and each read wait up
                        // to 5 s.
                        if (timeout != null) {
                            httpURLConnection.setReadTimeout(timeout);
                            httpURLConnection.setConnectTimeout(timeout);
                        }

                        // connect
                        IBMLogger
                                .d(TAG,
                                        "Connecting to "
                                                + httpURLConnection.getURL());

                        // Connect failures complete the task with an IBMHttpException and return
                        // early; the finally block still disconnects and closes the streams.
                        try {
                            httpURLConnection.connect();
                        } catch (SocketTimeoutException e) {
                            final IBMHttpException ibmException = new IBMHttpException(
                                    "Timeout expired before connection could be established",
                                    ibmRequest, e);

                            logHttpException(ibmException);
                            taskSrc.setError(ibmException);
                            return null;
                        } catch (IOException e) {
                            final IBMHttpException ibmException = new IBMHttpException(
                                    "Failed to connect", ibmRequest, e);

                            logHttpException(ibmException);
                            taskSrc.setError(ibmException);
                            return null;
                        }

                        // write request body if necessary
                        if (contentStream != null) {
                            // Failing to open the output stream is reported separately from a
                            // failed copy, so the error message names the step that failed.
                            try {
                                outputStream = httpURLConnection
                                        .getOutputStream();
                            } catch (IOException e) {
                                final IBMHttpException ibmException = new IBMHttpException(
                                        "Failed to create output stream",
                                        ibmRequest, e);

                                logHttpException(ibmException);
                                taskSrc.setError(ibmException);
                                return null;
                            }

                            final int length;

                            // The body is copied in full before the response is read; the byte
                            // count is only used for the debug log.
                            try {
                                // copyStream will throw an IOException if
                                // there's an error
                                length = copyStream(contentStream,
                                        outputStream);
                            } catch (IOException e) {
                                final IBMHttpException ibmException = new IBMHttpException(
                                        "Failed to copy content stream to output stream",
                                        ibmRequest, e);

                                logHttpException(ibmException);
                                taskSrc.setError(ibmException);
                                return null;
                            }

                            IBMLogger.d(TAG, "Sent " + length
                                    + " bytes as request body");
                            // Closing the output stream ends the request body before the response
                            // is requested.
                            outputStream.close();
                        }

                        // set response info
                        int responseCode = -1;

                        // The outer try turns any IOException while reading the response code or
                        // the 401 body into a failed task.
                        try {
                            try {
                                responseStream = httpURLConnection
                                        .getInputStream();
                            } catch (SocketTimeoutException e) {
                                // catch timeout specifically because calling getResponseCode after
                                // a read operation times out will block
                                final IBMHttpException ibmException = new IBMHttpException(
                                        "Read timeout expired before data was able to be read",
                                        ibmRequest, e);
                                logHttpException(ibmException);
                                taskSrc.setError(ibmException);
                                return null;
                            } catch (IOException error) {
                                // On error responses the input stream is unavailable and the
                                // error stream holds the response body
                                responseStream = httpURLConnection
                                        .getErrorStream();
                                // After falling back to the error stream, the code still reads the
                                // response code, so non-2xx responses complete the task normally
                                // with their body.
                                IBMLogger.d(TAG,
                                        "Error Stream being set as Response Stream",
                                        error);
                            }

                            // The code is set on the response for every status; only 401 gets
                            // extra handling, and the task still completes with the response.
                            responseCode = httpURLConnection.getResponseCode();
                            ibmResponse.setHttpResponseCode(responseCode);

                            // For 401 the body is read in full so it can be logged, then replaced
                            // by an in-memory stream over its bytes so the caller can still read
                            // it. The IBMBluemixException only builds the logged message; the task
                            // still succeeds.
                            if (responseCode == 401) {
                                IBMBluemixService service = getService();
                                String serviceMessage = "UNKNOWN SERVICE";

                                if (service != null) {
                                    serviceMessage = service.getName();
                                }

                                responseStream = new BufferedInputStream(
                                        responseStream);
                                final String masResponse = PelmeRixUtils
                                        .readStream(responseStream);
                                responseStream.close();
                                // getBytes uses the platform default charset to turn the logged
                                // text back into bytes.
                                responseStream = new ByteArrayInputStream(
                                        masResponse.getBytes());

                                IBMBluemixException ibmException = new IBMBluemixException(
                                        300,
                                        String.format(
                                                "Request by %s was rejected by MAS.  Status=%d, Response=%s.",
                                                serviceMessage, responseCode,
                                                masResponse));

                                IBMLogger.e(
                                        TAG,
                                        String.format(
                                                REQUEST_FAILURE_MESSAGE,
                                                ibmRequest.getUrl()
                                                        .toString(),
                                                ibmException
                                                        .getLocalizedMessage()));
                            }
                        } catch (IOException e) {
                            final IBMHttpException ibmException = new IBMHttpException(
                                    "Could not retreive the response code", ibmRequest, e);

                            logHttpException(ibmException);
                            taskSrc.setError(ibmException);
                            return null;
                        }

                        IBMLogger.d(TAG, "Response Code: " + responseCode);

                        // set result
                        IBMLogger.d(TAG, "Setting result...");
                        // The connection and the body are stored on the response before the task is
                        // completed with it. The body is read in full here, so that it stays readable
                        // after the finally block below has closed the connection.
                        ibmResponse.setHttpConnection(httpURLConnection);
                        InputStream body = null;
                        if (responseStream != null) {
                            final ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
                            copyStream(responseStream, bodyBytes);
                            body = new ByteArrayInputStream(bodyBytes.toByteArray());
                        }
                        ibmResponse.setResponseStream(body);
                        taskSrc.setResult(ibmResponse);
                    } catch (Throwable e) {
                        // Any other failure, such as the non-HTTP check or a null URL or method,
                        // fails the task with an IBMHttpException that wraps the cause.
                        final IBMHttpException ibmException = new IBMHttpException(
                                "Could not retreive the response code", ibmRequest, e);

                        logHttpException(ibmException);
                        taskSrc.setError(ibmException);
                    } finally {
                        // Cleanup runs on every path, including the early returns, and disconnects
                        // before the streams are closed; any failure here is reported to the task
                        // as a RuntimeException.
                        try {
                            if (httpURLConnection != null) {
                                IBMLogger.d(TAG,
                                        "Disconnecting HttpURLconnection");
                                httpURLConnection.disconnect();
                            }

                            PelmeRixUtils.closeQuietly(responseStream,
                                    outputStream, contentStream);
                        } catch (Throwable t) {
                            taskSrc.setError(new RuntimeException(t));
                        }
                    }

                    return null;
                }
            });
        } catch (Throwable t) {
            // Failures before the background work starts, while building the snapshot or logging,
            // complete the task with a RuntimeException that wraps the cause.
            taskSrc.setError(new RuntimeException(t));
        }

        // Returns at once, often before the request has been sent; callers wait on the task or
        // continue from it.
        return taskSrc.getTask();
    }

    /**
     * Logs the exception passed in.
     *
     * @param e
     *            The exception to log.
     */
    private void logHttpException(IBMHttpException e) {
        // Logs the URL of the request stored in the exception, which is the snapshot taken at send
        // time.
        IBMLogger.e(TAG, String.format(REQUEST_FAILURE_MESSAGE, e.getRequest()
                .getUrl().toString(), e.getLocalizedMessage()));
    }

    /**
     * Wraps the stream in a BufferedInputStream and calls mark with Integer.MAX_VALUE on the
     * caller's stream, not on the wrapper; for streams without mark support, InputStream.mark does
     * nothing. Null clears the body.
     */
    public void setContentStream(InputStream contentStream) {
        BufferedInputStream tempContentStream = null;

        if (contentStream != null) {
            tempContentStream = new BufferedInputStream(contentStream);
            contentStream.mark(Integer.MAX_VALUE);
        }

        this.contentStream = tempContentStream;
    }

    public void setHeader(String headerName, String headerValue) {
        // The protected check is repeated here so that removeHeader and addHeader do not each log
        // a warning for the same call.
        if (protectedHeaders.contains(headerName)) {
            IBMLogger.w(TAG, "Protected Header Name " + headerName
                    + ".  Cannot be modified by client code.");
            return;
        }

        // Removing first and then adding leaves exactly one value under the name, replacing any
        // earlier values.
        removeHeader(headerName);
        addHeader(headerName, headerValue);
    }

    void setHeaders(Map<String, List<String>> headers) {
        // Package-private; it deep-clones without the protected-name check, so every name given
        // here is stored.
        this.headers = deepClone(headers);
    }

    public void setMethod(IBMMutableHttpRequest.IBMHttpMethod method) {
        // Not checked for null; a null method only fails when sendRequest reads the verb.
        this.method = method;
    }

    public void setService(IBMBluemixService service) {
        this.service = service;
    }

    public void setTimeout(Integer timeout) {
        // In milliseconds; null means no timeout is set on the connection at send time.
        this.timeout = timeout;
    }

    public void setUrl(URL url) {
        // Not validated here; a null or non-HTTP URL only fails the task when sendRequest runs.
        this.url = url;
    }
}
