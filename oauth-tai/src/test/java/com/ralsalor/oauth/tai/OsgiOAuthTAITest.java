package com.ralsalor.oauth.tai;

import static com.ralsalor.oauth.tai.LibertyExample.APPLICATION;
import static com.ralsalor.oauth.tai.LibertyExample.accessToken;
import static com.ralsalor.oauth.tai.LibertyExample.idToken;
import static com.ralsalor.oauth.tai.LibertyExample.scopes;
import static com.ralsalor.oauth.tai.LibertyExample.sign;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONObject;
import com.ibm.wsspi.security.tai.TAIResult;

import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import mobile.services.liberty.LibertyHost;

import org.junit.Before;
import org.junit.Test;

public class OsgiOAuthTAITest {

	/**
	 * Shared with TestKeys.KEY_SERVER, whose public key is restored to this pair after the
	 * key-renewal test.
	 */
	private final KeyPair keys = TestKeys.KEYS;
	/**
	 * Seconds since the epoch, the unit of the exp fields.
	 */
	private final long now = System.currentTimeMillis() / 1000;
	private final JSONObject accounts = scopes("accounts", false, now + 3600);
	private final LibertyHost liberty = new LibertyHost();
	private final OsgiOAuthTAI tai = new OsgiOAuthTAI();

	/**
	 * Runs before each test on a new interceptor, so changes made by modified or deactivate do not
	 * leak into other tests.
	 */
	@Before
	public void activate() {
		tai.setConfigurationAdmin(liberty.registerService(liberty.getConfigurationAdmin()));
		tai.activate(liberty.createComponentContext(),
				config(constraint("/bank/accounts/*", "GET", "accounts"), constraint("/bank/*/transfer", "POST", "accounts transfers")));
	}

	@Test
	public void activateModifyAndDeactivateRebuildTheConstraints() throws Exception {
		// The rates constraint replaces both earlier ones rather than adding to them, and "all"
		// matches DELETE too.
		tai.modified(config(constraint("/bank/rates", "all", "")));
		assertFalse(isTarget("GET", "/bank/accounts/1"));
		assertTrue(isTarget("DELETE", "/bank/rates"));

		tai.deactivate();
		assertFalse(isTarget("DELETE", "/bank/rates"));

		// A deactivated interceptor can be activated again and validate tokens as before.
		tai.activate(liberty.createComponentContext(), config(constraint("/bank/accounts/*", "GET", "accounts")));
		assertEquals(200, negotiate("GET", "/bank/accounts/1", "Bearer " + sign(keys, accessToken(now + 60, APPLICATION, accounts))).getStatus());
	}

	@Test
	public void aProtectedUrlAndMethodIsATarget() throws Exception {
		assertTrue(isTarget("GET", "/bank/accounts/1"));
		assertTrue(isTarget("POST", "/bank/42/transfer"));
		// The method has to match as well: POST on an accounts URL and GET on /bank/rates match no
		// constraint.
		assertFalse(isTarget("POST", "/bank/accounts/1"));
		assertFalse(isTarget("GET", "/bank/rates"));
	}

	@Test
	public void validTokensGiveTheUsersSubject() throws Exception {
		String access = sign(keys, accessToken(now + 3600, APPLICATION, accounts));
		String id = sign(keys, idToken(now + 3600, APPLICATION, "alice"));
		// With an id token present, the principal and the credentials carry the id token's user.
		TAIResult result = negotiate("GET", "/bank/accounts/1", "Bearer " + access + " " + id);

		assertEquals(200, result.getStatus());
		assertEquals("alice", result.getAuthenticatedPrincipal());
		Hashtable<?, ?> wsCredential = result.getSubject().getPublicCredentials(Hashtable.class).iterator().next();
		assertEquals("alice", wsCredential.get("com.ibm.wsspi.security.cred.uniqueId"));
		WLCredential wlCredential = result.getSubject().getPublicCredentials(WLCredential.class).iterator().next();
		assertEquals("alice", ((JSONObject) wlCredential.getSecurityContext().get("imf.user")).get("id"));
	}

	@Test
	public void eachFaultGivesItsErrorAndStatus() throws Exception {
		// The expected error is spliced into Bearer error="…", so this suffix closes the error
		// value and adds the scope detail the challenge carries.
		String scope = "\", scope=\"accounts";
		assertRejected("GET", "/bank/accounts/1", null, 401, "missing_authorization" + scope);
		assertRejected("GET", "/bank/accounts/1", "Basic YWxpY2U6c2VjcmV0", 400, "invalid_request" + scope);
		assertRejected("GET", "/bank/accounts/1", "Bearer " + sign(keys, accessToken(now - 1, APPLICATION, accounts)), 401,
				"invalid_access_token" + scope);
		// Still 401 after the retry with a fresh key, because the key server keeps serving the
		// shared keys.
		assertRejected("GET", "/bank/accounts/1", "Bearer " + sign(LibertyExample.newKeyPair(), accessToken(now + 60, APPLICATION, accounts)),
				401, "invalid_access_token" + scope);
		assertRejected("GET", "/bank/accounts/1", "Bearer " + sign(keys, accessToken(now + 60, "other-app", accounts)), 401,
				"invalid_access_token" + scope);
		assertRejected("POST", "/bank/42/transfer", "Bearer " + sign(keys, accessToken(now + 60, APPLICATION, accounts)), 403,
				"insufficient_scope\", scope=\"accounts transfers\", error_description=\"Access token doesn't have all required scopes.");
		// The token has accounts, but its scope exp lies in the past, so the answer is 403.
		assertRejected("GET", "/bank/accounts/1", "Bearer " + sign(keys, accessToken(now + 60, APPLICATION, scopes("accounts", false, now - 1))),
				403, "insufficient_scope" + scope + "\", error_description=\"Required scope is expired: accounts");
	}

