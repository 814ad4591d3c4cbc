package com.ibm.mobile.services.server.bluemix.services.credentials;

/**
 * Basic bean class that reads the necessary VCAP credentials for a <code>serviceName</code>
 *
 */

public class SMSCredentials implements Credentials {

	private String applid;
	private String url;

	public String getApplid() {
		return applid;
	}

	public void setApplid(String applid) {
		this.applid = applid;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
