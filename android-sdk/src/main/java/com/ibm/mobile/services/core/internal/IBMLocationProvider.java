package com.ibm.mobile.services.core.internal;

import android.location.Location;

public interface IBMLocationProvider {

	/**
	 * Get the last location as a string
	 */
	public String getLastLocationAsString();
	
	/**
	 * Get the last location
	 */
	public Location getLastLocation();
}
