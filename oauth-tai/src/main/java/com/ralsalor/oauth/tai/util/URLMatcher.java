package com.ralsalor.oauth.tai.util;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class URLMatcher {
	
	private static String URLMATCHER_CLASS_NAME = URLMatcher.class.getName();
	private static Logger logger = Logger.getLogger(URLMATCHER_CLASS_NAME);
	
	public static boolean match(ArrayList<String> urlPatterns, String url) throws Exception {
		if(logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, URLMATCHER_CLASS_NAME, "match", "incoming url : " + url);
		}
		URIMatcher uriMatcher = new URIMatcher();
		
		if (urlPatterns == null || url == null || urlPatterns.size() == 0) {
			return false;
		} else {
			// every "*" segment of a pattern that is not the last segment is replaced
			// by the segment of the incoming url at the same position, so that only
			// a trailing wildcard is left for the matcher
			for (String urlPattern : urlPatterns) {
				String nUrlPattern = normalize(urlPattern);
				if (nUrlPattern.contains("*")) {
					String[] nUrlPatternArray = nUrlPattern.split("/");
					for (int i=0; i<nUrlPatternArray.length; i++) {
						if (nUrlPatternArray[i].equals("*") && i != nUrlPatternArray.length - 1) {
							String[] urlArray = normalize(url).split("/");
							if ((urlArray.length-1) > i) {
								nUrlPattern = nUrlPattern.replaceFirst("\\*",urlArray[i].trim());
							}
						}					
					}
				}
				
				if(logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, URLMATCHER_CLASS_NAME, "match", "url pattern before replacement : " + urlPattern);
					logger.logp(Level.FINE, URLMATCHER_CLASS_NAME, "match", "url pattern after replacement : " + nUrlPattern);
				}
				uriMatcher.put(nUrlPattern, urlPattern);
			}
			
			String nUrl = normalize(url);
			int matchSize = uriMatcher.matchAll(nUrl).size();
			
			return matchSize != 0 ? true : false;
		}
	}
	
	private static String normalize(String url) {
		
		if (url == null)
			return null;
		
		//remove space
		String tempUrl = url.trim();

		//remove / at the end
		if (tempUrl.endsWith("/") && tempUrl.length() > 1) {
			//chop it
			return tempUrl.substring(0, tempUrl.length()-1);
		}
		else {
			return tempUrl;
		}		
	}
}
