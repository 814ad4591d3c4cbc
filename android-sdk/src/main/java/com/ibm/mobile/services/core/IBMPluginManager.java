/*
 * Creates and keeps the SDK plugins, keyed by canonical class name. The constructor instantiates
 * every plugin listed in the configuration and then fills in defaults. A URL connection
 * configurator, a security provider and an executor factory are each added only when no registered
 * plugin already implements that interface, and the data and cloud code services are added when
 * their classes can be loaded. Every registration instantiates the class reflectively, initializes
 * it with this manager and its parameters, stores it and dispatches a plugin-registered event
 * through PelmeRix. Lookups match by assignability, so asking for an interface finds any
 * implementing plugin.
 */
package com.ibm.mobile.services.core;

import android.content.Context;
import android.util.Log;

import com.ibm.mobile.services.core.events.IBMPluginRegisteredEvent;
import com.ibm.mobile.services.core.plugins.PelmeRixPlugin;
import com.ibm.mobile.services.core.plugins.http.IBMExecutorServiceFactory;
import com.ibm.mobile.services.core.plugins.http.IBMURLConnectionConfigurator;
import com.ibm.mobile.services.core.plugins.http.impl.IBMDefaultExecutorFactory;
import com.ibm.mobile.services.core.plugins.http.impl.IBMDefaultURLConnectionConfigurator;
import com.ibm.mobile.services.core.plugins.security.IBMSecurityProvider;
import com.ibm.mobile.services.core.plugins.security.impl.IBMNullSecurityProvider;
import com.ibm.mobile.services.core.plugins.transport.IBMTransportFilter;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains the plugins that have been instantiated for a MBaaS instance. The IBM
 * MBaaS instance must be initialized before retrieving the applicable plugins using
 * {@link PelmeRix#initializeSDK} method.
 */
public class IBMPluginManager {

	private static final String TAG = IBMPluginManager.class.getName();

	// core plugin names
	private static final String DEFAULT_URL_CONNECTION_CONFIGURATOR = IBMDefaultURLConnectionConfigurator.class.getCanonicalName();
	private static final String URL_CONNECTION_CONFIGURATOR_INTERFACE = IBMURLConnectionConfigurator.class.getCanonicalName();
	private static final String SECURITY_PROVIDER_INTERFACE = IBMSecurityProvider.class.getCanonicalName();
	private static final String EXECUTOR_SERVICE_FACTORY_INTERFACE = IBMExecutorServiceFactory.class.getCanonicalName();
	private static final String DEFAULT_SECURITY_PROVIDER = IBMNullSecurityProvider.class.getCanonicalName();
	private static final String DEFAULT_EXECUTOR_FACTORY = IBMDefaultExecutorFactory.class.getCanonicalName();
	private static final String CLOUD_CODE_SERVICE_PLUGIN = "com.ibm.mobile.services.cloudcode.IBMCloudCodeService";
	private static final String DATA_SERVICE_PLUGIN = "com.ibm.mobile.services.data.IBMDataService";
	
	/**
	 * Keyed by the plugin's canonical class name; as a HashMap, it iterates in no defined order.
	 */
	private final Map<String, PelmeRixPlugin> plugins;

	private PelmeRixConfig config;
	private Context context;
	
	/**
	 * Constructor. We don't let external classes generate plugin manager objects.
	 */
	IBMPluginManager(Context context, PelmeRixConfig config) {
		Log.d(TAG, "Constructing");
		
		this.context = context;
		this.config = config;
		this.plugins = new HashMap<String, PelmeRixPlugin>();

		Log.d(TAG,"Processing plugins");
		// process the static array of plugin data
		registerPlugins(config.getAllPluginsArray());
	}

	/**
	 * Returns a collection of all plugins registered with the plugin manager. You should use this method to retrieve the list of plugins
	 * currently available in the IBM MBaaS instance.
	 * 
	 * @return A collection of all plugins registered with the plugin manager.
	 */
	Collection<PelmeRixPlugin> getAllPlugins() {
		// Returns the map's live values view, so it reflects plugins registered afterwards.
		return plugins.values();
	}
	
	private static final String CLASS_KEY = "class";
	private static final String PARAMETERS_KEY = "parameters";
	
	// iterate through the array of plugin data from the configuration.json file
	private void registerPlugins(JSONArray pluginsArray) {
		// A null array, meaning no plugins key, skips straight to the defaults, which always run
		// after configured plugins so that a configured implementation of an interface takes
		// precedence.
		if (pluginsArray != null) {
			// Each entry needs a class string and may have a parameters object; an entry with only
			// a class name is initialized with an empty parameters object.
			for (int i = 0; i < pluginsArray.length(); ++i) {
				String pluginClassName;
				JSONObject pluginParams;
				try {
					JSONObject pluginData = pluginsArray.getJSONObject(i);
					pluginClassName = pluginData.getString(CLASS_KEY);
					if (pluginData.has(PARAMETERS_KEY)) {
						pluginParams = pluginData.getJSONObject(PARAMETERS_KEY);
					} else {
						pluginParams = new JSONObject();
					}
				} catch (JSONException e) {
					// One malformed entry aborts the whole registration, and the JSONException is
					// not chained to the thrown exception.
					throw new RuntimeException("Failed parsing plugins data from configuration.json");
				}
				// ensure a given plugin is initialized only once from the list in configuration.json
				if (plugins.containsKey(pluginClassName)) {
					throw new RuntimeException("Duplicate plugin className "+pluginClassName);
				}
				// register this plugin to instantiate it and retain it in the plugins map
				registerPlugin(getPluginClass(pluginClassName), pluginParams);
			}
		}
		// register default plugins if no plugin of that type is available
		registerDefaultPlugin(DEFAULT_URL_CONNECTION_CONFIGURATOR,
				URL_CONNECTION_CONFIGURATOR_INTERFACE);
		registerDefaultPlugin(DEFAULT_SECURITY_PROVIDER,
				SECURITY_PROVIDER_INTERFACE);
		registerDefaultPlugin(DEFAULT_EXECUTOR_FACTORY,
				EXECUTOR_SERVICE_FACTORY_INTERFACE);
		// instantiate the data service
		registerDefaultPlugin(DATA_SERVICE_PLUGIN);
		// instantiate the cloud code service
		registerDefaultPlugin(CLOUD_CODE_SERVICE_PLUGIN);
	}

	// reflection to get a class type from the string in the list of classes
	@SuppressWarnings("unchecked")
	private Class<? extends PelmeRixPlugin> getPluginClass(String pluginClass) {
		Class<?> clazz = null;		
		try {
			// reflection to get the class
			clazz = (Class<?>)Class.forName(pluginClass);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Specified class not found :: "+pluginClass, e);
		}
		// The cast is unchecked, so a class that does not implement PelmeRixPlugin passes here and
		// fails only when instantiatePlugin creates it.
		return (Class<? extends PelmeRixPlugin>)clazz;
	}
	
	// use reflection to instantiate a class from the parsed list of plugin classes
	private PelmeRixPlugin instantiatePlugin(Class<? extends PelmeRixPlugin> pluginClass, JSONObject params) {
		PelmeRixPlugin plugin = null;

		// instantiate the plugin class and initialize it with the parameters
		try {
			// reflection to construct an object of the PelmeRixPlugin base class type
			plugin = pluginClass.newInstance();

			// Plugins receive this manager, so initialize can look up plugins registered before
			// them but not those later in the configuration or the defaults.
			plugin.initialize(this, params);
		} catch (Exception e) {			
			throw new RuntimeException("Failed to instantiate plugin :: "+pluginClass, e);
		}
		Log.d(TAG, "Plugin instantiated :: "+pluginClass);
		return plugin;
	}

	/**
	 * Register and instantiate a new plugin of the given plugin class. You can use this method to register plugins programmatically
	 * instead of using the configuration.json file. You may use this method to register a plugin before using an IBM Service SDK API.
	 * 
	 * @param pluginClass
	 *            Plugin class
	 * @param params
	 *            Parameters the plugin is initialized with
	 * @return The instantiated plugin
	 */
	public PelmeRixPlugin registerPlugin(Class<? extends PelmeRixPlugin> pluginClass, JSONObject params) {		
		// instantiate the plugin class
		PelmeRixPlugin plugin = instantiatePlugin(pluginClass, params);
		
		Log.d(TAG, "Plugin instantiated from class :: "+plugin.getClass().getName());
		
		// The plugin is stored before the event goes out, so handlers can already find it by
		// class; registering the same class again replaces the earlier instance under the same
		// key.
		plugins.put(plugin.getClass().getCanonicalName(), plugin);
		
		// During construction this manager is not yet assigned inside PelmeRix, so handlers cannot
		// reach it through getPluginManager at that point.
		PelmeRix.dispatchEvent(new IBMPluginRegisteredEvent(plugin));
		
		return plugin;
	}

	
	/**
	 * Returns the registered URL connection configurator. It can be specified in the configuration.json file, or they can be registered by
	 * a client Plugin Service SDK.
	 * 
	 * @return The registered {@link IBMURLConnectionConfigurator} implementation
	 * @see IBMURLConnectionConfigurator
	 */
	public IBMURLConnectionConfigurator getURLConnectionConfigurator() {
		return getPluginByClass(IBMURLConnectionConfigurator.class);
	}
	
	/**
	 * Get the plugin that implements the calls to authorize the SDK as its credentials
	 * @return The registered {@link IBMSecurityProvider} implementation
	 * @see IBMSecurityProvider
	 */
	IBMSecurityProvider getSecurityProvider() {
		// Returns null if no security provider is registered and throws if more than one is.
		return getPluginByClass(IBMSecurityProvider.class);
	}

	/**
	 * Returns a list of registered plugins identified by the specified class. This method will check all registered plugins and find those
	 * that extend from that class.
	 * @return A {@link List} containing plugins extending from the specified plugin class. If no plugins match the criteria it will return
	 *         an empty list.
	 */
	// basic iteration over plugins looking for subclasses of the provided parameter (pluginClass) 
	@SuppressWarnings("unchecked")
	public <T extends PelmeRixPlugin> List<T> getPluginsByClass(
			Class<? extends T> clazz) {
		// Uses isAssignableFrom, so an interface or superclass argument matches every implementing
		// or extending plugin; the result is empty, never null.
		List<T> classPlugins = new Vector<T>();
		for (PelmeRixPlugin plugin : plugins.values()) {
			if (clazz.isAssignableFrom(plugin.getClass())) {
				classPlugins.add((T) plugin);
			}
		}
		return classPlugins;
	}

	/**
	 * Returns the plugin extending from the specified class. This method will check all registered plugins and find the one/s that extend
	 * from that class. It is assumed, and expected that only one plugin will extend from that class.
	 * 
	 * @return A {@link PelmeRixPlugin} containing a plugin extending from the specified plugin class. If no plugins match the criteria it
	 *         will return <code>null</code>
	 */
	@SuppressWarnings("unchecked")
	public <T extends PelmeRixPlugin> T getPluginByClass(
			Class<? extends T> clazz) {
		// first get the list of registered plugins by class (interface)
		List<T> classPlugins = getPluginsByClass(clazz);
		
		if (classPlugins == null || classPlugins.isEmpty()) {
			return null;
		}
		// check for multiple registrations of the same class
		if (classPlugins.size() > 1) {
			throw new RuntimeException("More than one " + clazz.getName()
					+ " plugin is available");
		}
		// return the single, matching plugin
		return (T) classPlugins.get(0);
	}
	
	/**
	 * Returns every registered transport filter, possibly several, unlike the single-result
	 * getters above.
	 */
	public List<IBMTransportFilter> getTransportPlugins() {
		return getPluginsByClass(IBMTransportFilter.class);
	}

	/**
	 * Returns the parent context that associated with the applications using the Plugin Service SDK.
	 * 
	 * @return The application {@link Context}.
	 * @see Context
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * Returns the Mobile MBaas Configuration that is associated with the current MBaaS instance.
	 * 
	 * @return The MBaas configuration that was specified in the configuration.json file for the MBaaS instance.
	 * @see PelmeRixConfig
	 */
	public PelmeRixConfig getConfig() {		
		return this.config;
	}

	/*
	 * Default Plugin Registration
	 */
	private void registerDefaultPlugin(String className) {
		// With no interface, the class itself is the search type, so the service is skipped only
		// if an instance of it, or of a subclass, is already registered.
		registerDefaultPlugin(className, null);
	}

	// registers the default plugin unless a plugin of the interface type (or of the class itself) is already registered
	@SuppressWarnings("unchecked")
	private void registerDefaultPlugin(String className, String interfaceName) {
		try {
			// reflection to get the class object for the default plugin
			Class<?> clazz = Class.forName(className);
			// if this plugin doesn't support an interface match on itself
			if (interfaceName == null) {
				interfaceName = className;
			}
			// reflection to get the class object for the interface
			Class<?> searchClazz = Class.forName(interfaceName);

			// Both classes must be plugin types; otherwise nothing is registered.
			if (clazz != null
					// test whether the constructed class object supports the interface 
					&& PelmeRixPlugin.class.isAssignableFrom(clazz)
					&& PelmeRixPlugin.class.isAssignableFrom(searchClazz)) {

				Class<? extends PelmeRixPlugin> pluginClass = (Class<? extends PelmeRixPlugin>)clazz;
				Class<? extends PelmeRixPlugin> searchPluginClass = (Class<? extends PelmeRixPlugin>)searchClazz;
				
				// Is there already a plugin of this type?
				PelmeRixPlugin pluginByClass = getPluginByClass(searchPluginClass); 
				if (pluginByClass == null) {
					// if not instantiate and register the plugin
					registerPlugin(pluginClass, new JSONObject());
				}
			}
		} catch (ClassNotFoundException ignored) {
		}
	}
}
