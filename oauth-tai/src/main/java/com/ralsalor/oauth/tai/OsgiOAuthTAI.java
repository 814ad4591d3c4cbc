/*
 * Plugs the OAuth trust association interceptor into OSGi declarative services. Activate, modified
 * and deactivate receive the component's property map. Each activation or update clears the
 * inherited state, rebuilds the properties from the map and calls initialize. The cacheSize value
 * is copied across directly. Each securityConstraint entry is a configuration PID that is looked
 * up through the ConfigurationAdmin reference and turned into a constraint of URLs, HTTP methods
 * and scope. The ConfigurationAdmin reference must be set and activated before modified reads
 * these nested configurations.
 */
package com.ralsalor.oauth.tai;

import com.ibm.wsspi.kernel.service.utils.AtomicServiceReference;
import com.ibm.wsspi.kernel.service.utils.FilterUtils;
import com.ralsalor.oauth.util.StringUtils;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;

public class OsgiOAuthTAI extends AbstractOAuthTAI {


    static final String KEY_CONFIGURATION_ADMIN = "configurationAdmin";
    /**
     * Holds the ConfigurationAdmin service bound by setConfigurationAdmin; it only yields a
     * service after activate passes it the component context.
     */
    protected final AtomicServiceReference<ConfigurationAdmin> configAdminRef = new AtomicServiceReference<ConfigurationAdmin>(KEY_CONFIGURATION_ADMIN);


    protected static String CLASS_NAME = OsgiOAuthTAI.class.getName();
    protected Logger logger = Logger.getLogger(CLASS_NAME);

    protected void activate(ComponentContext componentContext, Map<String, Object> newProperties) {
        logger.entering(CLASS_NAME, "activate");

        // Activating the reference before calling modified lets the nested-configuration lookups
        // resolve the ConfigurationAdmin service.
        configAdminRef.activate(componentContext);

        // Activate the TAI itself
        modified(newProperties);

        logger.exiting(CLASS_NAME, "activate");
    }
    protected void modified(Map<String, Object> newProperties) {
        logger.entering(CLASS_NAME, "modified");

        // Clears the inherited state before it is rebuilt from the new map.
        cleanProperties();

        processProperties(newProperties);

        // A failure to initialize is logged and printed but not rethrown, so activation and
        // updates still complete.
        try {
            initialize(properties);
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.logp(Level.SEVERE, CLASS_NAME, "modified", e.getMessage());
            }
            e.printStackTrace();
        }

        logger.exiting(CLASS_NAME, "modified");
    }
    protected void deactivate() {
        logger.entering(CLASS_NAME, "deactivate");

        cleanProperties();
        cleanCaches();


        logger.exiting(CLASS_NAME, "deactivate");
    }


    protected void setConfigurationAdmin(ServiceReference<ConfigurationAdmin> ref) {
        configAdminRef.setReference(ref);
    }

    protected void unsetConfigurationAdmin(ServiceReference<ConfigurationAdmin> ref) {
        configAdminRef.unsetReference(ref);
    }


    /**
     * Resolves one nested configuration PID to its properties by listing the configurations whose
     * service.pid equals the PID. It takes the first match and copies every key except framework
     * metadata. A null argument, a failed lookup or no match gives an empty Properties.
     */
    protected Properties processProperties(Object o) {
        logger.entering(CLASS_NAME, "processProperties");

        Properties resultProperties = new Properties();

        if (o == null) {
            return resultProperties;
        }

        String pid = (String) o;
        ConfigurationAdmin configAdmin = configAdminRef.getServiceWithException();
        Configuration[] configList = null;
        try {
            configList = configAdmin.listConfigurations(FilterUtils.createPropertyFilter("service.pid", pid));
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.logp(Level.SEVERE, CLASS_NAME, "processProperties", e.getMessage());
            }
            e.printStackTrace();
        }

        if (configList != null && configList.length > 0) {
            Dictionary<String, ?> cProps = configList[0].getProperties();
            Enumeration<String> keys = cProps.keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                // Skips keys starting with '.', 'config.' or 'service.' and the key 'id'; for
                // example, service.pid is dropped while securedURLs is kept.
                if (!(key.startsWith(".") ||
                        key.startsWith("config.") ||
                        key.startsWith("service.") ||
                        key.equals("id"))) {
                    resultProperties.put(key, cProps.get(key));
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASS_NAME, "processProperties", "Property: " + key + " = " + cProps.get(key));
                    }
                }
            }
        }

        logger.exiting(CLASS_NAME, "processProperties");

        return resultProperties;
    }

    @Override
    public String getType() {
        return "OsgiOAuthTAI";
    }

    /**
     * Reads the component map. cacheSize is stored both as a string property and as the parsed int
     * field, so a non-numeric value throws NumberFormatException here. Each securityConstraint
     * element has the static type Object, so it is passed to the Object overload above. A key
     * missing from that result reaches addSecurityConstraint as null.
     */
    private void processProperties(Map<String, Object> newProperties) {
        String cacheSizeStr = (String) newProperties.get("cacheSize");
        if (!StringUtils.isEmpty(cacheSizeStr)) {
            properties.put("cacheSize", cacheSizeStr);
            this.cacheSize = Integer.valueOf(cacheSizeStr);
        }
        Object[] securityConstraints = (Object[])newProperties.get("securityConstraint");

        if (securityConstraints != null) {
            for (Object securityConstraint : securityConstraints) {
                Properties props = processProperties(securityConstraint);

                String securedURLs = props.getProperty("securedURLs");
                String httpMethods = props.getProperty("httpMethods");
                String scope = props.getProperty("scope");

                addSecurityConstraint(securedURLs, httpMethods, scope);
            }
        }
    }
	@Override
	protected void preprocessTAIProperties(Properties props) {
	}
}
