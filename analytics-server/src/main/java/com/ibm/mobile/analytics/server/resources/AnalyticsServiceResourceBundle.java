/*
 * Looks up localized message texts by key in a resource bundle, which is loaded once for the JVM
 * default locale when the class initializes. Both lookups degrade to returning the key itself
 * instead of throwing, so callers always get a non-null string for a non-null key.
 */
package com.ibm.mobile.analytics.server.resources;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A bundle for resources
 *
 */

public class AnalyticsServiceResourceBundle {
	
	/**
	 * Base name handed to ResourceBundle.getBundle, which resolves locale-specific variants of
	 * this name and falls back to the base bundle.
	 */
	public static final String BUNDLE_NAME = "com.ibm.mobile.analytics.server.resources.AnalyticsServiceResourceBundle";
	
	/**
	 * Each key constant's value equals its own name, so passing the constant looks up exactly that
	 * key in the bundle.
	 */
	public static final String MSAN201E = "MSAN201E"; 
	public static final String MSAN202E = "MSAN202E";
	public static final String MSAN203E = "MSAN203E";
	public static final String MSAN204E = "MSAN204E";
	public static final String MSAN205E = "MSAN205E";
	public static final String MSAN206E = "MSAN206E";
	public static final String MSAN207E = "MSAN207E";
	public static final String MSAN208W = "MSAN208W";
	public static final String MSAN209W = "MSAN209W";
	public static final String MSAN210W = "MSAN210W";
	public static final String MSAN211W = "MSAN211W";
	public static final String MSAN212W = "MSAN212W";
	public static final String MSAN213W = "MSAN213W";
	public static final String MSAN214W = "MSAN214W";
	public static final String MSAN215E = "MSAN215E";

	public static final String MSAN216E = "MSAN216E";
	public static final String MSAN217E = "MSAN217E";
	public static final String MSAN218W = "MSAN218W";
	public static final String MSAN219E = "MSAN219E";
	public static final String MSAN220E = "MSAN220E";
	public static final String MSAN221W = "MSAN221W";
	public static final String MSAN222W = "MSAN222W";
	public static final String MSAN223W = "MSAN223W";
	public static final String MSAN224W = "MSAN224W";
	public static final String MSAN225W = "MSAN225W";
	public static final String MSAN226E = "MSAN226E";
	public static final String MSAN227E = "MSAN227E";
	public static final String MSAN228W = "MSAN228W";
	public static final String MSAN229W = "MSAN229W";
	public static final String MSAN230W = "MSAN230W";
	public static final String MSAN231W = "MSAN231W";
	public static final String MSAN232W = "MSAN232W";
	public static final String MSAN233W = "MSAN233W";
	public static final String MSAN234W = "MSAN234W";
	public static final String MSAN235W = "MSAN235W";
	public static final String MSAN236E = "MSAN236E";
	public static final String MSAN237W = "MSAN237W";
	
	/**
	 * Resolved once, during class initialization, with the locale current at that moment; a later
	 * change of the default locale does not reload it.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault());

	public static String getString(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			// A missing key yields the key string unchanged, so the caller still gets readable
			// text.
			return key;
		}
	}
	
	/**
	 * Fills the message's {0}, {1}... placeholders from args in order; any exception, such as a
	 * missing key or a malformed pattern, returns the bare key and drops the args.
	 */
	public static String getString(String key, Object... args){
		try {
			return MessageFormat.format(bundle.getString(key), args);
		} catch (Exception e) {
			return key;
		}
	}
	
}
