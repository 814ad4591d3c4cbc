/*
 * Stand-in for WebSphere Liberty's TAIResult: what an interceptor answers, the HTTP status and, when trust is
 * established (200), the authenticated principal and its subject.
 */
package com.ibm.wsspi.security.tai;

import javax.security.auth.Subject;

import com.ibm.websphere.security.WebTrustAssociationFailedException;

public class TAIResult {

	private final int status;
	private final String principal;
	private final Subject subject;

	private TAIResult(int status, String principal, Subject subject) {
		this.status = status;
		this.principal = principal;
		this.subject = subject;
	}

	public static TAIResult create(int status) throws WebTrustAssociationFailedException {
		return create(status, null, null);
	}

	public static TAIResult create(int status, String principal, Subject subject) throws WebTrustAssociationFailedException {
		if (status == 200 && principal == null) {
			throw new WebTrustAssociationFailedException("A trusted result needs its principal");
		}
		return new TAIResult(status, principal, subject);
	}

	public int getStatus() {
		return status;
	}

	public String getAuthenticatedPrincipal() {
		return principal;
	}

	public Subject getSubject() {
		return subject;
	}
}
