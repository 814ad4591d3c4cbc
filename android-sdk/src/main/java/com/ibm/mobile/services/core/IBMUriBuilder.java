package com.ibm.mobile.services.core;

/**
 * Builds the path of a request from its segments, each appended as it is.
 */
public class IBMUriBuilder {

	private final StringBuilder uri = new StringBuilder();

	public IBMUriBuilder slash() {
		uri.append('/');
		return this;
	}

	public IBMUriBuilder append(String segment) {
		uri.append(segment);
		return this;
	}

	@Override
	public String toString() {
		return uri.toString();
	}
}
