/*
 * Holds the process-wide SDK state: one instance, created by initializeSDK, that owns the plugin
 * manager and the set of event handlers. Initialization first sets the instance and its handler
 * set. It then reads the configuration and registers a handler that subscribes any newly
 * registered plugin that is itself an event handler. Next it builds the plugin manager, which
 * sends plugin-registered events back through this class, and finally broadcasts an
 * initialization-complete event. All public statics synchronize on the class, and all except
 * getSDKVersion and initializeSDK throw until initialization has succeeded.
 */
package com.ibm.mobile.services.core;

import android.content.Context;
import android.util.Log;

import com.ibm.mobile.services.core.events.IBMEvent;
import com.ibm.mobile.services.core.events.IBMEventHandler;
import com.ibm.mobile.services.core.events.IBMInitializationCompleteEvent;
import com.ibm.mobile.services.core.events.IBMPluginRegisteredEvent;
import com.ibm.mobile.services.core.plugins.PelmeRixPlugin;

import java.util.HashSet;
import java.util.Set;

/**
 * Main class that has to be initialized before the IBM MBaaS SDK can be used.
 */
public class PelmeRix {
	
	private final static String TAG = PelmeRix.class.getName();

	/**
	 * Handlers live in a HashSet, so adding the same handler twice keeps one entry; this throws if
	 * the SDK is not initialized.
	 */
	public static synchronized void registerEventHandler(IBMEventHandler eventHandler) {
		instance().iBMEventHandlers.add(eventHandler);
	}
	
	/*
	 * Single instance of IBM MBaaS
	 */
	private static PelmeRix instance;

	/**
	 * Returns the version of this MBaaS SDK instance
	 */
	public static String getSDKVersion() {
		return "v1.0.0";
	}

	private PelmeRix() { }

	/**
	 * Initializes the IBM MBaaS SDK: reads the configuration and registers the plugins.
	 * 
	 * @param context
	 *            The application context
	 * @throws RuntimeException
	 *             In case the initialization fails.
	 */
	public synchronized static void initializeSDK(Context context) {

		Log.d(TAG, "Init");
		
		// Repeat calls after a success do nothing, while a failed attempt resets instance to null
		// so the next call starts over.
		if (instance == null) {
			try {
				// The instance must exist before the plugin manager is built, because registering
				// each plugin dispatches an event through instance().
				instance = new PelmeRix();
				instance.iBMEventHandlers = new HashSet<IBMEventHandler>();

				PelmeRixConfig config = new PelmeRixConfig(context);
				// the services read the internal configuration, which holds the device and development settings
				com.ibm.mobile.services.core.internal.PelmeRixConfig.initializeConfiguration(instance, context, config.getApplicationId());
				
				// registered plugins that are event handlers get registered as event handlers too
				registerEventHandler(new IBMEventHandler() {
					@Override
					public void handleEvent(IBMEvent iBMEvent) {
						if (iBMEvent instanceof IBMPluginRegisteredEvent) {
							IBMPluginRegisteredEvent pre = (IBMPluginRegisteredEvent)iBMEvent;
							PelmeRixPlugin plugin = pre.getPlugin();
							if (plugin instanceof IBMEventHandler) {
								registerEventHandler((IBMEventHandler)plugin);
							}
						}
					}
				});
				
				// Until this assignment completes, getPluginManager returns null, including for
				// handlers that run during plugin registration.
				instance.pluginManager = new IBMPluginManager(context, config);

				dispatchEvent(new IBMInitializationCompleteEvent());
			} catch (RuntimeException re) {
				instance = null;
				Log.e(TAG, "Failed to initialize SDK.");
				throw re;
			} catch (Exception e) {
				instance = null;
				Log.e(TAG, "Failed to initialize SDK.");			
				throw new RuntimeException(e);
			}

			Log.i(TAG, "PelmeRix SDK initialization successful.");
		}
	}


	/**
	 * Returns the application ID from the configuration.json file. Throws a RuntimeException, if the SDK has not been
	 * initialized, yet.
	 */
	public synchronized static String getApplicationId() {
		return instance().pluginManager.getConfig().getApplicationId();
	}

	/**
	 * Returns the existing plugin manager instance. Throws a RuntimeException, if the SDK has not been initialized, yet, and therefore
	 * no plugin manager instance exists. 
	 */
	public synchronized static IBMPluginManager getPluginManager() {
		return instance().pluginManager;
	}

	/*
	 * Event handling support
	 */
	
	private static IBMEventHandler[] handlerArray = new IBMEventHandler[0];
	
	public synchronized static void dispatchEvent(IBMEvent iBMEvent) {
		// Iterates over an array snapshot, so handlers added while an event is being dispatched,
		// such as plugins subscribing themselves, do not receive that same event.
		for (IBMEventHandler handler : instance().iBMEventHandlers.toArray(handlerArray)) {
			handler.handleEvent(iBMEvent);
		}
	}
	
	/*
	 * End event handling support
	 */	
	
	/*
	 * Singleton utilities
	 */
	private static PelmeRix instance() {
		if (instance == null) {
	        // Threads running concurrently with SDK initialization may encounter invalid state
			throw new RuntimeException("MBaaS must be initialized before use");
		}
		return instance;
	}
	
	/*
	 * Instance fields
	 */
	private IBMPluginManager pluginManager;
	private Set<IBMEventHandler> iBMEventHandlers;
}
