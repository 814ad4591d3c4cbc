package com.ibm.mobile.services.core.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import bolts.Continuation;
import bolts.Task;

import com.ibm.mobile.services.core.IBMBluemix;
import com.ibm.mobile.services.core.IBMCurrentDevice;
import com.ibm.mobile.services.core.IBMCurrentUser;
import com.ibm.mobile.services.core.http.IBMHttpResponse;
import com.ibm.mobile.services.core.http.IBMMutableHttpRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a singleton that provides access to many configuration properties. The properties include:
 *
 * Device - currentDevice Security - currentUser, securityToken, securityProvider BaaS - baasUrl, applicationId, applicationSecret, applicationHostName Application - applicationVersion, packageName
 * BluemixServices - Bluemix services configuration from dev_config.json to use for development.
 *
 */
public final class IBMBluemixConfig {

    /**
     * The name of this class for logging.
     */
    private static final String TAG = IBMBluemixConfig.class.getName();

    /**
     * This is the instance of the configuration.
     */
    private static IBMBluemixConfig instance;

    private Map<String, JSONObject> pluginConfigurationMap;
    private Map<String, Object> configurationSettingsMap;
    private static final String DEFAULT_CONFIGURATION_JSON_FILE_PATH = "dev_config.json";
    private static final String PROPERTY_NAME_PLUGINS = "plugins";

    private String rewriteDomain = null;

    private static final String BLUEMIX_DOMAIN = "bluemix.net";
    private static final String HTTP_SCHEME = "http";
    private static final String HTTPS_SCHEME = "https";
    private static final String SLASH = "/";
    private static final String STAGE1 = "stage1";
    private static final String SUBZONE = "subzone";
    private static final String QUERY_PARAM_HOSTNAME = "hostname";
    private static final String EMPTY_STRING = "";
    private static final String NEWLINE = "\n";

    /**
     * Instance of the device
     */
    private IBMCurrentDeviceImpl currentDevice;

    /**
     * Instance of the user.
     */
    private IBMCurrentUserImpl currentUser;

    /**
     * Instance of the untrusted user.
     */
    private IBMCurrentUserImpl untrustedCurrentUser;

    /**
     * The property key for the version of the services contained in the SDK.
     */
    private static final String SERVICE_PROPERTY_VERSION = "version";
    private String version = null;

    /**
     * The application ID for this application.
     */
    private String applicationId = null;

    /**
     * The application secret for this application.
     */
    private String applicationSecret = null;

    /**
     * The endpoint where Bluemix is located.
     */
    private String baasUrl = null;

    /**
     * The application hostname.
     */
    private String applicationHostName = null;

    private Context context;

    /**
     * The version of the application.
     */
    private String applicationVersion = null;

    /**
     * The package name of the application.
     */
    private String applicationPackageName = null;

    /**
     * The Bluemix endpoint for user and device registration.
     */
    private static final String MAS_SERVICE_ENDPOINT = "$0/mas/v1/apps/$1/users";

    /**
     * The "user" attribute in the JSON response from Bluemix Services.
     */
    private static final String MAS_USER_KEY = "user";

    /**
     * The "device" attribute in the JSON response from Bluemix Services.
     */
    private static final String MAS_DEVICE_KEY = "device";

    /**
     * The "uuid" attribute in the user and device response from Bluemix Services.
     */
    private static final String MAS_UUID_KEY = "uuid";

    /**
     * Error message when the Bluemix Services response is missing an expected attribute or value.
     */
    private static final String EXTERNAL_MAS_ERROR = "MAS internal error";

    // Location
    private static final String IBMLOCATION_CLASS_NAME = "com.ibm.mobile.services.location.IBMLocation";

    private static final String PROPERTY_NAME_LOG_LEVEL = "logCategories";

    /**
     * The constructor for the {@link IBMBluemixConfig}.
     */
    private IBMBluemixConfig() {
        // We need the default constructor to be private so that we know
        // when the configuration has really been initialized.

    }

    /**
     * Gets the singleton instance of the {@link IBMBluemixConfig}.
     *
     * @return the singleton instance of the {@link IBMBluemixConfig}.
     */
    public synchronized static IBMBluemixConfig getInstance() {
        if (instance == null) {
            throw new IBMBluemixException(48, "Cannot use IBMBluemixConfig until after IBMBluemix.initialize is called");
        }

        return instance;
    }

