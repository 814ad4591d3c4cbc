package com.ralsalor.oauth.tai;

import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;

import mobile.services.signin.PublicKeyServer;

/**
 * The key pair the tests sign their tokens with, its public key served to the interceptor, and the application
 * the tokens are for: one for all the tests, as the interceptor keeps the server url and key once read.
 */
public class TestKeys {

	public static final KeyPair KEYS;
	public static final PublicKeyServer KEY_SERVER;

	static {
		try {
			KEYS = LibertyExample.newKeyPair();
			KEY_SERVER = new PublicKeyServer((RSAPublicKey) KEYS.getPublic());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("publicKeyServerUrl", KEY_SERVER.getUrl());
		LibertyExample.expectAudience(LibertyExample.APPLICATION);
	}
}
