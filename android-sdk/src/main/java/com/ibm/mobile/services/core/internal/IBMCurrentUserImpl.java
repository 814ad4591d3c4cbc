package com.ibm.mobile.services.core.internal;

import com.ibm.mobile.services.core.IBMBluemix;
import com.ibm.mobile.services.core.IBMCurrentUser;

/**
 * The user that a security token identifies; the uuid is the one the Bluemix Services registered it under.
 */
public class IBMCurrentUserImpl implements IBMCurrentUser {

	private String uuid;

	private IBMBluemix.IBMSecurityProvider securityProvider;

	private String securityToken;

	@Override
	public String getUuid() {
		return uuid;
	}

	void setUuid(String uuid) {
		this.uuid = uuid;
	}

	@Override
	public IBMBluemix.IBMSecurityProvider getSecurityProvider() {
		return securityProvider;
	}

	void setSecurityProvider(IBMBluemix.IBMSecurityProvider securityProvider) {
		this.securityProvider = securityProvider;
	}

	@Override
	public String getSecurityToken() {
		return securityToken;
	}

	void setSecurityToken(String securityToken) {
		this.securityToken = securityToken;
	}
}
