/*
 * Stand-in for WebSphere Liberty's trust association interceptor SPI: the members Liberty calls on an interceptor.
 * Liberty asks isTargetInterceptor for each request, and for a target lets negotiateValidateandEstablishTrust
 * decide who the caller is.
 */
package com.ibm.wsspi.security.tai;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.websphere.security.WebTrustAssociationException;
import com.ibm.websphere.security.WebTrustAssociationFailedException;

public interface TrustAssociationInterceptor {

	boolean isTargetInterceptor(HttpServletRequest request) throws WebTrustAssociationException;

	TAIResult negotiateValidateandEstablishTrust(HttpServletRequest request, HttpServletResponse response)
			throws WebTrustAssociationFailedException;

	int initialize(Properties properties) throws WebTrustAssociationFailedException;

	String getVersion();

	String getType();

	void cleanup();
}
