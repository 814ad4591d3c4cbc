package com.ibm.mobile.analytics.sdk.internal;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.AnalyticsSDK;
import com.ibm.mobile.analytics.sdk.model.EventReport;
import com.ibm.mobile.analytics.sdk.resources.MobileAnalyticsResourceBundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

/**
 * Class to handle storing AnalyticsSDK events via REST call to a server
 * specified by the url.
 */
public class AnalyticsRESTDataStore implements AnalyticsDataStore {

    private static final Logger logger = Logger
            .getLogger(AnalyticsRESTDataStore.class.getName(),
                    "com.ibm.mobile.analytics.sdk.resources.MobileAnalyticsResourceBundle");

    /**
     * Minimum time interval between requests to sync the SDK configuration
     */
    private static final long SYNC_SDK_SETTINGS_INTERVAL = 1000L * 60L;

    protected URL url = null;
    protected URL settingsUrl = null;
    protected String username = null;
    protected String password = null;
    protected AnalyticsSDK analyticsSDK = null;
    protected static AnalyticsRESTDataStore singleton = null;
    protected long lastSyncTime;

    private Timer timer;

    protected AnalyticsRESTDataStore(URL url, String username, String password) {
        super();

        this.url = url;
        this.username = username;
        this.password = password;
        settingsUrl = getSettingsURL(url);
    }

    /**
     * @return A {@link URL} to retrieve SDK settings.
     * TODO: SECURITY: see if there is a way to do this without leaking the application name to the client
     */
    protected static URL getSettingsURL(URL url) {
        URL getSettingsURL = null;

        try {
            //The getSettings API is on the core and not in the fileconn adapter.  Therefore, the url path will
            //be automatically adjusted to use the core URL (which any ralsalor SDK will have access to).
            String[] pathArray = url.getPath().split("/");
            String contextRoot = pathArray.length >= 3 ? "/"
                    + pathArray[1] : "";
            String appId = "ralsalor";
            if (url.getQuery() != null) {
                for (String param : url.getQuery().split("&")) {
                    int eq = param.indexOf('=');
                    if (eq >= 0) {
                        appId = param.substring(eq + 1);
                        break;
                    }
                }
            }
            final String path = "/data/administration/apps/" + appId
                    + "/getSettings";
            getSettingsURL = new URL(url.getProtocol() + "://" + url.getHost()
                    + ":" + url.getPort() + contextRoot + path);

        } catch (MalformedURLException e) {
            logger.severe(MobileAnalyticsResourceBundle.getString("MSAN038E"));
        }

        return getSettingsURL;
    }

    public static AnalyticsRESTDataStore getInstance(URL url, String username,
            String password) {
        if (singleton == null) {
            singleton = new AnalyticsRESTDataStore(url, username, password);
        }

        return singleton;
    }

    /**
     * Returns the currently configured AnalyticsRESTDataStore instance
     *
     * @return currently configured AnalyticsRESTDataStore instance or null if
     * none has been configured
     */
    public static AnalyticsRESTDataStore getInstance() {
        return singleton;
    }

    /**
     * Attach the AnalyticsRESTDataStore to the AnalyticsSDK with which it should be associated
     *
     * @param analyticsSDK the analyticsSDK to attach
     */
    public void attach(AnalyticsSDK analyticsSDK) {
        this.analyticsSDK = analyticsSDK;
    }

    public void storeEvent(EventReportContext eventData) throws Exception {
        List<EventReportContext> list = new ArrayList<EventReportContext>();
        list.add(eventData);
        storeEvents(list);
    }

