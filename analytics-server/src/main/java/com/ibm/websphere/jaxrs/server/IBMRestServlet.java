/*
 * Serves a JAX-RS Application through the Wink RestServlet, optionally with a fixed Application
 * instance and with its request processor kept under its own servlet-context attribute. With the
 * no-argument constructor both stay unset, and every overridden method falls back to the
 * superclass. The two-argument constructor sets both, so servlets given different attribute values
 * store their processors under different keys.
 */
package com.ibm.websphere.jaxrs.server;

import java.io.IOException;

import javax.ws.rs.core.Application;

import org.apache.wink.server.internal.RequestProcessor;
import org.apache.wink.server.internal.servlet.RestServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IBMRestServlet extends RestServlet {

    private static final long serialVersionUID = 3701186365876887528L;
    private final static Logger            logger            = LoggerFactory.getLogger(IBMRestServlet.class);

    private final Application application;
    private String requestProcessAttribute;
    
    public IBMRestServlet(){
        super();
        this.application = null;
    }

    public IBMRestServlet(final Application application, final String requestProcessAttribute) {
        super();
        // A null application, a null attribute or an empty attribute string is rejected before any
        // field is set.
        if (application == null || requestProcessAttribute == null || "".equals(requestProcessAttribute)) {
            throw new IllegalArgumentException();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("IBMRestServlet:  setting application to " + application.toString());
        }
        this.application = application;
        // The class name and a '#' are prefixed here. getRequestProcessor and
        // storeRequestProcessorOnServletContext both build their key from this value in the same
        // way, so a stored processor is found again.
        this.requestProcessAttribute = RequestProcessor.class.getName() + "#" + requestProcessAttribute;
    }

    /**
     * Uses the value from requestProcessAttribute in the attribute name when it is set.
     */
    @Override
    protected RequestProcessor getRequestProcessor() {
        if (requestProcessAttribute == null) {
            return super.getRequestProcessor();
        }
        return RequestProcessor.getRequestProcessor(getServletContext(), RequestProcessor.class.getName()
                + requestProcessAttribute);
    }

    /**
     * Uses the value from requestProcessAttribute in the attribute name when it is set.
     */
    @Override
    protected void storeRequestProcessorOnServletContext(RequestProcessor requestProcessor) {
        if (requestProcessAttribute == null) {
            super.storeRequestProcessorOnServletContext(requestProcessor);
            return;
        }
        requestProcessor.storeRequestProcessorOnServletContext(getServletContext(), RequestProcessor.class.getName()
                + requestProcessAttribute);
    }

    /**
     * Package-visible entry to the protected getApplication for callers in this package.
     */
    Application _getApplication() throws ClassNotFoundException, InstantiationException, IllegalAccessException, IOException {
	    return getApplication();
    }

    @Override
    protected Application getApplication() throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // A given instance wins; otherwise the superclass resolves the application.
        if (application != null) {
            return application;
        }
        return super.getApplication();
    }
}
