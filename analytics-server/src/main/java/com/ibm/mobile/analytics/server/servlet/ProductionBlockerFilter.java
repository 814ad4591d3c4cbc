/*
 * Servlet filter that lets requests through only when Settings reports debug mode. Otherwise it
 * answers at once with 403 and a JSON error body and never calls the rest of the chain. The
 * setting is checked on every request, not once in init.
 */
package com.ibm.mobile.analytics.server.servlet;

import com.ibm.mobile.analytics.server.rest.ESUtility;
import com.ibm.mobile.analytics.server.util.config.Settings;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

/**
 * Filter is used to block access to URLs that are only accessible in debug mode.
 *
 */
public class ProductionBlockerFilter implements Filter{

	
	/**
	 * The filter holds no state, so there is nothing to release here or to set up in init.
	 */
	public void destroy() {
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		if (!Settings.getInstance().isDebugMode()) {
			final Response response = ESUtility.getAnalyticsErrorResponse(
					   	"To access this URL, you must pass -DwlDevEnv=true property to the JVM " +
					   	"or set the ANALYTICS_DEBUG=true system environment variable.");    
			// The cast assumes an HTTP container. A non-HTTP response would throw
			// ClassCastException here.
			final HttpServletResponse httpRes = (HttpServletResponse) res;
			httpRes.setContentType("application/json");
			httpRes.setStatus(HttpServletResponse.SC_FORBIDDEN);
			final PrintWriter out = httpRes.getWriter();
			
		    // The entity built by ESUtility is written as its string form.
		    out.print(response.getEntity().toString());
		    out.flush();
		    // Returning without calling chain.doFilter keeps the request from ever reaching its
		    // target.
		    return;
		}
	    chain.doFilter(req, res);		
	}

	public void init(FilterConfig filterConfig) throws ServletException {
	}

}
