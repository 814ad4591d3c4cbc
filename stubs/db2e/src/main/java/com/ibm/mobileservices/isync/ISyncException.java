/*
 * Stand-in for DB2 Everyplace iSync's ISyncException: a failure with its iSync code.
 */
package com.ibm.mobileservices.isync;

public class ISyncException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final int EXC_NOT_SUPPORTED = 1;
	public static final int EXC_CONFIG_ERROR = 15;
	public static final int EXC_AUTH_FAILED = 304;
	public static final int EXC_NET_RESOLVE_HOST = 609;
	public static final int EXC_SERVER_ERROR = 613;
	public static final int EXC_SERVER_NOT_AVAIL = 614;

	private final int code;

	public ISyncException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
