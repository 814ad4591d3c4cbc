package com.ibm.mobile.services.server.bluemix.services;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.services.server.bluemix.services.credentials.Credentials;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Defines support for accessing the VCAP_SERVICES contents, using the SDK's internal JSON parser.
 */
public class VCAPServices {

	private static final String CLASS_NAME = VCAPServices.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	/**
	 * the name of the service properties environment variable
	 */
	public static final String		VCAP_SERVICES_ENV_VAR			= "VCAP_SERVICES";
	
	public static final String		VCAP_OVERRIDE_ENV_VAR			= "VCAPOVERRIDE";
	
	/**
	 * a singleton instance of {@link VCAPServices}
	 */
	private static VCAPServices vcapServices = null;
	
	/**
	 * the <code>JSONObject</code> for service properties
	 */
	private static JSONObject jsonObject = null;
	
	
	/**
	 * A private constructor for the singleton that initializes the <code>jsonObject</code> Note: the static class
	 * initializers need to ensure that this is accessible
	 */
	private VCAPServices() {
		
		String vcapEnvString = System.getenv(VCAP_OVERRIDE_ENV_VAR);
		
		if ((vcapEnvString == null) || ("".equals(vcapEnvString))){
			vcapEnvString = System.getenv(VCAP_SERVICES_ENV_VAR);
		}
		
		initJsonObject(vcapEnvString);
	}

	private VCAPServices(String vcapAsString) {

		if (vcapAsString != null){
			initJsonObject(vcapAsString);
		}
	}
	
	/**
	 * @return the vcapServices(as a singleton instance)
	 */
	public static synchronized VCAPServices getVCAPServices() {

		if (vcapServices == null){
			vcapServices = new VCAPServices();
		}

		return vcapServices;
	}

	/**
	 * @return the vcapServices(as a singleton instance)
	 */
	public static synchronized VCAPServices getVCAPServices(String vcapAsString) {

		if (vcapAsString == null){
			return getVCAPServices();
		}
		vcapServices = new VCAPServices(vcapAsString);

		return vcapServices;
	}

	private void initJsonObject(String vcapString){
		try {

			if (vcapString != null) {
				jsonObject = JSONObject.parse(vcapString);
				// The contents hold service credentials, so only the fact of parsing is logged
				logger.log(Level.INFO, "VCAP_SERVICES parsed");
			} else {
				logger.log(Level.SEVERE, "VCAP_SERVICES is not set!");
			}
		} catch (IOException ioe) {
			logger.log(Level.SEVERE, "IOException caught attempting to parse"
					+ VCAP_SERVICES_ENV_VAR, ioe);
		}
	}
	
