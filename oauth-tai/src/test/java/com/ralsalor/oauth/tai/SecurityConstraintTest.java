/*
 * Checks how SecurityConstraint matches a request path and HTTP method against its space-separated
 * url patterns and its method list, with the third constructor argument left empty in every case.
 */
package com.ralsalor.oauth.tai;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SecurityConstraintTest {

	@Test
	public void urlsMatchExactlyOrBelowAWildcard() throws Exception {
		// The double space between patterns is expected to be tolerated; a * in the middle needs a
		// path segment, and a trailing * matches its base path and anything below it.
		SecurityConstraint constraint = new SecurityConstraint("/bank/accounts  /bank/*/transfer /bank/rates/*", "GET POST", "");
		assertTrue(constraint.requestMatch("/bank/accounts", "GET"));
		// A trailing slash is expected to be ignored for an exact pattern, but a deeper path is
		// not.
		assertTrue(constraint.requestMatch("/bank/accounts/", "GET"));
		assertFalse(constraint.requestMatch("/bank/accounts/1", "GET"));
		assertTrue(constraint.requestMatch("/bank/42/transfer", "POST"));
		assertFalse(constraint.requestMatch("/bank/42/payment", "POST"));
		assertFalse(constraint.requestMatch("/bank/transfer", "POST"));
		assertTrue(constraint.requestMatch("/bank/rates", "GET"));
		assertTrue(constraint.requestMatch("/bank/rates/eur/usd", "GET"));
		// The wildcard base has to end at a segment boundary, so a longer name that shares the
		// prefix fails.
		assertFalse(constraint.requestMatch("/bank/ratesheet", "GET"));
	}

	@Test
	public void methodsAreListedOrAll() throws Exception {
		// Method names are expected to match regardless of case, yet FETCH, though listed, is
		// expected not to match.
		SecurityConstraint listed = new SecurityConstraint("/bank", "get FETCH", "");
		assertTrue(listed.requestMatch("/bank", "GET"));
		assertFalse(listed.requestMatch("/bank", "POST"));
		assertFalse(listed.requestMatch("/bank", "FETCH"));
		// The word all, like a null list, admits every method.
		assertTrue(new SecurityConstraint("/bank", "all", "").requestMatch("/bank", "DELETE"));
		assertTrue(new SecurityConstraint("/bank", null, "").requestMatch("/bank", "PUT"));
	}
}
