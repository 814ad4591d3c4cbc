package com.ibm.mobile.analytics.sdk.internal;

/**
 * This class represents an exception that the developer needs to correct before the event can be
 * processed by the Analytics Device SDK.
 */
public class AnalyticArgumentException extends Exception {

    public AnalyticArgumentException(Throwable ex) {
        super(ex);
    }
}
