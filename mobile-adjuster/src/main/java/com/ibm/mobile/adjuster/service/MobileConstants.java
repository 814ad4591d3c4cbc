/*
 * Holds the application's configuration in one static Properties table, filled when the class
 * loads. The bundled default.properties is read first, or hard-coded defaults are used when it
 * cannot be read. Then saved.properties in the platform location overrides matching keys. get and
 * set act on the table in memory, and only saveProps writes it back to saved.properties.
 */
package com.ibm.mobile.adjuster.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;

public class MobileConstants {
	/**
	 * Stays null if the bundle lookup throws, which makes loadProps fall back to initProps.
	 */
	private static URL defaultURL;
	private static String savedFilePath;
	private static Properties myProps;
	
	/**
	 * These strings are key names to pass to get and set, not the values themselves.
	 */
	public static String IS_STANDALONE = "IS_STANDALONE";
	public static String DB2E_SERVERADDR = "DB2E_SERVERADDR";
	public static String DB2E_SERVERPORT = "DB2E_SERVERPORT";
	public static String DB2E_FILEDIR = "DB2E_FILEDIR";
	
	public static String IMG_SERVERADDR = "IMG_SERVERADDR";
	public static String IMG_SERVERPORT = "IMG_SERVERPORT";
	public static String IMG_FILEDIR = "IMG_FILEDIR";
	
	public static String MQE_SERVERADDR = "MQE_SERVERADDR";
	public static String MQE_SERVERPORT = "MQE_SERVERPORT";
	
	/**
	 * Plain default values, not keys in myProps.
	 */
	public static String DEFAULT_SERVERQM = "QM_AppGateway";
	public static String DEFAULT_REQUESTQUEUE = "MobAdjRequestQueue";
	public static String DEFAULT_REPLYQUEUE = "MobAdjReplyQueue";
	public static String DEFAULT_CLEARDB = "false";
	
	static {
		// Runs once at class load; an IllegalStateException from the platform is only logged, and
		// loadProps still runs.
		myProps = new Properties();
		try {
			defaultURL = Platform.getBundle("MobileAdjusterLogic").getEntry("/default.properties");
			savedFilePath = Platform.getLocation().toOSString() + File.separator + "saved.properties";
			System.out.println("Location of saved properties file: "+savedFilePath);
		} catch (IllegalStateException e) {
			System.err.println("Error in Bundle.getEntry(): "+e);
		}
		loadProps(false);
	}
	
	/* Initialize the properties with application defaults */
	private static void initProps(){
		// Fallback used only when default.properties is missing or unreadable; keys it does not
		// set return null from get.
		myProps.setProperty(IS_STANDALONE, "false");
		myProps.setProperty(DB2E_FILEDIR, "C:" + File.separator + "MobAdjData");
		myProps.setProperty(DB2E_SERVERADDR, "Host Name");
		myProps.setProperty(DB2E_SERVERPORT, "0");
		
		myProps.setProperty(IMG_FILEDIR, "C:" + File.separator + "MobAdjData"+ File.separator + "images");
		myProps.setProperty(IMG_SERVERADDR, "Host Name");
		myProps.setProperty(IMG_SERVERPORT, "0");
		
		myProps.setProperty(MQE_SERVERADDR, "Host Name");
		myProps.setProperty(MQE_SERVERPORT, "0");
	}
	
	public static String get(String key){
		// Returns null for a key found in neither file nor the fallback defaults.
		return myProps.getProperty(key);
	}
	
	public static void set(String key, String value){
		// Changes the in-memory table only; saveProps must be called to keep the value across
		// restarts.
		myProps.setProperty(key, value);
	}
	
	public static void loadProps(boolean reset){
		// Loading merges into the existing table rather than clearing it, so with reset true the
		// defaults are reapplied over any key they define while other keys keep their current
		// values.
		if (defaultURL != null){
			try {
				InputStream defaultInStream = defaultURL.openStream();
				myProps.load(defaultInStream);
				defaultInStream.close();
			} catch (IOException e) {
				System.err.println("Exception loading default configuration: "+e);
				initProps();
			}
		} else {
			System.out.println("No default configuration could be found");
			initProps();
		}
		
		if(!reset && savedFilePath != null){
			try {
				// A missing saved file is only logged and leaves the defaults in place.
				FileInputStream savedInStream = new FileInputStream(savedFilePath);
				myProps.load(savedInStream);
				savedInStream.close();
			} catch (FileNotFoundException ex) {
				System.err.println("Exception finding saved configuration: "+ex);
			} catch (IOException e) {
				System.err.println("Exception loading saved configuration: "+e);
			}
		}
	}
	
	public static void saveProps(){
		try {
			// The false flag overwrites the whole file with the current table, default values
			// included, rather than appending.
			FileOutputStream savedOutStream = new FileOutputStream(savedFilePath,false);
			try {
				myProps.store(savedOutStream, "SAVED CONFIGURATION SETTINGS");
			} finally {
				savedOutStream.close();
			}
		} catch (FileNotFoundException ex) {
			System.err.println("saved.properties file not found and could not be created: "+ex);
		} catch (IOException e) {
			System.err.println("Exception storing saved properties: "+e);
		}
	}
}
