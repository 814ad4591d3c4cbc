package com.ralsalor.oauth.token.exception;

/**
 * Thrown by TokenDecoder when a token is well signed but can not be accepted: it is missing, expired,
 * has or lacks the prn field, or names another audience or issuer.
 */
public class TokenDecoderException extends Exception {

	private static final long serialVersionUID = 1L;

	public TokenDecoderException(String message) {
		super(message);
	}
}
