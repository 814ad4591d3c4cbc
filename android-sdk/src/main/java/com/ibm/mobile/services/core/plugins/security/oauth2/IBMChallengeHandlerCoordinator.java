package com.ibm.mobile.services.core.plugins.security.oauth2;

import org.json.JSONObject;

/**
 * Responder classes pass off authentication challenge information to implementations of this
 * interface, which is responsible for working with the end user's application to acquire a
 * response, then passing this response back to the {@link IBMChallengeHandlerCoordinator}.
 * 
 */
public interface IBMChallengeHandlerCoordinator {
    /**
     * Allow the overseer to process the response from the internal authentication interface
     * 
     * @param credentials
     */
    public void submitChallengeResponse(JSONObject credentials);

    /**
     * Inform the overseer that an error occurred and processing cannot continue
     * 
     * @param e
     */
    public void abortChallenge(Exception e);
}
