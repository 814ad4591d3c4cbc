/*
 * Carries a domain, an optional cause and a numeric code alongside the message, so the data
 * service can report local and remote failures with status codes.
 */
package com.ibm.mobile.services.data;

public class IBMDataException extends Exception {
	private static final long serialVersionUID = -7535887060275784558L;

	/**
	 * Codes below 1000 follow HTTP numbering, and receivedMessage treats both 200 and 409 as
	 * success.
	 */
	public static final int MBISTAT_OK = 200;
	public static final int MBISTAT_REQUEST_TIMEOUT = 408;
	public static final int MBISTAT_CONFLICT = 409;
	public static final int MBISTAT_GATEWAY_TIMEOUT = 504;
	public static final int MBISTAT_DUPLICATE = 1500;
	public static final int MBISTAT_INVALID_REQ = 1501;
	public static final int MBISTAT_REQUEST_NOT_SENT_NO_CONNECTION = 1502;
	public static final int ERROR_IBMLoggerIN_WITH_EXISTING_USER = 1400;
	public static final int ERROR_INTERNAL = 1401;
	public static final int ERROR_BAD_REQUEST = 400;

	public static final String MBI_FOUNDATION = "MBaaS_Local";
	public static final String MBI_FOUNDATION_REMOTE = "MBaaS_Remote";

	private String mDomain;
	/**
	 * This field is kept here rather than passed to Throwable, and the overridden getCause returns
	 * it.
	 */
	private Throwable mCause;
	/**
	 * Stays -1 unless the four-argument constructor sets a code.
	 */
	private int mCode = -1;

	public IBMDataException(String message) {
		super(message);
	}

	public IBMDataException(Throwable throwable) {
		mCause = throwable;
	}

	public IBMDataException(String domain, String message) {
		super(message);
		mDomain = domain;
	}

	public IBMDataException(String domain, String message, Throwable throwable, int code) {
		super(message);
		mDomain = domain;
		mCause = throwable;
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	public String getDomain() {
		return mDomain;
	}

	@Override
	public Throwable getCause() {
		return mCause;
	}

	@Override
	public String getMessage() {
		String msg1 = super.getMessage();
		String msg2 = getCause() != null ? getCause().getMessage() : null;

		if (msg1 == null && msg2 == null)
			return null;

		StringBuffer desc = new StringBuffer();
		if (msg1 != null) {
			desc.append(msg1);
		}
		if (msg2 != null) {
			if (desc.length() > 0) {
				desc.append(" - ");
			}
			desc.append(msg2);
		}

		return desc.toString();
	}

	@Override
	public void printStackTrace() {
		super.printStackTrace();
		if (getCause() != null) {
			getCause().printStackTrace();
		}
	}

	@Override
	public String toString() {
		String sep = null;
		StringBuffer desc = new StringBuffer(getClass().getName());
		desc.append(": ");

		if (mDomain != null && mDomain.length() > 0) {
			desc.append(mDomain);
			sep = " - ";
		}
		String msg1 = super.getMessage();
		if (msg1 != null && msg1.length() > 0) {
			if (sep != null) {
				desc.append(sep);
			}
			else {
				sep = " - ";
			}
			desc.append(msg1);
		}

		String msg2 = getCause() != null ? getCause().toString() : null;
		if (msg2 != null && msg2.length() > 0) {
			if (sep != null) {
				desc.append(sep);
			}
			desc.append(msg2);
		}

		return desc.toString();
	}
}
