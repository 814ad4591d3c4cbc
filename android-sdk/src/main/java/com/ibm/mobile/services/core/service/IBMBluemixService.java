/*
 * Base class for services that read their version from a service.properties resource and take
 * their settings from the shared configuration singleton, looked up by class name. Field
 * initializers run before the constructor body, and both TAG and params use the runtime subclass,
 * not this class. logInitSuccess logs the simple class name with the version read here.
 */
package com.ibm.mobile.services.core.service;

import com.ibm.mobile.services.core.internal.IBMBluemixConfig;
import com.ibm.mobile.services.core.internal.IBMLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.json.JSONObject;

public abstract class IBMBluemixService {

    protected String TAG = getClass().getName();

    private static final String SERVICE_PROPERTY_VERSION = "version";

    protected JSONObject params = IBMBluemixConfig.getInstance().getPluginConfigurationSettings(
            getClass().getCanonicalName());

    private String version;

    public IBMBluemixService() {
        Properties properties = new Properties();
        String propertyFile = "service.properties";
        // A relative name resolves against the package of the runtime class, so each subclass
        // needs its own file; without one, version stays null.
        InputStream inputStream = getClass().getResourceAsStream(propertyFile);
        if (inputStream == null) {
            return;
        }

        try {
            properties.load(inputStream);
            version = properties.getProperty(SERVICE_PROPERTY_VERSION);
            // A file that loads but has a missing or empty version aborts construction, while a
            // read failure is only logged and sets the version to UNKNOWN.
            if (version == null || version.equals("")) {
                throw new RuntimeException("No version set for service with class "
                        + getClass().getCanonicalName());
            }
        } catch (IOException e) {
            IBMLogger.e(TAG, "Unable to parse " + propertyFile + " file for "
                    + getClass().getCanonicalName());
            version = "UNKNOWN";
        } finally {
            // The stream is closed on every path that opened it, including when the
            // RuntimeException is thrown.
            try {
                inputStream.close();
            } catch (IOException e) {
                IBMLogger.e(TAG, "Unable to close " + propertyFile + " file for "
                        + getClass().getCanonicalName());
            }
        }
    }

    /**
     * Get the name of this service.
     */
    public String getName() {
        return getClass().getName();
    }

    /**
     * Get the version of this service.
     */
    public String getVersion() {
        return this.version;
    }

    protected void logInitSuccess() {
        IBMLogger.i(TAG, getClass().getSimpleName() + " SDK initialization successful. \n"
                + getClass().getSimpleName() + " SDK Version: " + getVersion());
    }

    /**
     * Whether the domain of this service should be rewritten.
     * 
     * @return true by default.
     */
    public boolean shouldRewriteDomain() {
        // Subclasses may override this to return false.
        return true;
    }
}