    /**
     * Initializes the SDK.
     *
     * @param bluemix
     *            the instance of IBMBluemix that will create a config for use.
     */
    public synchronized static void initializeConfiguration(IBMBluemix bluemix, Context applicationContext, String applicationId, String applicationSecret, String applicationRoute) {

        // Only initialize if there isn't already a valid instance.

        if ((bluemix != null) && (IBMBluemixConfig.instance == null)) {

            try {
                IBMBluemixConfig tempInstance = new IBMBluemixConfig();
                tempInstance.internalInitializeConfiguration(applicationContext, applicationId, applicationRoute, applicationSecret);

                // log the resources here so developers know what settings we're using
                StringBuffer message = new StringBuffer();
                message.append("IBMBluemixConfig initialized with:").append(NEWLINE);

                message.append("sdkVersion: ").append(tempInstance.getVersion()).append(NEWLINE);
                message.append("applicationId: ").append(tempInstance.getApplicationId()).append(NEWLINE);
                message.append("baasUrl: ").append(tempInstance.getBaaSUrl()).append(NEWLINE);
                message.append("applicationHostName: ").append(tempInstance.getApplicationHostName()).append(NEWLINE);
                message.append("X-Rewrite-Domain: ").append(tempInstance.rewriteDomain).append(NEWLINE);
                message.append("applicationVersion: ").append(tempInstance.getApplicationVersion()).append(NEWLINE);
                message.append("packageName: ").append(tempInstance.getApplicationPackageName()).append(NEWLINE);

                IBMCurrentDeviceImpl device = (IBMCurrentDeviceImpl) tempInstance.getCurrentDevice();
                message.append("deviceHardwareId: ").append(device.getHardwareId()).append(NEWLINE);
                message.append("deviceModel: ").append(device.getModel()).append(NEWLINE);
                message.append("devicePlatformId: ").append(device.getPlatform()).append(NEWLINE);
                message.append("devicePlatformVersion: ").append(device.getPlatformVersion()).append(NEWLINE);
                message.append("deviceName").append(device.getName()).append(NEWLINE);
                if ((device.getLocationProvider() != null) && (device.getLocationProvider().getLastLocationAsString() != null)) {
                    message.append("currentLocation").append(device.getLocationProvider().getLastLocationAsString()).append(NEWLINE);
                }

                IBMLogger.d(TAG, message.toString());

                IBMBluemixConfig.instance = tempInstance;
            } catch (Throwable t) {
                IBMBluemixConfig.instance = null;

                if (t instanceof IBMBluemixException) {
                    throw (IBMBluemixException) t;
                } else {
                    throw new IBMBluemixException(46, t);
                }
            }
        }
    }

    /**
     * Clear the current user security token, and return the user
     *
     * @return the previous user that was using the security token.
     */
    public Task<IBMCurrentUser> clearSecurityToken() {

        IBMCurrentUser tempUser = currentUser;
        if (currentUser != null) {
            currentUser.setUuid(null);
            currentUser = null;
        }

        return Task.forResult(tempUser);
    }

    /**
     * Gets the application host name.
     *
     * @return the application host name.
     */
    public String getApplicationHostName() {
        return applicationHostName;
    }

    /**
     * Gets the application id.
     *
     * @return the application id.
     */
    public String getApplicationId() {
        return applicationId;
    }

    /**
     * Gets the application package name.
     *
     * @return the application package name.
     */
    public String getApplicationPackageName() {
        return applicationPackageName;
    }

    /**
     * Gets the application secret.
     *
     * @return the application secret.
     */
    public String getApplicationSecret() {
        return applicationSecret;
    }

    /**
     * Gets the application version.
     *
     * @return the application version.
     */
    public String getApplicationVersion() {
        return applicationVersion;
    }

    /**
     * Gets baas url.
     *
     * @return the baas url.
     */
    public String getBaaSUrl() {
        return baasUrl;
    }

