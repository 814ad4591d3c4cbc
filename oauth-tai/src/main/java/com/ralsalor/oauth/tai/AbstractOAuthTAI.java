/*
 * A request is a target when at least one configured security constraint matches its URI and
 * method. For a target, the scopes of all matching constraints are collected and the Authorization
 * header is validated against them with the server's public key. A bad signature leads to one more
 * validation with a newly fetched key. Success yields a subject carrying the WebSphere credential
 * hashtable and the WLCredential; failure sets a 400, 401 or 403 status and a Bearer
 * WWW-Authenticate challenge. Subclasses fill the constraints and properties and must call
 * initialize to build the caches.
 */
package com.ralsalor.oauth.tai;

import com.ibm.websphere.security.WebTrustAssociationException;
import com.ibm.websphere.security.WebTrustAssociationFailedException;
import com.ibm.wsspi.security.tai.TAIResult;
import com.ibm.wsspi.security.tai.TrustAssociationInterceptor;
import com.ralsalor.oauth.tai.util.TAIUtil;
import com.ralsalor.oauth.util.StringUtils;
import com.ralsalor.oauth.validation.ValidationResult;
import com.ralsalor.oauth.validation.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Trust association interceptor for the OAuth bearer tokens: the requests that match a security constraint
 * are its targets, and their Authorization header is validated against the public key of the server and the
 * scopes of the matching constraints.
 */
public abstract class AbstractOAuthTAI extends Validator implements TrustAssociationInterceptor {

	protected static String CLASS_NAME = AbstractOAuthTAI.class.getName();
	protected Logger logger = Logger.getLogger(CLASS_NAME);

	protected Properties properties = new Properties();
	/**
	 * Filled through addSecurityConstraint and emptied by cleanProperties; the order of entries is
	 * the order they were added.
	 */
	private final List<SecurityConstraint> securityConstraints = new ArrayList<SecurityConstraint>();

	/**
	 * Let the subclass read its own settings from the TAI properties before the caches are built.
	 */
	protected abstract void preprocessTAIProperties(Properties props);

	/**
	 * The subclass hook runs first because it may change cacheSize and
	 * invalidTokenCacheExpiredSecs, which are inherited from Validator and used to build the
	 * caches.
	 */
	public int initialize(Properties props) throws WebTrustAssociationFailedException {
		logger.entering(CLASS_NAME, "initialize");
		preprocessTAIProperties(props);
		initializeCache(cacheSize, invalidTokenCacheExpiredSecs);
		logger.exiting(CLASS_NAME, "initialize");
		return 0;
	}

	/**
	 * Resets to an empty state with the default cache size, ready for a new set of constraints.
	 */
	protected void cleanProperties() {
		properties = new Properties();
		securityConstraints.clear();
		cacheSize = DEFAULT_CACHE_SIZE;
	}

	protected void addSecurityConstraint(String securedURLs, String httpMethods, String scope) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "addSecurityConstraint", "securedURLs=" + securedURLs + ", httpMethods=" + httpMethods + ", scope=" + scope);
		}
		securityConstraints.add(new SecurityConstraint(securedURLs, httpMethods, scope));
	}

	public boolean isTargetInterceptor(HttpServletRequest request) throws WebTrustAssociationException {
		// A request that matches no constraint is left to other interceptors.
		return !matchingConstraints(request).isEmpty();
	}

	public TAIResult negotiateValidateandEstablishTrust(HttpServletRequest request, HttpServletResponse response)
			throws WebTrustAssociationFailedException {
		logger.entering(CLASS_NAME, "negotiateValidateandEstablishTrust");

		// Union of the matching constraints' scopes in order of first appearance: "accounts" and
		// "accounts transfers" give [accounts, transfers].
		List<String> expectedScopes = new ArrayList<String>();
		try {
			for (SecurityConstraint constraint : matchingConstraints(request)) {
				for (String scope : constraint.getScopes()) {
					if (!expectedScopes.contains(scope)) {
						expectedScopes.add(scope);
					}
				}
			}
		} catch (WebTrustAssociationException e) {
			throw new WebTrustAssociationFailedException(e.getMessage());
		}

		String authorization = request.getHeader("Authorization");
		ValidationResult result;
		try {
			result = validate(authorization, TAIUtil.getPublicKey(true), expectedScopes, false);
			// Only an invalid signature causes the second attempt; every other failure is returned
			// as found the first time.
			if (result.isInvalidSignature()) {
				// the server may have a new key: validate once more with a fresh one
				result = validate(authorization, TAIUtil.getPublicKey(false), expectedScopes, true);
			}
		} catch (Exception e) {
			// Any exception from validation or from fetching the key becomes a
			// WebTrustAssociationFailedException, so the request fails instead of being passed
			// through.
			logger.logp(Level.SEVERE, CLASS_NAME, "negotiateValidateandEstablishTrust", e.getMessage(), e);
			throw new WebTrustAssociationFailedException(e.getMessage());
		}

		// The principal is the holder's display name, and the subject gets both credentials.
		if ("ok".equals(result.getResult())) {
			CredentialsHolder holder = result.getCredentialsHolder();
			Subject subject = new Subject();
			subject.getPublicCredentials().add(holder.getWsCredential());
			subject.getPublicCredentials().add(holder.getWlCredential());
			logger.exiting(CLASS_NAME, "negotiateValidateandEstablishTrust", holder.getDisplayName());
			return TAIResult.create(HttpServletResponse.SC_OK, holder.getDisplayName(), subject);
		}

		// invalid_request maps to 400 and insufficient_scope to 403; every other error, such as
		// missing_authorization or invalid_access_token, maps to 401.
		int status = HttpServletResponse.SC_UNAUTHORIZED;
		if ("invalid_request".equals(result.getResult())) {
			status = HttpServletResponse.SC_BAD_REQUEST;
		} else if ("insufficient_scope".equals(result.getResult())) {
			status = HttpServletResponse.SC_FORBIDDEN;
		}
		// Example: Bearer error="insufficient_scope", scope="accounts transfers",
		// error_description="Access token doesn't have all required scopes." The scope detail
		// always comes before the description, and empty details are left out.
		StringBuilder challenge = new StringBuilder(AUTHORIZATION_BEARER).append(" error=\"").append(result.getResult()).append('"');
		for (String detail : new String[] { "scope", "error_description" }) {
			String value = result.getErrorDetails().get(detail);
			if (!StringUtils.isEmpty(value)) {
				challenge.append(", ").append(detail).append("=\"").append(value).append('"');
			}
		}
		response.setStatus(status);
		response.setHeader("WWW-Authenticate", challenge.toString());
		logger.exiting(CLASS_NAME, "negotiateValidateandEstablishTrust", status);
		return TAIResult.create(status);
	}

	public String getVersion() {
		return "1.0";
	}

	public void cleanup() {
		cleanCaches();
	}

	/**
	 * Constraints are checked against the request URI and method in the order they were added; any
	 * exception from a match is rethrown as WebTrustAssociationException.
	 */
	private List<SecurityConstraint> matchingConstraints(HttpServletRequest request) throws WebTrustAssociationException {
		List<SecurityConstraint> matching = new ArrayList<SecurityConstraint>();
		try {
			for (SecurityConstraint constraint : securityConstraints) {
				if (constraint.requestMatch(request.getRequestURI(), request.getMethod())) {
					matching.add(constraint);
				}
			}
		} catch (Exception e) {
			throw new WebTrustAssociationException(e.getMessage());
		}
		return matching;
	}
}
