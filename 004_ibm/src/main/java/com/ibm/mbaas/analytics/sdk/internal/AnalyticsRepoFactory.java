package com.ibm.mbaas.analytics.sdk.internal;

/**
 * AnalyticsRepoFactory access an AnalyticsRepo instance.
 * 
 */
public class AnalyticsRepoFactory implements ConstantsAnalytics{
	
	/**
	 * Retrieve an instance of an AnalyticsRepo object.
	 * 
	 * @return An AnalyticsRepo object.
	 */
	public static AnalyticsRepo getAnalyticsRepo() {
		AnalyticsRepo result = AnalyticsWinkConnection.getInstance();
		return result;
	}
	
	/**
	 * Retrieve an instance of an AnalyticsRepo object.
	 * 
	 * @param url The URL for the analytics repo.
	 * @param username The username to use for authenticating to the repo.
	 * @param password The password to use for authenticating to the repo.
	 * @return An AnalyticsRepo object.
	 */
	public static AnalyticsRepo getAnalyticsRepo(String url, String username, String password) {
		AnalyticsRepo result = AnalyticsWinkConnection.getInstance(url, username, password);
		return result;
	}

}
