package com.ibm.mobile.agent.service;

import java.io.File;

//-------------------------------------------------------------------------
//          Mobile workshop
//
//          Common constants
//          MobileConstants.java
//-------------------------------------------------------------------------

/**
 * Holds common constants
 */
public final class MobileConstants {
	
	/*
	 * Root directory on web server to save the public images
	 */
	public final static String PUBLIC_HTTP_DIR = setting("PUBLIC_HTTP_DIR", new StringBuffer().append("C:").append(File.separator)
	.append("Program Files").append(File.separator).append("IBM HTTP Server").append(File.separator).
	append("htdocs").append(File.separator).append("en_US").append(File.separator).toString());
	
	/*
	 * Name of the base public directory under which images will be stored
	 */
	public final static String IMG_FILE_DIR_BASE = PUBLIC_HTTP_DIR;
	
	/*
	 * Flag indicating if base directory is http public
	 */
	public final static boolean IS_IMG_DIR_PUBLIC = true; 
	
	/*
	 * Name of the public directory under which images will be stored
	 */
	public final static String IMG_FILE_DIR_EXT = "MobAdjImages";	

	/*
	 * A setting of the host: system property first, then environment variable, else the default
	 */
	public static String setting(String name, String defaultValue) {
		String value = System.getProperty(name);
		if (value == null) {
			value = System.getenv(name);
		}
		return value == null ? defaultValue : value;
	}
	
}
