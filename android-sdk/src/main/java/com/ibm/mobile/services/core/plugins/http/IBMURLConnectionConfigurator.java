package com.ibm.mobile.services.core.plugins.http;

import com.ibm.mobile.services.core.plugins.PelmeRixPlugin;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Implementors of this interface are used to produce and configure the
 * {@link URLConnection}s used to perform HTTP requests against URLs 
 * mediated by the IBM Mobile Services for Bluemix library. The plugin
 * can use a variety of methods for the creation of {@link URLConnection}
 * instances but should also apply configuration the created connections
 * with using any such configuration values loaded during plug-in initialization.
 *
 * Note that plug-in initialization methods are not thread-safe. Plug-in
 * code must be prepared to be called from multiple threads simultaneously
 * once the initialization methods have run to completion and the plug-in
 * is actually in use
 */

public interface IBMURLConnectionConfigurator extends PelmeRixPlugin {

    /**
     * Returns a {@link URLConnection} configured and ready for use
     * for a connection to the given URL. The {@link URL} being configured
     * may be queried to determine whether the {@link URL} requires
     * additional configuration to the base configuration.
     * 
     * @param url {@link URL} for which the {@link URLConnection} is configured
     */
    public URLConnection getURLConnection(URL url) throws IOException;
}
