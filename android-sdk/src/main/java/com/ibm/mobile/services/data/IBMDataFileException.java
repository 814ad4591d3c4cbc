package com.ibm.mobile.services.data;

/**
 * <div>
 * Explanation: The exception given by the file and key-value operations of the client manager. Its domain names the
 * part that failed (network, file, database, mqtt, storage, keyvalue); its code is the server's HTTP status when a
 * request was answered with an error, else -1.
 * </div>
 */
public class IBMDataFileException extends Exception {
	private static final long serialVersionUID = 3407235384129346582L;

	private final String mDomain;
	private final int mCode;

	public IBMDataFileException(String domain, String message) {
		this(domain, message, null, -1);
	}

	public IBMDataFileException(String domain, Throwable cause) {
		this(domain, cause != null ? cause.getMessage() : null, cause, -1);
	}

	public IBMDataFileException(String domain, String message, Throwable cause, int code) {
		super(message, cause);
		mDomain = domain;
		mCode = code;
	}

	public String getDomain() {
		return mDomain;
	}

	public int getCode() {
		return mCode;
	}

	@Override
	public String toString() {
		return getClass().getName() + ": " + mDomain + (getMessage() != null ? " - " + getMessage() : "");
	}
}
