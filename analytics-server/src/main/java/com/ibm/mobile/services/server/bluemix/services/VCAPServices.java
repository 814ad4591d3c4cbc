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
 * Helper class for accessing VCAP Service credentials on Bluemix
 * VCAPService objects wrap the VCAP_SERVICES environment variable that contains the service
 * credentials.  It store the JSON objects containing credentials and provides methods to return them.
 */
public class VCAPServices {
    
    private static final String CLASS_NAME = VCAPServices.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
	
	/**
     * Name of environment variable that contains the service credentials.
     */
    public static final String VCAP_SERVICES_ENV_VAR = "VCAP_SERVICES";
    
    /**
     * Name of environment variable used when overriding services.
     */
    public static final String VCAP_OVERRIDE_ENV_VAR = "VCAPOVERRIDE";
    
    /**
     * Singleton instance of the VCAPServices wrapper around the VCAP_SERVICES environment variable
     */
    private static VCAPServices vcapServices = null;
    
    /**
     * Member that stores the VCAP_SERVICES as a JSONObject which is walked to find the credentials for
     * specific services
     */
    private static JSONObject jsonObject = null;
	
	/**
	 * Private constructor used by getVCAPService methods to set the member static fields
	 */
	private VCAPServices(){
	    /*
         * Need to check for a VCAP override as well and use it if it's
         * present
         */
        String vcapEnvString = System.getenv(VCAP_OVERRIDE_ENV_VAR);
        if ((vcapEnvString == null) || "".equals(vcapEnvString)) {
            vcapEnvString = System.getenv(VCAP_SERVICES_ENV_VAR);
        }
        initJsonObject(vcapEnvString);
		
	}	
	
	/**
     * Private constructor used by the static getVCAPServices(String jsonObject) 
     * to set the member static fields to the JSONObject passed to the method.  
     * Calls initJsonObject to parse the string as a JSON object; a null string is ignored
     */
	private VCAPServices(String vcapAsString) {
	    if(vcapAsString != null){
            initJsonObject(vcapAsString);     	       	    
	    }
        
    }
	
	/**
	 * Getter to obtain instance of the VCAPService object configured using the VCAP_SERVICES environment variable
	 * @return instance of VCAPServices
	 */
	public static synchronized VCAPServices getVCAPServices(){
	    if(vcapServices == null) {
	        vcapServices = new VCAPServices();
	    }
	    return vcapServices;
	}
	
	/**
	 * Getter to obtain instance of the VCAPService object configured using a JSONObject string
	 * @return instance of VCAPServices
	 */
	public static synchronized VCAPServices getVCAPServices(String vcapAsString){
	    if(vcapAsString == null) {
	        return getVCAPServices();
	    }
	    vcapServices = new VCAPServices(vcapAsString);
        return vcapServices;
    }
	
	/**
	 * Method used to initialize the JSONOBject from the VCAPString environment variable
	 */
	private void initJsonObject(String vcapString){
	    try {
	        if(vcapString != null){
	            jsonObject = JSONObject.parse(vcapString);
	            // the value holds service credentials, so only its presence is logged
	            logger.log(Level.INFO, "VCAP_SERVICES loaded");
	        }
	        else {
	            logger.log(Level.SEVERE, "VCAP_SERVICES is not set!");
	        }
	        
	    } catch (IOException ioe) {
	        logger.log(Level.SEVERE, "IOException caught attempting to parse" + VCAP_SERVICES_ENV_VAR, ioe);
	    }	 
	}
	
	/**
	 * Returns an array of service names
	 * @return a List<String> containing the names of all configured services 
	 */
	public List<String> getServiceNames(){
	    List<String> result = new ArrayList<String>();
	    if(jsonObject != null){
            for (Object key: jsonObject.keySet()){
                String keyString = (String)key;
                result.add(keyString);
            }
        }
	    return result;
	}
	
	/**
	 * Returns a JSONObject which represents the credentials for the specified service.  Note that if more than
	 * one instance of a service exists, only the first instance is returned.
	 * @param serviceName name of the service
	 * @return credentials for the specified service, null if the service is not found
	 */
	public JSONObject getCredentials(String serviceName){
	    JSONObject result = null;
	    if(jsonObject != null){
	        JSONArray jsonArray = (JSONArray)jsonObject.get(serviceName);
	        if(jsonArray != null && !jsonArray.isEmpty()){
	            JSONObject serviceDefinition = (JSONObject)jsonArray.get(0);
	            if(serviceDefinition != null){
	                result = (JSONObject) serviceDefinition.get("credentials");
	            }
	        }
	    }
	    return result;
	}
	
