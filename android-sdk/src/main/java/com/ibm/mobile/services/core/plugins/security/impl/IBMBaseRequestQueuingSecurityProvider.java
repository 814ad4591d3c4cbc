package com.ibm.mobile.services.core.plugins.security.impl;

import android.util.Log;

import com.ibm.mobile.services.core.IBMPluginManager;
import com.ibm.mobile.services.core.IBMSecureHttpURLRequestInvocation;
import com.ibm.mobile.services.core.plugins.PelmeRixBasePlugin;
import com.ibm.mobile.services.core.plugins.security.IBMSecurityProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONObject;

/**
 * Base class for {@link IBMSecurityProvider} implementors, that handles API calls that are
 * blocked due to security controls and queues them for later resubmission.
 */
public abstract class IBMBaseRequestQueuingSecurityProvider extends PelmeRixBasePlugin implements IBMSecurityProvider {
    /**
     * Used for logging
     */
    private static final String TAG = IBMBaseRequestQueuingSecurityProvider.class.getName();
    
    /**
     * Contains invocations that have been blocked due to authorization
     */
    private Queue<IBMSecureHttpURLRequestInvocation> queuedInvocations;

    @Override
    public void initialize(IBMPluginManager pluginManager, JSONObject props) {
        super.initialize(pluginManager, props);

        this.queuedInvocations = new LinkedList<IBMSecureHttpURLRequestInvocation>();
    }
    
    /**
     * Handles authorization logic in cases where the invocation was blocked for some reason
     * 
     * @param secureInvocation
     * @param urlConnection
     * @param inputStream
     * @return Returns {@code false} if the response was recognized by this {@link IBMSecurityProvider} and
     *         processing of the response should not continue normally.
     * @throws IOException Thrown if there was an error reading data from the input stream
     */
    @Override
    public final boolean handleResponse(IBMSecureHttpURLRequestInvocation secureInvocation, URLConnection urlConnection, InputStream inputStream) throws IOException {
        
        if (isResponseRecognized(urlConnection, inputStream)) {
            // resubmit this when authorization completes.
            handleBlockedInvocation(secureInvocation, urlConnection, inputStream);
            
            return false;
        } else {
        	return true;
        }
    }
    
    /**
     * Handles arranging and queueing blocked requests so that they can be replayed later
     * 
     * @param secureInvocation
     * @param urlConnection
     * @param inputStream
     */
    private void handleBlockedInvocation(IBMSecureHttpURLRequestInvocation secureInvocation, URLConnection urlConnection, InputStream inputStream) {
        synchronized(this.queuedInvocations) {
            boolean handleToGeneralChallengeHandler = this.isQueueEmpty(); // first in queue
            
            // enqueue
            this.queuedInvocations.add(secureInvocation);

            Log.d(TAG, "Request blocked, added to queue. Queue size: " + this.queuedInvocations.size());
            
            if (handleToGeneralChallengeHandler) {
                handleAuthrizationRequest(urlConnection, inputStream);
                Log.d(TAG, "Handing over to authorization logic");             
            }
        }
    }
    
    /**
     * Implemented in subclasses in order to recognize responses that should be blocked from being returned to the
     * invocation recipient
     * 
     * @param urlConnection
     * @param inputStream
     * @throws IOException Thrown if there was an error reading data from the input stream
     * 
     * @return Returns true if the response was recognized and should be blocked from being passed on
     *              to the invocation consumer.
     */
    public abstract boolean isResponseRecognized(URLConnection urlConnection, InputStream inputStream) throws IOException;
    
    /**
     * Implemented by subclasses in order to move execution into authorization logic if a
     * response is recognized as a blocked request
     * 
     * @param urlConnection
     * @param inputStream
     */
    public abstract void handleAuthrizationRequest(URLConnection urlConnection, InputStream inputStream);
    
    /**
     * Handles requests before they are executed, allowing for the construction of authentication headers and
     * things of that nature.
     * 
     * If the returned invocation differs from secureInvocationToAction, the new one will be used to create
     * the {@link URLConnection} instance
     * 
     * @param secureInvocationToAction
     * @return The method should return a {@link IBMSecureHttpURLRequestInvocation} object. This object may be an instance of the given secureInvocationToAction object, a modified instance of
     *  the given secureInvocationToAction object or a completely new object.
     */
    @Override
    public IBMSecureHttpURLRequestInvocation handleRequest(IBMSecureHttpURLRequestInvocation secureInvocationToAction) {
        
        IBMSecureHttpURLRequestInvocation modifiedsecureInvocationToAction = this.modifyRequestForSending(secureInvocationToAction);
        if (modifiedsecureInvocationToAction == null) {
            handleBlockedInvocation(secureInvocationToAction, null, null);
            return null;
        } else {
            return modifiedsecureInvocationToAction;
        }
    }
    
    /**
     * Called before an API request is executed to allow the implementing instance to modify
     * the request (e.g. add authorization headers).
     * 
     * @param secureInvocationToAction
     * @return method should return a {@link IBMSecureHttpURLRequestInvocation} object or <code>null</code> if the request
     * must not be sent until following some action of the user.
     * 
     */
    public abstract IBMSecureHttpURLRequestInvocation modifyRequestForSending(IBMSecureHttpURLRequestInvocation secureInvocationToAction);
    
    /**
     * Processes the given invocation queue
     */
    protected void processQueue() {
        synchronized(this.queuedInvocations) {
            IBMSecureHttpURLRequestInvocation queuedInvocation = null;

            // invoke by polling from the queue until it is empty
            while((queuedInvocation = this.queuedInvocations.poll()) != null) {

                Log.d(TAG, "Invoking queued invocation. Queue size: " + (this.queuedInvocations.size() + 1));
                
                queuedInvocation.invoke();
            }    
        }
    }
    
    /**
     * Fails all queued invocations with the given error
     * 
     * @param exception
     */
    protected void discardQueue(Exception exception) {
        synchronized(this.queuedInvocations) {
            IBMSecureHttpURLRequestInvocation queuedInvocation = null;

            // fail by polling from the queue until it is empty
            Log.d(TAG, "Discarding invocation queue. Size: " + this.queuedInvocations.size());
            
            if(exception != null){
                Log.d(TAG, "Discard reason", exception);
            }
            
            while((queuedInvocation = this.queuedInvocations.poll()) != null) {
                queuedInvocation.getSecureInvocationHandler().onFailure(queuedInvocation, exception);
            }   
        }
    }
    
    /**
     * Returns a flag indicating if the queue is currently empty
     * @return true if no invocations are queued
     */
    private boolean isQueueEmpty() {
        synchronized(this.queuedInvocations) {
            return this.queuedInvocations.isEmpty();
        }
    }

}
