/*
 * Holds a user id, password and URL as a Jackson-bound bean with plain getters and setters.
 * Unknown JSON fields are skipped instead of failing the read, so a credentials object with extra
 * entries still binds.
 */
package com.ibm.mobile.services.server.bluemix.services.credentials;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Basic bean class that reads the VCAP credentials of the analytics Elasticsearch service
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnalyticsElasticsearchCredentials implements Credentials {

	private String userid;
	private String password;
	private String url;

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
