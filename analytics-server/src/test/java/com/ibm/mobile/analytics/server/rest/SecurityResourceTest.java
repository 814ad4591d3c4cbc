/*
 * Checks the security views, which count token validations per realm, per app and per URL, and the
 * push views, against the shared sample.
 */
package com.ibm.mobile.analytics.server.rest;

import org.junit.Test;

/**
 * The security page's realms, alone, per application and per resource, and the push page.
 */
public class SecurityResourceTest extends ConsoleSample {

	/**
	 * realmA holds validations 4, 5 and 6: 3 attempts, 1 failure (6), 1 challenge (5), and 1 / 3
	 * as a float.
	 */
	private static final String REALM_A = "{'realmName':'realmA','loginModuleName':'LM One','loginModuleClass':'lm1','authenticatorClass':'auth1','attempts':3,'failures':1,"
			+ "'failureRate':0.33333334,'validationCodes':[{'term':'TOKEN_FAILED_INVALID_CREDENTIALS','count':1,'percentage':0.33333334}],'challengesIssued':1}";

	@Test
	public void realmsCountAttemptsFailuresAndChallengesOfTheValidations() throws Exception {
		assertView("[" + REALM_A + "]", view("/security/apps/ralsalor/getRealms", "{}"));
		// Per app, validation 7 without a realm adds an attempt and a failure: 2 / 4 = 0.5.
		assertView("[{'mfpAppName':'BankApp','attempts':4,'failures':2,'failureRate':0.5,'challengesIssued':1,'realms':[" + REALM_A + "]}]",
				view("/security/apps/ralsalor/getRealmsByApplication", "{}"));
		// per resource, the validations without a realm are one more entry
		assertView("[{'inboundRequestURL':'/token','attempts':4,'failures':2,'failureRate':0.5,'challengesIssued':1,'realms':[{'realmName':null,'attempts':1,"
				+ "'failures':1,'failureRate':1.0,'validationCodes':[{'term':'TOKEN_FAILED_INVALID_CREDENTIALS','count':1,'percentage':1.0}],'challengesIssued':0}," + REALM_A + "]}]",
				view("/security/apps/ralsalor/getRealmsByResource", "{}"));
		// All the validations come from android or ios.
		assertView("[]", view("/security/apps/ralsalor/getRealms", "{'deviceOS':'web'}"));
	}

	@Test
	public void pushAnswersFromTheNotificationsSent() throws Exception {
		// Counts notification events, one per day, not their messageCount.
		assertView("[{'date':'" + D1 + "','count':1},{'date':'" + D0 + "','count':1}]", view("/push/apps/ralsalor/getPushHistogram", "{}"));
		// The range D0 to T leaves out the event at Y.
		assertView("[{'term':'GCM','count':1}]", view("/push/apps/ralsalor/getMediatorUsage", "{'startDate':'" + D0 + "','endDate':'" + T + "'}"));
	}
}
