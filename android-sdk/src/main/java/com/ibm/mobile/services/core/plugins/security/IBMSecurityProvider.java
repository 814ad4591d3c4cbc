package com.ibm.mobile.services.core.plugins.security;

import com.ibm.mobile.services.core.IBMSecureHttpURLRequestInvocation;
import com.ibm.mobile.services.core.plugins.PelmeRixPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * Classes implementing this interface are tasked with inspecting HTTP requests and responses
 * to determine if there is a client authentication challenge, handle
 * it if there is, and then return a response that can be processed normally
 */
public interface IBMSecurityProvider extends PelmeRixPlugin {
    /**
     * Process a secure response. The SecurityProvider implementation may modify
     * the request before resubmitting it. 
     * 
     * The method is called after the original invocation was submitted to the remote server.
     * 
     * If this method returns false, this indicates that the security provider took over the
     * secure http invocation object and it should not be used by the API user anymore.
     * 
     * @param secureInvocation the invocation object created by the API user
     * @param urlConnection the {@link URLConnection} instance that was used in the previous attempt of contacting the remote resource
     * @param inputStream the response stream
     * @return Returns true if the response was not recognized and processing can continue normally
     * @see #handleRequest(IBMSecureHttpURLRequestInvocation)
     */
    public boolean handleResponse(IBMSecureHttpURLRequestInvocation secureInvocation, URLConnection urlConnection,
            InputStream inputStream) throws IOException;

    /**
     * Processes an API invocation. The purpose of this method is to allow the security provider modify the original invocation
     * before it is sent to the remote server
     * 
     * @param secureInvocation the invocation to process
     * @return the modified secure invocation, or <code>null</code> if the security provider chooses to handle the invocation after evaluating the response.
     */
    public IBMSecureHttpURLRequestInvocation handleRequest(IBMSecureHttpURLRequestInvocation secureInvocation);
    
    
}
