package com.ibm.mobile.services.core.internal;

/**
 * An error raised by the SDK. It carries an error code that identifies the failure, and the domain
 * of the service that raised it.
 */
public class IBMBluemixException extends RuntimeException {
	private static final long serialVersionUID = -3425913424893361587L;

	/**
	 * Error domain for the core SDK
	 */
	public static final String IBM_BLUEMIX_DOMAIN = "IBMBluemix";

	/**
	 * The error domain; services set their own.
	 */
	protected String domain;

	private final int errorCode;

	public IBMBluemixException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public IBMBluemixException(int errorCode, Throwable cause) {
		super(cause);
		this.errorCode = errorCode;
	}

	public IBMBluemixException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	/**
	 * @return the code that identifies the error
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * @return the domain of the service that raised the error
	 */
	public String getDomain() {
		if (domain == null) {
			domain = IBM_BLUEMIX_DOMAIN;
		}
		return domain;
	}
}
