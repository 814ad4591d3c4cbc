package com.ibm.mobile.services.core.plugins.http.impl;

/**
 * The URL connection configurator registered when no other is: connections are opened and used as they are.
 */
public class IBMDefaultURLConnectionConfigurator extends IBMBaseURLConnectionConfigurator {

}
