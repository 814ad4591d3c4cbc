package com.ibm.mobile.services.cloudcode.internal;

import com.ibm.mobile.services.core.internal.IBMBluemixException;

/**
 * This exception covers errors that come from Cloud Code.
 */
public class IBMCloudCodeException extends IBMBluemixException {
	private static final long serialVersionUID = 5779050901729436877L;

	/**
	 * Error domain for Cloud Code
	 */
	public static final String IBM_CLOUD_CODE_DOMAIN = "IBMCloudCode";

	/**
	 * The Cloud Code error code for invalid JSON payload passed to request.
	 */
	public static final int IBM_CLOUDCODE_INVALID_JSON_PAYLOAD = 42;

	/**
	 * The Cloud Code error code for an invalid URI passed to request.
	 */
	public static final int IBM_CLOUDCODE_INVALID_URI = 43;

	/**
	 * The Cloud Code error code for the IBMCloudCode service not being
	 * initialized.
	 */
	public static final int IBM_CLOUDCODE_SERVICE_NOT_INITIALIZED_FAILURE = 44;

	/**
	 * Initializes with the given errorCode and message.
	 * 
	 * @param errorCode
	 *            The error code that identifies the exception.
	 * @param message
	 *            A human-readable error message.
	 */
	public IBMCloudCodeException(int errorCode, String message) {
		super(errorCode, message);
	}

	/**
	 * Initializes with the given errorCode, message, and cause.
	 * 
	 * @param errorCode
	 *            The error code that identifies the exception.
	 * @param message
	 *            A human-readable error message.
	 * @param cause
	 *            The exception that caused this exception.
	 */
	public IBMCloudCodeException(int errorCode, String message, Throwable cause) {
		super(errorCode, message, cause);
	}

	public String getDomain() {
		if (domain == null) {
			domain = IBM_CLOUD_CODE_DOMAIN;
		}
		return domain;
	}
}
