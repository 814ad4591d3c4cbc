package com.ibm.mobile.analytics.server.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CacheControlFilter implements Filter {
	protected static final String HTTP_GET = "GET";

	protected static final String CACHE_CONTROL_HEADER_NAME = "Cache-Control";
	protected static final String CACHE_CONTROL_HEADER_VALUE = "no-cache, max-age=0, must-revalidate";

	protected static final String PRAGMA_HEADER_NAME = "Pragma";
	protected static final String PRAGMA_HEADER_VALUE = "no-cache";

	public void init(FilterConfig filterConfig) throws ServletException {
		// do nothing
	}

	public void destroy() {
		// do nothing
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException,
			ServletException {
		// Headers are set before the chain runs because once a later component commits the
		// response, setHeader has no effect; the method comparison is case-sensitive, so only an
		// upper-case GET matches.
		if (HttpServletRequest.class.isAssignableFrom(request.getClass()) && HttpServletResponse.class.isAssignableFrom(response.getClass())) {
			String method = ((HttpServletRequest) request).getMethod();
			if (method.equals(HTTP_GET)) {
				((HttpServletResponse) response).setHeader(CACHE_CONTROL_HEADER_NAME, CACHE_CONTROL_HEADER_VALUE);
				((HttpServletResponse) response).setHeader(PRAGMA_HEADER_NAME, PRAGMA_HEADER_VALUE);
			}
		}
		filterChain.doFilter(request, response);
	}
}
