/*
 * Contract for an HTTP transport supplying a base URL, an app id and new connection builders, each
 * of which may throw IBMDataFileException.
 */
package com.ibm.mobile.services.data.file.internal;

import com.ibm.mobile.services.data.IBMDataFileException;

public interface ICLHttpTransport
{
    String getBaseURL() throws IBMDataFileException;

    String getAppId() throws IBMDataFileException;

    ICLConnectionBuilder newBuilder() throws IBMDataFileException;

}
