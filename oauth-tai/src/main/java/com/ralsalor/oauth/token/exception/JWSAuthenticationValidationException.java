/*
 * Signals a failed JWS validation step, classified by a code from the enum, with an optional
 * underlying throwable.
 */
package com.ralsalor.oauth.token.exception;

public class JWSAuthenticationValidationException extends Exception {

	private static final long serialVersionUID = 796057224789610066L;

	public enum JWSAuthValidationExceptionCode {INVALID_PARTS_COUNT, UNSUPPORTED_ENCODING, UNKNOWN, MALFORMED_HEADER, UNSUPPORTED_ALGORITHM, INVALID_KEY, INVALID_JSON, INVALID_CERTIFICATE, INVALID_SIGNATURE, INVALID_HEADER, INVALID_PAYLOAD}
	
	private final JWSAuthValidationExceptionCode code;
	private final Throwable t;
	
	public JWSAuthenticationValidationException(JWSAuthValidationExceptionCode code, Throwable t) {
		this.code = code;
		this.t = t;
		
	}
	
	public JWSAuthenticationValidationException(JWSAuthValidationExceptionCode code) {
		this(code, null);
	}
	
	
	/**
	 * The constructors pass nothing to Exception, so the wrapped throwable is exposed only through
	 * this override. Without one it falls back to the inherited cause, and the message stays null.
	 */
	@Override
	public synchronized Throwable getCause() {
		if (t != null) {
			return t;
		}
		return super.getCause();
	}
	
	public JWSAuthValidationExceptionCode getCode() {
		return code;
	}

	
}