    /**
     * gets a specific Bluemix configuration setting.
     *
     * @param key
     *            the keyname
     * @return the setting value, or null if it is not set.
     */
    public Object getConfiguationSetting(String key) {
        return configurationSettingsMap.get(key);
    }

    /**
     * gets all of the Bluemix configuration settings.
     *
     * @return a JSONObject containing all settings.
     */
    public JSONObject getConfiguationSettings() {
        return new JSONObject(configurationSettingsMap);
    }

    /**
     * Gets the application context.
     *
     * @return the application context.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Gets the current device.
     *
     * @return the current device.
     */
    public IBMCurrentDevice getCurrentDevice() {
        return currentDevice;
    }

    /**
     * Gets the current user.
     *
     * @return the current user.
     */
    public IBMCurrentUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Gets specific plugin service configuration settings.
     *
     * @param className
     *            the plugin class name.
     * @return JSONObject containing the settings.
     */
    public JSONObject getPluginConfigurationSettings(String className) {
        JSONObject json = pluginConfigurationMap.get(className);

        if (json == null) {
            json = new JSONObject();
        }

        return json;
    }

    /**
     * Gets the X-Rewrite-Domain header used in usage analytics.
     *
     * @return the X-Rewrite-Domain header for usage analytics
     */
    public String getRewriteDomain() {
        return rewriteDomain;
    }

    /**
     * Gets the untrusted current user.
     *
     * @return the untrusted current user.
     */
    public IBMCurrentUserImpl getUntrustedCurrentUser() {
        return untrustedCurrentUser;
    }

    /**
     * Gets the version of the SDK.
     *
     * @return the version of the SDK.
     */
    public String getVersion() {
        return version;
    }