	/**
	 * @return the JSON object's service names
	 */
	public List<String> getServiceNames() {
		List<String> result = new ArrayList<String>();

		if (jsonObject != null) {
			Iterator<?> it = jsonObject.keySet().iterator();
			while (it.hasNext()) {
				String keyString = (String) it.next();

				result.add(keyString);
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * Obtain the VCAP credentials for a <code>BM6_SERVICE_NAME</code>.
	 * 
	 * @param serviceName
	 *            The <code>BM6_SERVICE_NAME</code> of a service
	 * @return A {@link JSONObject} representing a key/value map of the credentials.
	 */
	
	public JSONObject getCredentials(String serviceName){
		JSONObject result = null;
		
		if (jsonObject != null) {
			// A service may support many named instances...
			JSONArray jsonArray = (JSONArray) jsonObject.get(serviceName);
			if (jsonArray != null && !jsonArray.isEmpty()) {
				JSONObject serviceDefinition = (JSONObject) jsonArray.get(0);
				if (serviceDefinition != null) {
					result = (JSONObject) serviceDefinition.get("credentials");
				}
			}
		}

		return result;
	}
	
	/**
	 * Obtain the VCAP credentials for a <code>BM6_SERVICE_NAME</code>. and an instance name.
	 * 
	 * @param serviceName - the <code>BM6_SERVICE_NAME</code> of a service
	 * @param instanceName - the container instance
	 * 
	 * @return A {@link JSONObject} representing a key/value map of the credentials.
	 */
	
	public JSONObject getCredentials(String serviceName, String instanceName){
		JSONObject result = null;
		
		if (jsonObject != null) {
			// A service may support many named instances...
			JSONArray jsonArray = (JSONArray) jsonObject.get(serviceName);
			if (jsonArray != null && !jsonArray.isEmpty()) {
				Iterator<?> it = jsonArray.iterator();
		        while (it.hasNext()) { 
		            JSONObject serviceDefinition = (JSONObject) it.next(); 
		            if (serviceDefinition != null && serviceDefinition.get("name").equals(instanceName)) {
		                result = (JSONObject) serviceDefinition.get("credentials");
		            }
		        }
		        
		        return result; 
			}
		}
		
		return result;
	}
	
	
	
	/**
	 * Obtain the map of service instances by name
	 * 
	 * @returns a map of service name to a list of service instances
	 */
	public Map<String,List<String>> getServiceInstanceMap(){
		Map<String,List<String>> result = null;
		
		if (jsonObject != null) {
			Iterator<?> keyIter = jsonObject.keySet().iterator();
			while (keyIter.hasNext()) {
				String keyString =(String) keyIter.next();

				JSONArray jsonArray = (JSONArray) jsonObject.get(keyString);
				if (jsonArray != null && !jsonArray.isEmpty()) {
					Iterator<?> it = jsonArray.iterator();
			        List<String> instances = new ArrayList<String>(jsonArray.size());
					while (it.hasNext()) { 
			            JSONObject serviceDefinition = (JSONObject) it.next(); 
			            if (serviceDefinition != null) {
			                instances.add(serviceDefinition.get("name").toString());
			            }
			        }
					if (result == null){
						result = new HashMap<String,List<String>>(jsonObject.keySet().size());
					}
					result.put(keyString, instances);
				}
			}
		}
		
		return result;
	}

	
	/**
	 * Obtain the VCAP credentials for a <code>BM6_SERVICE_NAME</code> as a Map
	 * 
	 * @param serviceName
	 *            The <code>BM6_SERVICE_NAME</code> of a service
	 * @return A {@link Map} representing a key/value map of the credentials.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getCredentialsAsMap(String serviceName) {

		try {
			//Gets the credentials as a json object. ToString on the json object.
		    JSONObject jsonobj = getCredentials(serviceName);

		    JsonFactory factory = new JsonFactory(); 
		    ObjectMapper mapper = new ObjectMapper(factory); 		
		    JsonParser jsonParser = factory.createJsonParser(jsonobj.toString()); 
			
		    TypeReference<HashMap<String,Object>> typeRef 
		            = new TypeReference<HashMap<String,Object>>() {}; 
		
		    return (Map<String,Object>) mapper.readValue(jsonParser, typeRef); 
		    
		} catch (Throwable e) {
			logger.log(Level.SEVERE,
					"IOException caught attempting to map credentials for "
							+ serviceName, e);			
			return null;
		}

	}

	/**
	 * Obtain the VCAP credentials for a <code>BM6_SERVICE_NAME</code> as a Credentials object
	 * 
	 * @param serviceName
	 *            The <code>BM6_SERVICE_NAME</code> of a service
	 *
	 * @return generic {@link Credentials} object
	 */
	public Credentials getCredentials(String serviceName, Class<? extends Credentials> credentialsClass) {

		Credentials credentials = null;

		try {
			credentials = credentialsClass.newInstance();

			JSONObject jsonCredentials = getCredentials(serviceName);
			
			if (jsonCredentials == null)
				return null;
			
			ObjectMapper mapper = new ObjectMapper();
			credentials = mapper.readValue(jsonCredentials.toString(), credentialsClass);

			return credentials;

		} catch (Throwable e) {
			logger.log(Level.SEVERE,
					"IOException caught attempting to map " + serviceName
							+ " to " + credentialsClass.getName(), e);			
			return null;
		}
	}

}
