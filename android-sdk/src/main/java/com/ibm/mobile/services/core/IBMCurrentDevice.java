package com.ibm.mobile.services.core;

import android.location.Location;

/**
 * This interface accesses information regarding the current device and its
 * capabilities.
 */
public interface IBMCurrentDevice {

    /**
     * Gets the hardware ID of the device.
     * 
     * @return a hardware ID of the device
     */
    public String getHardwareId();

    /**
     * Gets the last location reported by the device.
     * 
     * @return the last reported location
     */
    public Location getLastLocation();

    /**
     * Gets the device model.
     * 
     * @return the model of the device
     */
    public String getModel();

    /**
     * Gets the name of the device.
     * 
     * @return the device's name
     */
    public String getName();

    /**
     * Gets the platform that the device is running on.
     * 
     * @return the device's platform
     */
    public String getPlatform();

    /**
     * Gets the specific version of the platform that the device is running on.
     * 
     * @return the specific version of the hardware platform
     */
    public String getPlatformVersion();

    /**
     * Gets the Universally Unique Identifier (UUID) that identifies the device.
     * 
     * @return the device's unique identifier
     */
    public String getUuid();

}
