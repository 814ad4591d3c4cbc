package com.ibm.mobile.services.core.plugins.security.oauth2;

import com.ibm.mobile.services.core.plugins.PelmeRixPlugin;
import com.ibm.mobile.services.core.plugins.security.oauth2.impl.IBMOAuth2AuthenticationContext;

import java.io.InputStream;
import java.net.URLConnection;

/**
 * Inspects security challenge responses from the Server and determines a way to
 * handle them. The implementation of this class is free to prompt the user for
 * additional context, initiate authorization data from local storage, and 
 * submit additional requests over the network, and respond to the challenge 
 * based on the challenge info.
 * 
 * All customization of the response handling is left to the implementation of
 * this class and the user should refer to the documentation for the implementation
 * that is in use for more details.
 *
 */
public interface IBMChallengeHandler extends PelmeRixPlugin{
    /**
     * Triggered when the authorization process completes.
     */
    public void handleSuccess();

    /**
     * Triggered when the authorization process begins, usually when a login form needs to be displayed 
     * 
     * @param urlConnection the connection that received the challenge
     * @param inputStream the challenge response stream
     * @param responder the context to submit the challenge response to
     */
    public void handleChallenge(URLConnection urlConnection, InputStream inputStream, IBMOAuth2AuthenticationContext responder);
}
