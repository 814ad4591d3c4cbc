/*
 * Looks up message text by key in a resource bundle loaded once for the JVM default locale,
 * optionally filling in placeholders with MessageFormat. Both lookups return the key itself
 * instead of throwing, so callers always get a printable string.
 */
package com.ibm.mobile.analytics.sdk.resources;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Resource bundle for IBM Mobile Analytics SDK
 *
 */
public class MobileAnalyticsResourceBundle {

	public static final String BUNDLE_NAME = "com.ibm.mobile.analytics.sdk.resources.MobileAnalyticsResourceBundle"; //$NON-NLS-1$

	/**
	 * Each key constant's value equals its own name, so a failed lookup still yields this code.
	 */
	public static final String MSAN001E = "MSAN001E";

	public static final String MSAN002E = "MSAN002E";

	public static final String MSAN003E = "MSAN003E";

	public static final String MSAN004I = "MSAN004I";

	public static final String MSAN005I = "MSAN005I";

	public static final String MSAN006E = "MSAN006E";

	public static final String MSAN007E = "MSAN007E";

	public static final String MSAN008E = "MSAN008E";

	public static final String MSAN009E = "MSAN009E";

	public static final String MSAN010E = "MSAN010E";

	public static final String MSAN011E = "MSAN011E";

	public static final String MSAN012E = "MSAN012E";

	public static final String MSAN013E = "MSAN013E";

	public static final String MSAN014E = "MSAN014E";

	public static final String MSAN015E = "MSAN015E";

	public static final String MSAN016E = "MSAN016E";
	
	public static final String MSAN017E = "MSAN017E";
	
	public static final String MSAN018E = "MSAN018E";

	public static final String MSAN019E = "MSAN019E";

	public static final String MSAN020E = "MSAN020E";

	public static final String MSAN021E = "MSAN021E";

	public static final String MSAN022E = "MSAN022E";

	public static final String MSAN023E = "MSAN023E";

	public static final String MSAN024E = "MSAN024E";

	public static final String MSAN025E = "MSAN025E";

	public static final String MSAN026E = "MSAN026E";
	
	public static final String MSAN027E = "MSAN027E"; 	

	public static final String MSAN028E = "MSAN028E"; 
	
	public static final String MSAN029E = "MSAN029E"; 
	
	public static final String MSAN030E = "MSAN030E"; 
	
	public static final String MSAN031E = "MSAN031E"; 
	
	public static final String MSAN032E = "MSAN032E"; 
	
	public static final String MSAN033E = "MSAN033E"; 
	
	public static final String MSAN034E = "MSAN034E"; 
	
	public static final String MSAN035E = "MSAN035E"; 
	
	public static final String MSAN036E = "MSAN036E"; 
	
	public static final String MSAN037E = "MSAN037E"; 

	public static final String MSAN038E = "MSAN038E"; 
	
	/**
	 * Resolved once during class initialization, so later changes to the default locale are not
	 * picked up; if no bundle is found, getBundle throws MissingResourceException, which surfaces
	 * as ExceptionInInitializerError.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault());

	public static String getString(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			// For a missing entry, getString("MSAN001E") returns "MSAN001E".
			return key;
		}
	}
	
	public static String getString(String key, Object...replacementText) {
		try {
			// Placeholders such as {0} are replaced in order, so text "Failed {0}" with argument
			// "x" becomes "Failed x".
			return MessageFormat.format(bundle.getString(key), replacementText);
		} catch (Exception e) {
			// Any exception, including a missing key or a malformed pattern, returns the bare key
			// and drops the replacement values.
			return key;
		}
	}
}
