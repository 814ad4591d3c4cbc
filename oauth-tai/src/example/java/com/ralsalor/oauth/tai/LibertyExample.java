/*
 * Plays WebSphere Liberty's part for the interceptor, which is hosted code: activates OsgiOAuthTAI with the
 * securityConstraint elements that Liberty's configuration admin holds, serves the public key from the sign-in
 * service's stand-in, signs tokens with JWSParts and sends requests through the interceptor, printing each result.
 */
package com.ralsalor.oauth.tai;

import com.ibm.json.java.JSONObject;
import com.ibm.wsspi.security.tai.TAIResult;
import com.ralsalor.oauth.token.JWSParts;
import com.ralsalor.oauth.token.TokenDecoder;
import com.ralsalor.oauth.token.provider.RalsalorOAuthProvider;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mobile.services.liberty.LibertyHost;
import mobile.services.signin.PublicKeyServer;

public class LibertyExample {

	/**
	 * Put in the aud field of every token built here and expected by the decoder through
	 * expectAudience; tokens naming another application are rejected.
	 */
	public static final String APPLICATION = "bank-app";

	public static void main(String[] args) throws Exception {
		// The private key signs the tokens, and the public key is what the key server hands to the
		// interceptor through the publicKeyServerUrl property.
		KeyPair keys = newKeyPair();
		PublicKeyServer keyServer = new PublicKeyServer((RSAPublicKey) keys.getPublic());
		System.setProperty("publicKeyServerUrl", keyServer.getUrl());
		expectAudience(APPLICATION);

		// server.xml: <oauthTAI cacheSize="100"> holding two <securityConstraint> elements
		LibertyHost liberty = new LibertyHost();
		// The securityConstraint entry holds the identifiers returned by addConfiguration, one per
		// constraint, rather than the constraint settings themselves.
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("cacheSize", "100");
		config.put("securityConstraint", new String[] {
				liberty.addConfiguration("securityConstraint", Map.of("securedURLs", "/bank/accounts/*", "httpMethods", "GET", "scope", "accounts")),
				liberty.addConfiguration("securityConstraint", Map.of("securedURLs", "/bank/*/transfer", "httpMethods", "POST", "scope", "accounts transfers")) });
		// The configuration admin is set on the interceptor before activate receives the config
		// that refers to it.
		OsgiOAuthTAI tai = new OsgiOAuthTAI();
		tai.setConfigurationAdmin(liberty.registerService(liberty.getConfigurationAdmin()));
		tai.activate(liberty.createComponentContext(), config);
		System.out.println(tai.getType() + " " + tai.getVersion() + " activated; public key served at " + keyServer.getUrl());

		// Token times are in seconds since the epoch, so the tokens below expire an hour from now.
		long now = System.currentTimeMillis() / 1000;
		JSONObject accounts = scopes("accounts", false, now + 3600);
		String access = sign(keys, accessToken(now + 3600, APPLICATION, accounts));
		String id = sign(keys, idToken(now + 3600, APPLICATION, "alice"));
		// /bank/rates matches neither constraint, so this prints "not a target" and no token is
		// checked.
		send(tai, "access token", "GET", "/bank/rates", "Bearer " + access);
		// An access token and an id token go in one header, separated by a space, access token
		// first.
		send(tai, "access and id token", "GET", "/bank/accounts/42", "Bearer " + access + " " + id);
		send(tai, "no Authorization header", "GET", "/bank/accounts/42", null);
		// Not a Bearer header: the interceptor answers 400 with invalid_request.
		send(tai, "Basic credentials", "GET", "/bank/accounts/42", "Basic YWxpY2U6c2VjcmV0");
		send(tai, "expired access token", "GET", "/bank/accounts/42", "Bearer " + sign(keys, accessToken(now - 60, APPLICATION, accounts)));
		// Fails with 401 even after the retry, because the key server still serves the original
		// key.
		send(tai, "access token signed by another key", "GET", "/bank/accounts/42", "Bearer " + sign(newKeyPair(), accessToken(now + 3600, APPLICATION, accounts)));
		send(tai, "access token for another application", "GET", "/bank/accounts/42", "Bearer " + sign(keys, accessToken(now + 3600, "other-app", accounts)));
		// POST on /bank/42/transfer needs both accounts and transfers, but the token only has
		// accounts, so the answer is 403 insufficient_scope.
		send(tai, "tokens without the transfers scope", "POST", "/bank/42/transfer", "Bearer " + access + " " + id);
		send(tai, "access token whose accounts scope expired", "GET", "/bank/accounts/42",
				"Bearer " + sign(keys, accessToken(now + 3600, APPLICATION, scopes("accounts", false, now - 60))));

		// the sign-in service renews its key pair: the interceptor fetches the new key on the first bad signature
		KeyPair renewed = newKeyPair();
		keyServer.setPublicKey((RSAPublicKey) renewed.getPublic());
		// The first check uses the key the interceptor already holds and fails on the signature;
		// the retry with a fresh key from the server succeeds.
		send(tai, "access token signed by the renewed key", "GET", "/bank/accounts/7", "Bearer " + sign(renewed, accessToken(now + 3600, APPLICATION, accounts)));

		// the configuration changes: /bank/rates is protected too
		config.put("securityConstraint", new String[] {
				liberty.addConfiguration("securityConstraint", Map.of("securedURLs", "/bank/*", "httpMethods", "all", "scope", "")) });
		tai.modified(config);
		System.out.println("modified");
		send(tai, "no Authorization header", "GET", "/bank/rates", null);

		tai.deactivate();
		System.out.println("deactivated");
		// After deactivate no constraint matches, so this prints "not a target".
		send(tai, "no Authorization header", "GET", "/bank/rates", null);
		keyServer.stop();
	}

