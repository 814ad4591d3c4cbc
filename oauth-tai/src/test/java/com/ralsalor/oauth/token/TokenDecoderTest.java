/*
 * Checks TokenDecoder.decode against tokens signed with the shared key pair from TestKeys. A
 * well-signed token yields its claims. A missing or misplaced prn claim, a malformed token, or a
 * payload spliced in from another token makes decode throw. The boolean argument tells decode
 * whether an access token or an ID token is expected.
 */
package com.ralsalor.oauth.token;

import static com.ralsalor.oauth.tai.LibertyExample.APPLICATION;
import static com.ralsalor.oauth.tai.LibertyExample.accessToken;
import static com.ralsalor.oauth.tai.LibertyExample.idToken;
import static com.ralsalor.oauth.tai.LibertyExample.scopes;
import static com.ralsalor.oauth.tai.LibertyExample.sign;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.json.java.JSONObject;
import com.ralsalor.oauth.tai.TestKeys;
import com.ralsalor.oauth.token.exception.JWSAuthenticationValidationException;
import com.ralsalor.oauth.token.exception.JWSAuthenticationValidationException.JWSAuthValidationExceptionCode;
import com.ralsalor.oauth.token.exception.TokenDecoderException;

import java.security.KeyPair;

import org.junit.Test;

public class TokenDecoderTest {

	private final KeyPair keys = TestKeys.KEYS;
	/**
	 * Expiry in epoch seconds, one minute after this object is created; JUnit creates a new
	 * instance for each test method, so every test gets a fresh value.
	 */
	private final long exp = System.currentTimeMillis() / 1000 + 60;

	@Test
	public void decodesTheClaimsOfAWellSignedToken() throws Exception {
		String token = sign(keys, accessToken(exp, APPLICATION, scopes("accounts", false, exp)));
		// The accounts scope carries its own exp, so reading it back through imf.scope shows that
		// the nested payload came through intact.
		assertEquals(Long.valueOf(exp), TokenDecoder.decode(token, keys.getPublic(), true).getJSONWrapper("imf.scope").getJSONWrapper("accounts").getLong("exp"));
	}

	@Test
	public void onlyAnAccessTokenHasAPrincipal() throws Exception {
		JSONObject access = accessToken(exp, APPLICATION, new JSONObject());
		// An access token without prn must not decode.
		access.remove("prn");
		assertNotDecoded(sign(keys, access), true);
		JSONObject id = idToken(exp, APPLICATION, "alice");
		// An ID token that is given a prn must not decode either.
		id.put("prn", "device-1");
		assertNotDecoded(sign(keys, id), false);
	}

	@Test
	public void aMalformedTokenIsNotDecoded() throws Exception {
		// A token with only two dot-separated parts, and a three-part token that these keys never
		// signed, must both be refused.
		assertNotDecoded("header.payload", true);
		assertNotDecoded("bm90IGpzb24.bm90IGpzb24.c2ln", true);
	}

	@Test
	public void aChangedPayloadFailsTheSignature() throws Exception {
		String[] parts = sign(keys, accessToken(exp, APPLICATION, new JSONObject())).split("\\.");
		// This takes the payload of a second token, whose exp is an hour later, and splices it
		// between the first token's header and signature, so the signature no longer covers the
		// payload.
		String forged = sign(keys, accessToken(exp + 3600, APPLICATION, new JSONObject())).split("\\.")[1];
		try {
			TokenDecoder.decode(parts[0] + "." + forged + "." + parts[2], keys.getPublic(), true);
			fail("a changed payload was decoded");
		} catch (JWSAuthenticationValidationException e) {
			// The code shows that the forgery is caught by the signature check rather than by an
			// earlier parse step.
			assertEquals(JWSAuthValidationExceptionCode.INVALID_SIGNATURE, e.getCode());
		}
	}

	/**
	 * Fails the test if decode returns at all; any TokenDecoderException counts as the expected
	 * refusal.
	 */
	private void assertNotDecoded(String token, boolean isAccessToken) throws Exception {
		try {
			TokenDecoder.decode(token, keys.getPublic(), isAccessToken);
			fail("decoded " + token);
		} catch (TokenDecoderException e) {
			// expected
		}
	}
}