	@Test
	public void anExpiredMandatoryScopeFailsEveryRequest() throws Exception {
		// terms is not required by the constraint but is mandatory and expired, so the request
		// fails; the challenge's scope lists only the required accounts.
		JSONObject scopes = scopes("terms", true, now - 1);
		scopes.putAll(accounts);
		assertRejected("GET", "/bank/accounts/1", "Bearer " + sign(keys, accessToken(now + 60, APPLICATION, scopes)), 403,
				"insufficient_scope\", scope=\"accounts\", error_description=\"Mandatory scope is expired: terms");
	}

	@Test
	public void anIdTokenWithoutSubjectIsInvalid() throws Exception {
		JSONObject idToken = idToken(now + 60, APPLICATION, "alice");
		idToken.remove("sub");
		String authorization = "Bearer " + sign(keys, accessToken(now + 60, APPLICATION, accounts)) + " " + sign(keys, idToken);
		assertRejected("GET", "/bank/accounts/1", authorization, 401, "invalid_id_token\", scope=\"accounts");
	}

	@Test
	public void theScopesOfEveryMatchingConstraintAreNeeded() throws Exception {
		// GET /bank/accounts/1 matches both constraints, so both scopes are required, in the order
		// "accounts audit".
		tai.modified(config(constraint("/bank/accounts/*", "GET", "accounts"), constraint("/bank/*", "GET", "audit")));
		JSONObject both = scopes("audit", false, now + 60);
		both.putAll(accounts);
		assertRejected("GET", "/bank/accounts/1", "Bearer " + sign(keys, accessToken(now + 60, APPLICATION, accounts)), 403,
				"insufficient_scope\", scope=\"accounts audit\", error_description=\"Access token doesn't have all required scopes.");
		assertEquals(200, negotiate("GET", "/bank/accounts/1", "Bearer " + sign(keys, accessToken(now + 60, APPLICATION, both))).getStatus());
	}

	@Test
	public void aRenewedServerKeyIsFetchedOnABadSignature() throws Exception {
		// A first validation with the current key comes before the key server is given a renewed
		// key.
		negotiate("GET", "/bank/accounts/1", "Bearer " + sign(keys, accessToken(now + 60, APPLICATION, accounts)));
		KeyPair renewed = LibertyExample.newKeyPair();
		TestKeys.KEY_SERVER.setPublicKey((RSAPublicKey) renewed.getPublic());
		try {
			assertEquals(200, negotiate("GET", "/bank/accounts/1", "Bearer " + sign(renewed, accessToken(now + 60, APPLICATION, accounts))).getStatus());
		} finally {
			// Restores the served key so that later tests still validate tokens signed with the
			// shared keys.
			TestKeys.KEY_SERVER.setPublicKey((RSAPublicKey) keys.getPublic());
		}
	}

	private String constraint(String urls, String methods, String scope) {
		return liberty.addConfiguration("securityConstraint", Map.of("securedURLs", urls, "httpMethods", methods, "scope", scope));
	}

	private static Map<String, Object> config(String... constraintPids) {
		Map<String, Object> config = new HashMap<String, Object>();
		// The cache size is passed as a string, as it would come from the server configuration.
		config.put("cacheSize", "10");
		config.put("securityConstraint", constraintPids);
		return config;
	}

	private boolean isTarget(String method, String uri) throws Exception {
		return tai.isTargetInterceptor(LibertyHost.request(method, uri, null));
	}

	private TAIResult negotiate(String method, String uri, String authorization) throws Exception {
		return tai.negotiateValidateandEstablishTrust(LibertyHost.request(method, uri, authorization), LibertyHost.response());
	}

	/**
	 * Checks the status in the returned TAIResult, the status set on the response, and the exact
	 * challenge header.
	 */
	private void assertRejected(String method, String uri, String authorization, int status, String error) throws Exception {
		HttpServletResponse response = LibertyHost.response();
		assertEquals(status, tai.negotiateValidateandEstablishTrust(LibertyHost.request(method, uri, authorization), response).getStatus());
		assertEquals(status, response.getStatus());
		assertEquals("Bearer error=\"" + error + "\"", response.getHeader("WWW-Authenticate"));
	}
}
