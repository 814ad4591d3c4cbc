/*
 * A public, final class over the IBMMutableHttpRequestImpl builder that also defines the
 * IBMHttpMethod values requests use. Each constructor only forwards to the matching superclass
 * constructor: an empty request, one bound to a service, or one built from another request.
 */
package com.ibm.mobile.services.core.http;

import com.ibm.mobile.services.core.internal.IBMMutableHttpRequestImpl;
import com.ibm.mobile.services.core.service.IBMBluemixService;

/**
 * A mutable HTTP request.
 */
public final class IBMMutableHttpRequest extends IBMMutableHttpRequestImpl {

    /** 
     * Http methods used in {@link com.ibm.mobile.services.core.http.IBMHttpRequest}
     */
    public static enum IBMHttpMethod {
        /**
         * Only these four verbs exist, and IBMHttpRequest.getMethod returns one of them.
         */
        GET, POST, PUT, DELETE
    }

    public IBMMutableHttpRequest() {
        super();
    }

    public IBMMutableHttpRequest(IBMBluemixService service) {
        super(service);
    }

    public IBMMutableHttpRequest(IBMMutableHttpRequestImpl otherRequest) {
        super(otherRequest);
    }

}