    /**
     * Initializes the configuration.
     *
     * 1. Validate the application ID. 2. Validate the application secret. 3. Set the application version.
     */
    private void internalInitializeConfiguration(Context applicationContext, String applicationId, String applicationRoute, String applicationSecret) {
        try {
            this.context = applicationContext;

            pluginConfigurationMap = new HashMap<String, JSONObject>();
            configurationSettingsMap = new HashMap<String, Object>();

            applicationPackageName = applicationContext.getPackageName();

            currentDevice = new IBMCurrentDeviceImpl(applicationContext);

            currentUser = null;

            // validate the applicationId
            if ((applicationId == null) || (applicationId.trim().equals(""))) {
                // invalid applicationId
                throw new IBMBluemixException(42, "Initialization failed because no applicationId was specified");
            } else {
                this.applicationId = applicationId;
            }

            // validate the applicationSecret
            if ((applicationSecret == null) || (applicationSecret.trim().equals(""))) {
                // invalid applicationSecret
                throw new IBMBluemixException(43, "Initialization failed because no applicationSecret was specified");
            } else {
                this.applicationSecret = applicationSecret;
            }

            // validate the applicationRoute and figure out the baasUrl and applicationHostName
            if ((applicationRoute == null) || (applicationRoute.equals(""))) {
                throw new IBMBluemixException(44, "Initialization failed because no applicationRoute was specified.");
            }

            try {
                setApplicationRoute(applicationRoute);
            } catch (Exception e) {
                throw new IBMBluemixException(44, "Invalid applicationRoute: " + e.getLocalizedMessage());
            }

            // get application version. If we can't get it set it to 0.0
            PackageManager packageManager = applicationContext.getPackageManager();
            PackageInfo pInfo = null;
            try {
                pInfo = packageManager.getPackageInfo(applicationContext.getPackageName(), 0);
                applicationVersion = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                IBMLogger.e(TAG, e.getLocalizedMessage());
                applicationVersion = "0.0";
            }

            // get SDK version from the service.properties file, if it exists. A file without
            // a version or one that cannot be read causes an exception
            Properties properties = new Properties();
            InputStream inputStream = getClass().getResourceAsStream("service.properties");
            if (inputStream != null) {
                try {
                    properties.load(inputStream);
                    version = properties.getProperty(SERVICE_PROPERTY_VERSION);

                    if ((version == null) || (version.equals(""))) {
                        throw new IBMBluemixException(47, "No version set for IBMBluemix");
                    }
                } catch (IOException e) {
                    throw new IBMBluemixException(47, "Unable to parse service.properties file for " + getClass().getCanonicalName(), e);
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException e2) {
                        throw new IBMBluemixException(47, "Unable to close service.properties file for " + getClass().getCanonicalName(), e2);
                    }
                }
            }

            // override settings from our dev_config.json file
            try {

                InputStream defaultConfiguration = applicationContext.getAssets().open(DEFAULT_CONFIGURATION_JSON_FILE_PATH);

                try {
                    JSONObject configurationJson = PelmeRixUtils.parseJsonStream(defaultConfiguration);
                    IBMLogger.w(TAG, "#### LOADING INTERNAL IBM DEVELOPMENT CONFIGURATION FROM: " + DEFAULT_CONFIGURATION_JSON_FILE_PATH + " file ####");
                    parseConfiguration(configurationJson);
                } catch (JSONException je) {
                    IBMLogger.d(TAG, "Failed to parse " + DEFAULT_CONFIGURATION_JSON_FILE_PATH + " file.", je);
                } finally {
                    PelmeRixUtils.closeQuietly(defaultConfiguration);
                }
            } catch (FileNotFoundException fne) {
                // this file is expected not to exist
            } catch (IOException ie) {
                IBMLogger.d(TAG, DEFAULT_CONFIGURATION_JSON_FILE_PATH + " could not be parsed: ", ie);
            }

            Object logCategories = getConfiguationSetting(PROPERTY_NAME_LOG_LEVEL);
            Set<String> allLogLevels = new HashSet<String>();

            if (logCategories instanceof JSONArray) {
                JSONArray logCategoriesJsonArray = (JSONArray) logCategories;
                for (int i = 0; i < logCategoriesJsonArray.length(); i++) {
                    try {
                        allLogLevels.add(logCategoriesJsonArray.getString(i));
                    } catch (JSONException e) {
                        IBMLogger.d(TAG, "Failed to load logLevel: " + e.getLocalizedMessage(), e);
                    }
                }
            }
            IBMLogger.initializeLogger(allLogLevels);

        } catch (Throwable t) {
            if (t instanceof IBMBluemixException) {
                throw (IBMBluemixException) t;
            } else {
                throw new IBMBluemixException(46, t);
            }
        }
    }

    private void parseConfiguration(JSONObject json) {
        try {
            // get plugin specific service configuration objects
            String CONFIG_KEY_SERVICE_PLUGIN_CLASS = "class";
            String CONFIG_KEY_SERVICE_PLUGIN_PARAMS = "parameters";
            JSONArray pluginArray = null;
            if (json.has(PROPERTY_NAME_PLUGINS)) {
                pluginArray = json.getJSONArray(PROPERTY_NAME_PLUGINS);
            }

            if (pluginArray != null) {
                for (int i = 0; i < pluginArray.length(); i++) {
                    JSONObject service = pluginArray.getJSONObject(i);
                    String className = service.getString(CONFIG_KEY_SERVICE_PLUGIN_CLASS);
                    JSONObject configParams;
                    if (service.has(CONFIG_KEY_SERVICE_PLUGIN_PARAMS)) {
                        configParams = service.getJSONObject(CONFIG_KEY_SERVICE_PLUGIN_PARAMS);
                    } else {
                        configParams = new JSONObject();
                    }

                    if (pluginConfigurationMap.containsKey(className)) {
                        // duplicate plugin
                        throw new RuntimeException("Duplicate plugin className " + className);
                    } else {
                        // store the parameters
                        pluginConfigurationMap.put(className, configParams);
                    }
                }
            }

            Iterator<?> iterator = json.keys();
            while (iterator.hasNext()) {
                Object possibleJSONProperty = iterator.next();

                if (possibleJSONProperty instanceof String) {
                    String jsonProperty = (String) possibleJSONProperty;
                    Object value = json.get(jsonProperty);
                    configurationSettingsMap.put(jsonProperty, value);
                }
            }
        } catch (JSONException je) {
            throw new RuntimeException("Failed parsing settings from configuration.json");
        }
    }

    private String removeSlashes(String url) {
        String urlWithoutStartingAndEndingSlashes = url;

        if (urlWithoutStartingAndEndingSlashes.startsWith(SLASH)) {
            urlWithoutStartingAndEndingSlashes = urlWithoutStartingAndEndingSlashes.substring(1);
        }

        if (urlWithoutStartingAndEndingSlashes.endsWith(SLASH)) {
            urlWithoutStartingAndEndingSlashes = urlWithoutStartingAndEndingSlashes.substring(0, urlWithoutStartingAndEndingSlashes.length() - 1);
        }

        return urlWithoutStartingAndEndingSlashes;
    }

    /**
     * sets the application route and due to that updates the baasUrl, applicationHostName, rewriteDomain.
     */
    public void setApplicationRoute(String applicationRoute) {
        String newApplicationRoute = null;
        String newBaasUrl = null;
        String newApplicationHostName = null;
        String newRewriteDomain = null;

        if ((applicationRoute == null) || (applicationRoute.equals(""))) {
            // applicationRoute cannot be null, do not update
            // anything and return
            return;
        }

        String actualApplicationRoute = removeSlashes(applicationRoute);
        URL parsedUrl = null;

        // make sure there is a scheme. if not add https to it to help parsing
        if (!actualApplicationRoute.startsWith("http")) {
            actualApplicationRoute = HTTPS_SCHEME + "://" + actualApplicationRoute;
        } else if (!actualApplicationRoute.startsWith(HTTPS_SCHEME)) {
            if (actualApplicationRoute.indexOf("bluemix") != -1) {
                // force https on any bluemix domain
                actualApplicationRoute = actualApplicationRoute.substring(HTTP_SCHEME.length());
                actualApplicationRoute = HTTPS_SCHEME + actualApplicationRoute;
            }
        }

        // try to parse the string as a url
        try {
            parsedUrl = new URL(actualApplicationRoute);
            parsedUrl.toURI().toURL(); // extra validation
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }

        // The following values are derived from the route:
        //
        // baasUrl - <scheme>://<host>[:<port>]
        // applicationHostName - the "hostname" query parameter, otherwise the first element of the host
        // rewriteDomain - <region>.bluemix.net, or for stage1 hosts stage1[-<subzone>].<region>.bluemix.net
        //
        // The region defaults to "ng" and is taken from the host when it has the expected number of elements.

        StringBuffer url = new StringBuffer();
        url.append(parsedUrl.getProtocol()).
                append("://").
                append(parsedUrl.getHost());

        if (parsedUrl.getPort() != -1) {
            url.append(":").append(parsedUrl.getPort());
        }

        newApplicationRoute = applicationRoute;

        newBaasUrl = url.toString();

        String subzone = null;
        String hostname = null;

        // process query parameters
        String query = parsedUrl.getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String values[] = pair.split("=");
                if ((values != null) && (values.length == 2)) {
                    if (values[0].equals(SUBZONE)) {
                        subzone = values[1];
                    } else if (values[0].equals(QUERY_PARAM_HOSTNAME)) {
                        hostname = values[1];
                    }
                }
            }
        }
        
        // split the host into its domain elements
        String allHostElements[] = parsedUrl.getHost().split("\\.");
        if ((hostname != null) && !(hostname.equals(""))) {
            newApplicationHostName = hostname;
        } else if ((allHostElements != null) && (allHostElements.length > 0)) {
            newApplicationHostName = allHostElements[0];
        }

        if (newBaasUrl.indexOf(STAGE1) == -1) {
            String domainRegion = "ng"; // default region

            if ((allHostElements != null) && (allHostElements.length == 4)) {
                domainRegion = allHostElements[allHostElements.length - 3];
            }

            newRewriteDomain = domainRegion + "." + BLUEMIX_DOMAIN;
        } else {
            String domainRegion = "ng"; // default region

            if ((allHostElements != null) && (allHostElements.length == 5)) {
                domainRegion = allHostElements[allHostElements.length - 3];
            }

            if ((subzone != null) && !(subzone.equals(""))) {
                newRewriteDomain = STAGE1 + "-" + subzone + "." + domainRegion + "." + BLUEMIX_DOMAIN;
            } else {
                newRewriteDomain = STAGE1 + "." + domainRegion + "." + BLUEMIX_DOMAIN;
            }
        }

        if (!(newApplicationHostName == null) &&
            !(newRewriteDomain == null) &&
            !(newApplicationHostName.equals(EMPTY_STRING))  &&
            !(newApplicationRoute.equals(EMPTY_STRING))  &&
            !(newBaasUrl.equals(EMPTY_STRING))  &&
            !(newRewriteDomain.equals(EMPTY_STRING))) {
          applicationHostName = newApplicationHostName;
          baasUrl = newBaasUrl;
          rewriteDomain = newRewriteDomain;
        }
    }
    

    /**
     * Sets the location provider of the current device. Only calls made by the IBMLocation class are accepted;
     * other callers are logged and ignored.
     */
    public final void setLocationProvider(IBMLocationProvider resources, Object caller) {
        if (caller.getClass().getCanonicalName().equals(IBMLOCATION_CLASS_NAME)) {

            IBMCurrentDeviceImpl device = (IBMCurrentDeviceImpl) getCurrentDevice();
            device.setLocationProvider(resources);
        } else {
            IBMLogger.w(TAG, caller.getClass().getCanonicalName() + " is not an approved IBMLocationProvider implementation.  Operation ignored.");
        }
    }

    /**
     * Sets the security token for the current user.
     *
     * @param securityProvider
     *            the security provider for the security token.
     *
     * @param securityToken
     *            the new token associated with the current user.
     *
     * @return An IBMCurrentUser object.
     */
    public Task<IBMCurrentUser> setSecurityToken(final IBMBluemix.IBMSecurityProvider securityProvider, final String securityToken) {
        final Task<IBMCurrentUser>.TaskCompletionSource taskSrc = Task.create();

        final IBMCurrentUserImpl requestUser = new IBMCurrentUserImpl();
        untrustedCurrentUser = requestUser;
        requestUser.setSecurityToken(securityToken);
        requestUser.setSecurityProvider(securityProvider);

        // validate trusted security provider
        if (securityProvider == null) {
            taskSrc.setError(new IBMBluemixException(298, "Unrecognized security provider.  Cannot set security token."));
            untrustedCurrentUser = null;
            return taskSrc.getTask();
        }

        // verify the token isn't null or empty
        if ((securityToken == null) || (securityToken.equals(""))) {
            // invalid security token
            taskSrc.setError(new IBMBluemixException(299, "Invalid security token.  Token cannot be null."));

            untrustedCurrentUser = null;
            return taskSrc.getTask();
        }

        try {
            IBMMutableHttpRequestImpl masRequest = new IBMMutableHttpRequestImpl();
            masRequest.setMethod(IBMMutableHttpRequest.IBMHttpMethod.POST);

            URL url = new URL(MAS_SERVICE_ENDPOINT.replaceFirst("\\$0", baasUrl).replaceFirst("\\$1", applicationId));
            masRequest.setUrl(url);
            masRequest.sendRequest(requestUser).continueWith(new Continuation<IBMHttpResponse, Void>() {
                @Override
                public Void then(Task<IBMHttpResponse> task) throws Exception {
                    String internalMasErrorMessage = null;
                    String externalMasErrorMessage = null;

                    String uuidOfUser = null;
                    String uuidOfDevice = null;

                    if (task.isFaulted()) {
                        IBMLogger.d(TAG, task.getError().getLocalizedMessage(), task.getError());
                        taskSrc.setError(new IBMBluemixException(300, EXTERNAL_MAS_ERROR));
                        IBMLogger.e(TAG, EXTERNAL_MAS_ERROR);
                        untrustedCurrentUser = null;
                        return null;
                    } else {
                        try {
                            IBMHttpResponse response = task.getResult();
                            IBMLogger.d(TAG, "Call to MAS had httpResponse = " + response.getHttpResponseCode());

                            String lastField = null;
                            InputStream bodyStream = response.getInputStream();
                            JSONObject masJSONResponse = PelmeRixUtils.parseJsonStream(bodyStream);

                            if (masJSONResponse != null) {

                                if (response.getHttpResponseCode() != 200) {
                                    externalMasErrorMessage = "Invalid security token.  MAS response: " + masJSONResponse;
                                } else {
                                    try {
                                        lastField = MAS_USER_KEY;
                                        Object userObj = masJSONResponse.get(lastField);
                                        if (userObj instanceof JSONObject) {
                                            lastField = MAS_UUID_KEY;

                                            uuidOfUser = ((JSONObject) userObj).getString(lastField);

                                            if ((uuidOfUser == null) || (uuidOfUser.equals(""))) {
                                                internalMasErrorMessage = "Missing user uuid";
                                            }
                                        } else {
                                            internalMasErrorMessage = "Missing user json content";
                                        }

                                        lastField = MAS_DEVICE_KEY;
                                        Object deviceObj = masJSONResponse.get(lastField);
                                        if (deviceObj instanceof JSONObject) {
                                            lastField = MAS_UUID_KEY;
                                            uuidOfDevice = ((JSONObject) deviceObj).getString(lastField);

                                            if ((uuidOfDevice == null) || (uuidOfDevice.equals(""))) {
                                                internalMasErrorMessage = "Missing device uuid";
                                            }
                                        } else {
                                            internalMasErrorMessage = "Missing device json content";
                                        }
                                    } catch (JSONException je) {
                                        internalMasErrorMessage = "Missing " + lastField + " json content";
                                    }
                                }
                            } else {
                                internalMasErrorMessage = "Response Body was empty";
                            }
                        } catch (Throwable t) {
                            internalMasErrorMessage = "Unable to parse the JSON response from MAS:" + t.getLocalizedMessage();
                        }

                        try {
                            // if there were no errors, the untrusted user becomes the current user
                            if ((internalMasErrorMessage == null) && (externalMasErrorMessage == null)) {
                                // set the new user
                                currentUser = requestUser;
                                untrustedCurrentUser = null;

                                currentUser.setUuid(uuidOfUser);

                                if ((currentDevice.getUuid() != null) && !currentDevice.getUuid().equals(uuidOfDevice)) {
                                    // A changed device uuid is not expected; log it for investigation.
                                    IBMLogger.d(TAG,
                                            "uuid of device changed. This should not happen.  Previous device uuid: " + currentDevice.getUuid() + ", New device uuid:  " + uuidOfDevice);
                                }

                                currentDevice.setUuid(uuidOfDevice);

                                // log the resources here so developers know what settings we're using
                                StringBuffer message = new StringBuffer("Security Token Changed: ").append(NEWLINE);
                                message.append("User uuid: ").append(currentUser.getUuid()).append(NEWLINE);
                                message.append("Device uuid: ").append(currentDevice.getUuid()).append(NEWLINE);
                                message.append("Security Provider: ").append(currentUser.getSecurityProvider().toString()).append(NEWLINE);

                                IBMLogger.d(TAG, message.toString());

                                taskSrc.setResult(currentUser);

                            } else {
                                if (externalMasErrorMessage == null) {
                                    externalMasErrorMessage = EXTERNAL_MAS_ERROR;
                                }

                                taskSrc.setError(new RuntimeException(externalMasErrorMessage));
                                IBMLogger.e(TAG, externalMasErrorMessage);
                                if (internalMasErrorMessage != null) {
                                    IBMLogger.d(TAG, internalMasErrorMessage);
                                }
                                untrustedCurrentUser = null;
                            }
                        } catch (Throwable t) {
                            untrustedCurrentUser = null;
                            taskSrc.setError(new IBMBluemixException(46, t.getLocalizedMessage(), t));
                        }

                    }

                    untrustedCurrentUser = null;
                    return null;
                }

            });
        } catch (MalformedURLException e) {
            IBMLogger.d(TAG, e.getLocalizedMessage(), e);
            IBMLogger.e(TAG, EXTERNAL_MAS_ERROR);
            taskSrc.setError(new IBMBluemixException(46, EXTERNAL_MAS_ERROR));
            untrustedCurrentUser = null;
            return taskSrc.getTask();
        } catch (Throwable t) {
            IBMLogger.d(TAG, t.getLocalizedMessage(), t);
            IBMLogger.e(TAG, EXTERNAL_MAS_ERROR);
            taskSrc.setError(new IBMBluemixException(46, EXTERNAL_MAS_ERROR));
            untrustedCurrentUser = null;
            return taskSrc.getTask();
        }

        return taskSrc.getTask();
    }
}
