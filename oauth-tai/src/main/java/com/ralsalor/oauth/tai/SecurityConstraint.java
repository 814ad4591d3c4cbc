/*
 * Describes one protected resource rule: a set of URL patterns, the HTTP methods it covers and the
 * scopes a request must carry. requestMatch checks the request's URI against the patterns through
 * URLMatcher and looks up its method in the list. scopeMatch checks that every required scope is
 * among the request's scopes, and fullMatch combines both tests.
 */
package com.ralsalor.oauth.tai;

import com.ralsalor.oauth.tai.util.URLMatcher;

import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityConstraint {

    public SecurityConstraint(String urls, String methods, String scopes) {

        this.scopes = new ArrayList<String>();
        this.securedURLList.addAll(convertToArray(urls));


        // A null, blank or 'all' (any case) method string covers all nine methods listed below.
        // Otherwise each name is upper-cased and kept only if listed, so 'get Post PATCH' yields
        // GET and POST and logs PATCH.
        if ((methods == null) || (methods.trim().isEmpty()) || ("all".equals(methods.trim().toLowerCase()))) {
            this.httpMethods.addAll(ALL_HTTP_METHODS);
        } else {
            ArrayList<String> requiredMethods = convertToArray(methods, false);
            for (String requiredMethod : requiredMethods) {
                if (ALL_HTTP_METHODS.contains(requiredMethod.toUpperCase())) {
                    httpMethods.add(requiredMethod.toUpperCase());

                } else {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.logp(Level.SEVERE,
                                                         SECURITYCONSTRAINT_CLASS_NAME,
                                                         "SecurityConstraint",
                                                         "This http method is ignored as it is not supported: " + requiredMethod);

                    }
                }
            }
        }
            this.scopes = convertToArray(scopes);
    }

    private ArrayList<String> convertToArray (String input){
        return convertToArray(input, false);
    }
    /**
     * Splits on spaces after trimming and collapsing runs of whitespace, so '  /a   /b ' gives
     * [/a, /b]; null or blank input gives an empty list.
     */
    private ArrayList<String> convertToArray(String input, boolean toUpperCase) {

        ArrayList<String> result = new ArrayList<String>();
        if ((input != null) && (!input.trim().isEmpty())) {
            String[] temps = input.trim().replaceAll("\\s{2,}", " ").split(" ");
            for (String temp : temps) {
                result.add(toUpperCase ?  temp.trim().toUpperCase() : temp.trim());
            }
        }
        return result;
    }

	public boolean fullMatch(String reqURI, String method, String scopesStr) throws Exception {

		return requestMatch(reqURI, method) && scopeMatch(scopesStr);

	}

    public boolean scopeMatch(String scopesStr){
        ArrayList<String> reqScopes = convertToArray(scopesStr);

        // Every required scope must appear in the request, and extra request scopes are allowed.
        // An empty requirement matches any request, including one with no scopes. For example,
        // required 'read write' against 'write read admin' is true.
        return reqScopes.containsAll(this.scopes);
    }

    public boolean scopeMatch(Set<String> reqScopes){
        return reqScopes.containsAll(this.scopes);
    }

	public boolean containScope(String aScope) {
		return this.scopes.contains(aScope);
	}


	public boolean requestMatch(String reqURI, String method) throws Exception {
        boolean urlMatched = URLMatcher.match(this.securedURLList, reqURI);

        // The comparison is case-sensitive against the stored upper-case names, so the caller must
        // pass the method in upper case.
        boolean methodMatched =  httpMethods.contains(method);

        return urlMatched && methodMatched;
	}


    public ArrayList<String> getScopes() {
        return scopes;
    }

    /**
     * Joins the scopes with the delimiter only between them, so [a, b] with ',' gives 'a,b'.
     */
    public String getScopesToString(String delimiter) {
		if (this.scopes.isEmpty()) {
			return "";
		} else {
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i <= this.scopes.size()-1; i++) {
				builder.append(this.scopes.get(i));
				if (i <= scopes.size() -2)
					builder.append(delimiter);
			}
			return builder.toString();
		}
	}

    protected static String SECURITYCONSTRAINT_CLASS_NAME = SecurityConstraint.class.getName();
    protected Logger logger = Logger.getLogger(SECURITYCONSTRAINT_CLASS_NAME);

    private ArrayList<String> securedURLList = new ArrayList<String>();
    private ArrayList<String> scopes;
    private ArrayList<String> httpMethods = new ArrayList<String>();
    private final static ArrayList<String> ALL_HTTP_METHODS = new ArrayList<String>();

    static {
        //insert all http methods
        ALL_HTTP_METHODS.add("DELETE");
        ALL_HTTP_METHODS.add("GET");
        ALL_HTTP_METHODS.add("POST");
        ALL_HTTP_METHODS.add("PUT");
        ALL_HTTP_METHODS.add("HEAD");
        ALL_HTTP_METHODS.add("OPTIONS");
        ALL_HTTP_METHODS.add("TRACE");
        ALL_HTTP_METHODS.add("CONNECT");
        ALL_HTTP_METHODS.add("COPY");
    }
}
