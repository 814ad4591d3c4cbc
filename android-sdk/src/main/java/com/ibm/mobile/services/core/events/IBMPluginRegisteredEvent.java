package com.ibm.mobile.services.core.events;

import com.ibm.mobile.services.core.plugins.PelmeRixPlugin;

/**
 * This event is invoked when an {@link PelmeRixPlugin} completes registration. A complete list of
 * events can be found in {@link com.ibm.mobile.services.core.events}.
 * 
 */
public class IBMPluginRegisteredEvent extends IBMBaseEvent {

	private final PelmeRixPlugin plugin;

	/**
	 * Constructor initializing all member variables
	 * 
	 * @param plugin
	 *            The instance of the plugin that was registered
	 */
	public IBMPluginRegisteredEvent(PelmeRixPlugin plugin) {
		this.plugin = plugin;
	}

	/**
	 * @return The instance of the Plugin that was registered
	 */
	public PelmeRixPlugin getPlugin() {
		return plugin;
	}
}
