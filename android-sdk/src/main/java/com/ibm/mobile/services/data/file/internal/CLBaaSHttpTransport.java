package com.ibm.mobile.services.data.file.internal;

import com.ibm.mobile.services.data.IBMDataFileException;
import com.ibm.mobile.services.data.file.IBMFileSync;

/**
 * CLBaaSHttpTransport is only for internal use by Data SDK: the transport of the file and key-value requests, with the
 * base URL and application id of the IBMFileSync service, and its requests built by the core SDK.
 */
public final class CLBaaSHttpTransport implements ICLHttpTransport {

	@Override
	public String getBaseURL() throws IBMDataFileException {
		return service().getBaseURL();
	}

	@Override
	public String getAppId() throws IBMDataFileException {
		return service().getAppId();
	}

	@Override
	public ICLConnectionBuilder newBuilder() throws IBMDataFileException {
		return new CLBaaSConnectionBuilder();
	}

	private static IBMFileSync service() throws IBMDataFileException {
		try {
			return IBMFileSync.getService();
		} catch (RuntimeException e) {
			throw new IBMDataFileException("com.ibm.cloud.network", e);
		}
	}
}
