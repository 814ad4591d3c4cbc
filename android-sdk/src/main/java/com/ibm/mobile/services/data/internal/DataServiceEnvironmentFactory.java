/*
 * Each createEnvironment call uses the counter's current value as the token, then increments it,
 * so tokens run "1", "2", "3".
 */
package com.ibm.mobile.services.data.internal;

public final class DataServiceEnvironmentFactory {

	private long mSessionSeqNumber = 1;

	static final class Environment {

		private final String mToken;

		private Environment(String token) {
			mToken = token;
		}

		String getToken() {
			return mToken;
		}
	}

	public Environment createEnvironment() {
		return new Environment(String.valueOf(mSessionSeqNumber ++));
	}
}
