package com.ibm.mobile.services.server.bluemix.services.credentials;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Basic bean class that reads the necessary VCAP credentials for a <code>serviceName</code>
 *
 */
public class MBaaSCredentials implements Credentials {

	private static final String PROPERTIES_PATH =
			"/com/ibm/mobile/services/server/bluemix/services/credentials/mbaas_credentials.properties";	
	
	public static String serviceVersion;
	
	String host;

	public static String getServiceVersion(){
		
		if (serviceVersion == null){
			Properties properties = new Properties(); 
			InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(PROPERTIES_PATH.substring(1));

			try {
				properties.load(in);
				in.close();
				serviceVersion = properties.getProperty("service_version");
				
			} catch (IOException e) {
				// the version stays unset and is looked up again on the next call
			} 
		}
		
		return serviceVersion; 
		
	}
	
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
}