    public void storeEvents(List<EventReportContext> eventList) throws Exception {
        // Only gzip when there are more than 10 events.
        boolean doGzip = eventList.size() > 10;

        HttpURLConnection connection = openConnection(url, "POST");

        // Set the authorization header to be Basic and pass the credentials (base64
        // encoded with username:password) in a header:
        String userCredentials = username + ":" + password;
        final String basicAuth = "Basic "
                + new String(new Base64().encode(userCredentials.getBytes()));
        connection.setRequestProperty("Authorization", basicAuth);
        connection.setRequestProperty("Content-Type", "application/json");

        // TODO: move to constants
        connection.setRequestProperty("x-mfp-analytics-version", "2");
        if (doGzip) {
            connection.setRequestProperty("Content-Encoding", "gzip");
        }
        connection.connect();

        // Now write in the JSON data.
        OutputStream os = null;
        try {
            os = connection.getOutputStream();
            if (doGzip) {
                os = new GZIPOutputStream(os);
            }
            os.write("[".getBytes());

            boolean addComma = false;
            for (EventReportContext reportContext : eventList) {
                if (addComma) {
                    os.write(",".getBytes());
                }

                EventReport eventReport = reportContext.getOriginalEvent();
                JSONObject jsonObject = eventReport.toJSONObject();

                // Append a type entry (simpleClassName)
                //TODO: move to references from constants class
                jsonObject.put("_type", eventReport.getClass().getSimpleName());

                os.write(jsonObject.serialize().getBytes("UTF-8"));
                addComma = true;
            }
            os.write("]".getBytes());
            os.close();
            os.flush();

            // processResponse throws if the server did not return a success code.
            processResponse(connection);
        } catch (Exception e) {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException closeError) {
                    // already failing; the original exception is rethrown
                }
            }
            connection.disconnect();
            throw e;
        }

        /**
         * Periodically request an updated SDK configuration via REST.
         * The request is scheduled as a deferred timer task, so it is sent after
         * this method (storeEvents) returns.
         */
        if (System.currentTimeMillis() - lastSyncTime >= SYNC_SDK_SETTINGS_INTERVAL) {
            syncSDKSettings();
            lastSyncTime = System.currentTimeMillis();
        }
    }

    protected HttpURLConnection openConnection(URL url, String method)
            throws IOException {
        HttpURLConnection connection = null;

        connection = (HttpURLConnection) url.openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestMethod(method);
        //TODO: constants  ? does this need to read from the config?
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(true);

        if (System.getProperty("wlDevEnv") != null
                && connection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConn = (HttpsURLConnection) connection;
            final HostnameVerifier defaultVerifier = HttpsURLConnection
                    .getDefaultHostnameVerifier();
            httpsConn.setHostnameVerifier(new HostnameVerifier() {

                @Override
                public boolean verify(String urlHostname, SSLSession session) {
                    String sessionHostname = session != null ? session
                            .getPeerHost() : null;
                    boolean verified = defaultVerifier.verify(urlHostname,
                            session);
                    logger.finer("Environment variable 'wlDevEnv' set so running in development mode; "
                            + "HTTPS host name check for Analytics Service.  URL host: "
                            + urlHostname
                            + ", SSLSession host: "
                            + sessionHostname
                            + ", verified: "
                            + verified);

                    return verified;
                }
            });
        }

        return connection;
    }

    /**
     * Pull down the current SDK configuration from the {@link AnalyticsRESTDataStore} and synchronize it locally.
     */
    protected void syncSDKSettings()  throws IOException{
        // Ensure the prior timer is cancelled, if there wasn't one then nothing will happen
        if (timer != null)
            timer.cancel();

        timer = new Timer("trigger timer", true);
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                /**
                 * Send the request for an updated SDK configuration.
                 */
                try {
                    HttpURLConnection connection = openConnection(
                                settingsUrl, "GET");

                    /**
                     * update the authorization header on the connection to use Basic authorization and
                     * pass the username and password.
                     */
                    String userCredentials = username + ":" + password;
                    final String basicAuth = "Basic "
                            + new String(new Base64().encode(userCredentials
                                    .getBytes()));
                    connection.setRequestProperty("Authorization", basicAuth);

                    //connect
                    connection.connect();

                    //the settings come back as a JSON array of {"key": ..., "value": ...} objects
                    JSONArray settings = JSONArray.parse(processResponse(connection));

                    //update the SDK with any valid configuration settings
                    HashMap<AnalyticsSDK.ConfigurationKey, String> configuration = new HashMap<AnalyticsSDK.ConfigurationKey, String> ();

                    //look at every setting of the JSON settings JSONArray
                    for ( Object setting : settings) {

                        //create a ConfigurationKey from the key of each setting
                        AnalyticsSDK.ConfigurationKey configKey = AnalyticsSDK.ConfigurationKey.fromString((String) ((JSONObject) setting).get("key"));

                        //if it translates to a valid ConfigurationKey, then
                        if (configKey != null) {

                            //the value of the key "value" is the configuration setting for that key
                            configuration.put(configKey, String.valueOf(((JSONObject) setting).get("value")));
                        }
                    }

                    analyticsSDK.setConfiguration(configuration);

                } catch (IOException e)  {
                    logger.fine("getSettings request made to " + settingsUrl.toString() + " returned a non-JSON payload.");
                }
            }
        }, 50);
    }

    private String processResponse(HttpURLConnection connection)
            throws IOException {
        InputStream is = null;
        String responseText = null;
        boolean errorResponseReceived = false;

        // Only a 200 response carries a body that is read; 201 is a success without one.
        int responseCode = connection.getResponseCode();
        if (responseCode == 201) {
            is = connection.getInputStream();
        } else if (responseCode == 200) {
            is = connection.getInputStream();
            responseText = IOUtils.toString(is);
        } else {
            // Failure; reported below.
            is = connection.getErrorStream();
            errorResponseReceived = true;
        }

        // The error stream is null when the server sent no body.
        if (is != null) {
            is.close();
        }

        if ( errorResponseReceived )  {
            String msg = MobileAnalyticsResourceBundle.getString("MSAN020E", responseCode);
            logger.fine(msg);
            throw new RuntimeException(msg);
        }

        return responseText;
    }


}
