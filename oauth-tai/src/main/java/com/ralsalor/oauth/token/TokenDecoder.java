/*
 * Decodes a signed token and checks it against a caller-supplied public key and the rules of an
 * OAuth provider looked up by a fixed name. JWSParts verifies the signature with the key embedded
 * in the token, and that key must match the supplied one. The payload's exp and prn are then
 * checked, and aud and iss are compared against the provider's token options. Providers live in a
 * name-keyed map on an eagerly created singleton whose constructor registers the default provider.
 */
package com.ralsalor.oauth.token;

import com.ibm.json.java.JSONObject;
import com.ralsalor.oauth.token.exception.JWSAuthenticationValidationException;
import com.ralsalor.oauth.token.exception.JWSAuthenticationValidationException.JWSAuthValidationExceptionCode;
import com.ralsalor.oauth.token.exception.TokenDecoderException;
import com.ralsalor.oauth.token.provider.OAuthProvider;
import com.ralsalor.oauth.token.provider.RalsalorOAuthProvider;
import com.ralsalor.oauth.util.JSONWrapper;
import com.ralsalor.oauth.util.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TokenDecoder {

	private static final String RSA = "RSA";
	private static final String SHA_256_WITH_RSA = "SHA256withRSA";
	private static final String RS_256 = "RS256";
	private static final String UTF8 = "UTF-8";
    /**
     * Created at class load, so the default provider is registered before decode can look it up.
     */
    private static TokenDecoder instance = new TokenDecoder();
    /**
     * Keyed by provider name; registering another provider with the same name replaces the earlier
     * one.
     */
    private final Map<String, OAuthProvider> providers = new ConcurrentHashMap<String, OAuthProvider>();
      
   
    public static JSONWrapper decode(String token, PublicKey publicKey, boolean isAccessToken) throws TokenDecoderException,
            InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException,
            SignatureException, JWSAuthenticationValidationException {

		// The provider name is a constant, so the emptiness check below can only fail on the
		// token.
		final String providerName = "ralsalor";
        if (StringUtils.isEmpty(providerName) || StringUtils.isEmpty(token)) {
            String msg = new StringBuilder()
            	.append("Missing the token or OAuth provider.\nProvider: ").append(providerName).append(".\n")
            	.append("Token: ").append(token).toString();
            throw new TokenDecoderException(msg);
        }

        OAuthProvider provider = TokenDecoder.getInstance().getProvider(providerName);
        if (null == provider) {
            throw new TokenDecoderException("Unsupported oauth provider:" + providerName);
        }

        JWSParts parts;
		try {
			parts = new JWSParts(token);
			// The key embedded in the token must equal the caller's key byte for byte in encoded
			// form. A mismatch is reported like a bad signature.
			if (!Arrays.equals(publicKey.getEncoded(), parts.getPublicKey().getEncoded())) {
				throw new JWSAuthenticationValidationException(JWSAuthValidationExceptionCode.INVALID_SIGNATURE);
			}
		} catch(JWSAuthenticationValidationException e) {
			// INVALID_SIGNATURE passes through unchanged. Every other validation code is wrapped
			// in a TokenDecoderException.
			if(e.getCode() == JWSAuthenticationValidationException.JWSAuthValidationExceptionCode.INVALID_SIGNATURE) {
				throw e;
			}
			throw new TokenDecoderException("Invalid token exception: " + e.getMessage());
		} catch (IOException e) {
            throw new TokenDecoderException("Invalid token exception: " + e.getMessage());
		}
		JSONObject decodedPayload = parts.payload;
		
		// exp, when present, must be a Long. Any other non-null type fails the cast with
		// ClassCastException.
		Long expiration = (Long) decodedPayload.get("exp");
		Object audience = decodedPayload.get("aud");
		Object issuer = decodedPayload.get("iss");
		Object prn = decodedPayload.get("prn");
		
		// exp is checked with >= against whole seconds. At 1000500 ms "now" is 1000 s, so exp 1000
		// is already expired and exp 1001 still passes.
		JSONObject verifyOptions = provider.getTokenOptions();

		// exp is in seconds
		if (null != expiration && System.currentTimeMillis() / 1000 >= expiration) {
			throw new TokenDecoderException("The token has been expired.");
		}

		// check if the prn field exists or not
		if (true == isAccessToken && null == prn) {
			// Access tokens must carry prn and ID tokens must not, so the same payload cannot pass
			// as both.
			throw new TokenDecoderException("Invalid access token, missing prn field.");
		}
		if (false == isAccessToken && null != prn) {
			throw new TokenDecoderException("Invalid id token, prn field exists.");
		}
		
		// aud and iss are checked only when the provider has token options with those keys. The
		// default provider sets none, so both checks are skipped unless setTokenOptions was called
		// on it.
		if (null != verifyOptions && null != verifyOptions.get("aud")
				&& !verifyOptions.get("aud").equals(audience)) {
			throw new TokenDecoderException("The audience is different from the expected aud:" + verifyOptions.get("aud"));
		}

		if (null != verifyOptions && null != verifyOptions.get("iss")
				&& !verifyOptions.get("iss").equals(issuer)) {
			throw new TokenDecoderException("The issuer is different from the expected iss:" + verifyOptions.get("iss"));
		}

		return new JSONWrapper(decodedPayload);
	}
    
	/**
	 * A provider registered under the same name that decode looks up replaces the default, and its
	 * token options then drive the aud and iss checks.
	 */
	public static void registerProvider(OAuthProvider provider) {
		getInstance().register(provider);
	}

	public OAuthProvider getProvider(String provider) {
		return providers.get(provider);
	}

    private static TokenDecoder getInstance() {
    	return instance;
    }
    
	private TokenDecoder() {
		register(new RalsalorOAuthProvider());
	}
	
	private void register(OAuthProvider provider) {
		providers.put(provider.getName(), provider);
	}
}