	/**
	 * Follows the order the server uses: isTargetInterceptor first, and
	 * negotiateValidateandEstablishTrust only for targets. It prints one line per request.
	 */
	static void send(OsgiOAuthTAI tai, String what, String method, String uri, String authorization) throws Exception {
		HttpServletRequest request = LibertyHost.request(method, uri, authorization);
		StringBuilder line = new StringBuilder(method).append(' ').append(uri).append(" (").append(what).append("): ");
		if (!tai.isTargetInterceptor(request)) {
			System.out.println(line.append("not a target"));
			return;
		}
		HttpServletResponse response = LibertyHost.response();
		TAIResult result = tai.negotiateValidateandEstablishTrust(request, response);
		line.append(result.getStatus());
		if (result.getStatus() == HttpServletResponse.SC_OK) {
			line.append(", principal ").append(result.getAuthenticatedPrincipal());
			// A WLCredential is printed as its security context; the other credential is printed
			// as it is.
			for (Object credential : result.getSubject().getPublicCredentials()) {
				line.append("\n    ").append(credential instanceof WLCredential ? ((WLCredential) credential).getSecurityContext() : credential);
			}
		} else {
			// On failure the status and the WWW-Authenticate challenge say why.
			line.append(", WWW-Authenticate: ").append(response.getHeader("WWW-Authenticate"));
		}
		System.out.println(line);
	}

	/**
	 * Each call makes a new 2048-bit RSA pair, so a token signed with a fresh pair never matches
	 * the key being served.
	 */
	public static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/**
	 * Lets the token decoder accept only tokens for the given application.
	 */
	public static void expectAudience(String application) {
		JSONObject options = new JSONObject();
		options.put("aud", application);
		RalsalorOAuthProvider provider = new RalsalorOAuthProvider();
		provider.setTokenOptions(options);
		// Called in main before the interceptor is activated, so every token it validates is
		// checked against this audience.
		TokenDecoder.registerProvider(provider);
	}

	public static String sign(KeyPair keys, JSONObject payload) {
		return new JWSParts(payload, keys.getPrivate(), (RSAPublicKey) keys.getPublic()).asString();
	}

	/**
	 * For example scopes("accounts", false, t) gives {"accounts": {"mandatory": false, "exp": t}},
	 * the shape expected under imf.scope.
	 */
	public static JSONObject scopes(String name, boolean mandatory, long exp) {
		JSONObject scope = new JSONObject();
		scope.put("mandatory", mandatory);
		scope.put("exp", exp);
		JSONObject scopes = new JSONObject();
		scopes.put(name, scope);
		return scopes;
	}

	/**
	 * The prn value is fixed to device-1; the scopes object goes under imf.scope.
	 */
	public static JSONObject accessToken(long exp, String aud, JSONObject scopes) {
		JSONObject payload = new JSONObject();
		payload.put("exp", exp);
		payload.put("aud", aud);
		payload.put("prn", "device-1");
		payload.put("imf.scope", scopes);
		return payload;
	}

	/**
	 * The user name goes both in sub and as id under imf.user; an id token without sub is rejected
	 * as invalid_id_token.
	 */
	public static JSONObject idToken(long exp, String aud, String user) {
		JSONObject identity = new JSONObject();
		identity.put("id", user);
		JSONObject payload = new JSONObject();
		payload.put("exp", exp);
		payload.put("aud", aud);
		payload.put("sub", user);
		payload.put("imf.user", identity);
		return payload;
	}
}