	/**
     * Returns a JSONObject which represents the credentials for the specified instance of the specified service.
     * If several instances share the name, the last one is returned.
     * @param serviceName name of the service
     * @param instanceName name of the instance
     * @return credentials for the specified service, null if the service is not found
     */
    public JSONObject getCredentials(String serviceName, String instanceName){
        JSONObject result = null;
        if(jsonObject != null){
            JSONArray jsonArray = (JSONArray)jsonObject.get(serviceName);
            if(jsonArray != null && !jsonArray.isEmpty()){
                Iterator<?> it = jsonArray.iterator();
                while(it.hasNext()){
                    JSONObject serviceDefinition = (JSONObject)it.next();
                    if(serviceDefinition != null && serviceDefinition.get("name").equals(instanceName)){
                        result = (JSONObject) serviceDefinition.get("credentials");
                    }
                }
            }
        }
        return result;
    }
	
	   /**
     * Return  a Map which relates service name to a List of instances of that
     * service that are bound to the application.
     * This map can be used to discover the number of instances of a service
     * @return map, or null if no services are bound
     */
    public Map<String, List<String>> getServiceInstanceMap(){
        Map<String,List<String>> result = null;
        if(jsonObject != null){           
            for (Object key: jsonObject.keySet()){   
                String keyString = (String)key;
                JSONArray jsonArray = (JSONArray)jsonObject.get(key);
                if(jsonArray != null && !jsonArray.isEmpty() ){
                Iterator<?> it = jsonArray.iterator();
                List<String> list = new ArrayList<String>(jsonArray.size());
                while(it.hasNext()){
                    JSONObject serviceDefinition = (JSONObject)it.next();
                    if(serviceDefinition != null){
                        list.add(serviceDefinition.get("name").toString());
                        }
                    }
                    if(result == null){
                        //dimension = number of key-value pairs in vcapServices
                        result = new HashMap<String,List<String>>(jsonObject.keySet().size());
                    }
                    result.put(keyString, list);
                }
            }
        }
        return result;
    }
    
    /**
     * @param serviceName - the name of the service
     * @return Returns a Map representation of the underlying credentials JSONObject
     */
    public Map<String,Object> getCredentialsAsMap(String serviceName){
        
        Map<String,Object> map = null;
        try {
            JSONObject jsonobj = getCredentials(serviceName);
           
            JsonFactory factory = new JsonFactory(); 
            ObjectMapper mapper = new ObjectMapper(factory); 
            JsonParser jsonParser = factory.createJsonParser(jsonobj.toString()); 
            TypeReference<HashMap<String,Object>> typeRef 
                    = new TypeReference<HashMap<String,Object>>() {};
     
            map = mapper.readValue(jsonParser, typeRef); 
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "IOException caught attempting to map credentials for "
                    + serviceName, e);
            
        }
        return map;
    }
	
	/**
	 * Returns a specifically typed credentials object which is a subclass of Credentials interface
	 * @param serviceName name of the service
	 * @param credentialsClass class of the specified service credentials
	 * @return Credentials object of type credentialsClass or subclass thereof
	 */
	public Credentials getCredentials(String serviceName, Class<? extends Credentials> credentialsClass){
        Credentials credentials;
	    try {
	        credentials = credentialsClass.newInstance();
	        JSONObject jsonCredentials = getCredentials(serviceName);
	        if(jsonCredentials != null){
	            ObjectMapper mapper = new ObjectMapper();
	            credentials =  mapper.readValue(jsonCredentials.toString(), credentialsClass);
	            }
	        else {
	            return null;
	        }
	    }
	    catch (Throwable e) {
	        logger.log(Level.SEVERE, "IOException caught attempting to map " 
	                + serviceName + " to " + credentialsClass.getName(), e);
	        return null;
	    }	  
	        return credentials;	    
    }
    
    /**
     * Returns a specifically typed credentials object which is a subclass of Credentials interface
     * @param serviceNamePrefix prefix of the service name
     * @param credentialsClass class of the specified service credentials
     * @return Credentials object of type credentialsClass or subclass thereof
     */
    public <T extends Credentials> T getCredentialsByPrefix(String serviceNamePrefix, Class<T> credentialsClass){
        T credentials = null;
        if(jsonObject != null){
            JSONArray jsonArray = null;
            JSONObject jsonCredentials = null;
            Iterator<?> it = jsonObject.entrySet().iterator();
            while(it.hasNext()){
                Map.Entry entry = (Map.Entry)it.next();
                if(!entry.getKey().toString().startsWith(serviceNamePrefix)) continue;
                jsonArray = (JSONArray)entry.getValue();
                if(jsonArray == null || jsonArray.isEmpty()) continue;
                JSONObject serviceDefinition = (JSONObject)jsonArray.get(0);
                if(serviceDefinition != null){
                    jsonCredentials = (JSONObject) serviceDefinition.get("credentials");
                }
                //expecting just one cloud Service with prefix serviceNamePrefix
                break;
            }
            try{
                if(jsonCredentials != null){
                    ObjectMapper mapper = new ObjectMapper();
                    credentials =  mapper.readValue(jsonCredentials.toString(), credentialsClass);
                    return credentials;
                }
            } catch (Throwable e){
                logger.log(Level.SEVERE, "Throwable caught attempting to map prefix " 
                        + serviceNamePrefix + " to " + credentialsClass.getName(), e);
            }
        }
        return null;
    }
}
