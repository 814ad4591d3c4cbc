package com.ralsalor.oauth.tai.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Matches a url against url patterns: a pattern matches the same url, and a pattern ending with "*" matches
 * every url it starts ("/a/b/*" matches "/a/b" and all below it).
 */
public class URIMatcher {

	// normalized pattern -> the pattern as it was configured
	private final Map<String, String> patterns = new LinkedHashMap<String, String>();

	public void put(String pattern, String originalPattern) {
		patterns.put(pattern, originalPattern);
	}

	/**
	 * @return the configured patterns that match the url
	 */
	public Collection<String> matchAll(String url) {
		Collection<String> matches = new ArrayList<String>();
		for (Map.Entry<String, String> entry : patterns.entrySet()) {
			String pattern = entry.getKey();
			if (pattern.equals(url) || (pattern.endsWith("*") && matchPrefix(pattern.substring(0, pattern.length() - 1), url))) {
				matches.add(entry.getValue());
			}
		}
		return matches;
	}

	private static boolean matchPrefix(String prefix, String url) {
		return url.startsWith(prefix) || (prefix.endsWith("/") && url.equals(prefix.substring(0, prefix.length() - 1)));
	}
}
