/*
 * Keeps one data object that mirrors the current device as keyed fields of an IBMDataObject.
 * getCurrentDevice builds that shared instance the first time it is called. Its private
 * constructor copies hardware id, platform, model, platform version, name, uuid and last location
 * from the IBMCurrentDevice that IBMBluemixConfig supplies. Each getter reads back the value
 * stored by the matching private setter under the same key constant. After construction, only
 * updateLastLocation changes the object, and it touches only the location.
 */
package com.ibm.mobile.services.data;

import android.location.Location;

import com.ibm.mobile.services.core.IBMCurrentDevice;
import com.ibm.mobile.services.core.internal.IBMBluemixConfig;
import com.ibm.mobile.services.core.internal.IBMLogger;

/**
 * IBMDevice represents a device on which the device sdk has been initialized.
 * It is used to get information about the device.
 */
@IBMDataObjectSpecialization("IBMDevice")
public class IBMDevice extends IBMDataObject {
	
	/**
	 * Log tag used when updateLastLocation refuses to copy the location of another device.
	 */
	private static final String TAG = IBMDevice.class.getSimpleName();
	
	/**
	 * Keys passed to setObject and getObject; a setter and its getter must use the same constant,
	 * or the getter reads a different field than the setter wrote.
	 */
	private final static String HARDWARE_ID    = "hardwareId";
	private final static String PLATFORM       = "platform";
	private final static String MODEL          = "model";
	private final static String PLATFORM_VERSION = "platformVersion";
	private final static String NAME           = "name";
	private final static String UUID           = "uuid";
	private final static String LAST_LOCATION  = "lastLocation";
	
	/**
	 * The single shared instance; it is created lazily and never reset in this class.
	 */
	private static IBMDevice sDevice = null;
	
	/**
	 * Method to get the device object of the current device. On the first call
	 * the object is created and initialized with information from the
	 * IBMCurrentDevice object; later calls return the same object.
	 * 
	 * @return  IBMDevice object of the current device
	 */
	public static synchronized IBMDevice getCurrentDevice() {
		
		// Because the method is synchronized on the class, two threads cannot both see null and
		// build two different device objects.
		if (sDevice==null) {
			sDevice = new IBMDevice();
		}
		return sDevice;
	}
	
	/**
	 * Creates the current device object and initializes it from the IBMCurrentDevice
	 * device object.
	 * 
	 * @see IBMCurrentDevice
	 */
	private IBMDevice() {
		// The values are a snapshot taken at creation, so later changes on the current device do
		// not show here; updateLastLocation is the only refresh, and it covers the location alone.
		IBMCurrentDevice currentDevice = IBMBluemixConfig.getInstance().getCurrentDevice();
		setHardwareId(currentDevice.getHardwareId());
		setPlatform(currentDevice.getPlatform());
		setModel(currentDevice.getModel());
		setPlatformVersion(currentDevice.getPlatformVersion());
		setName(currentDevice.getName());
		setUuid(currentDevice.getUuid());
		setLastLocation(currentDevice.getLastLocation());
	}
	
	/**
	 *	Set the last location of this device object.
	 *
	 * @param location   The last location of the device.
	 */
	private void setLastLocation(Location location) {
		setObject(LAST_LOCATION, location);
	}
	
	/**
	 * Update the location of this object to the current location of the device.
	 * Only done when this object has the hardware id of the current device.
	 */
	public void updateLastLocation() {
		IBMCurrentDevice currentDevice = IBMBluemixConfig.getInstance().getCurrentDevice();
		// Compares the stored hardware id with the live one, so only an object built for this
		// device takes the live location; any other object only logs an error and keeps its
		// location.
		if (getHardwareId().equals(currentDevice.getHardwareId())) {
			setLastLocation(currentDevice.getLastLocation());
		}
		else {
			IBMLogger.e(TAG, "Cannot set the location of a different device");
		}
	}
	
	/**
	 * Last location of this device object.
	 *
	 * @return The last location of the device.
	 */
	public Location getLastLocation() {
		// The cast relies on this key only ever being written by setLastLocation with a Location.
		return (Location) getObject(LAST_LOCATION);
	}
	
	/**
	 * Set the uuid of this device object.
	 * 
	 * @param uuid The unique uuid identifier for this device.
	 */
	private void setUuid(String uuid) {
		setObject(UUID, uuid);
	}
	
	/**
	 * The unique uuid associated with this device object.
	 * 
	 * @return A String representing the device uuid.
	 */
	public String getUUID() {
		// Note the all-caps name, getUUID, which differs from the setter setUuid.
		return (String) getObject(UUID);
	}
	
	/**
	 * Set the hardware id of the device. 
	 * @param id The hardware id of the device.
	 */
	private void setHardwareId(String id) {
		setObject(HARDWARE_ID, id);
	}
	
	/**
	 * The hardware id of the device.
	 *
	 * @return The hardware id of the device.
	 */
	public String getHardwareId() {
		return (String) getObject(HARDWARE_ID);
	}
	
	/**
	 *  Set the OSPlatform for this device.
	 *  
	 * @param type The OSPlatform for this device
	 */
	private void setPlatform(String type) {
		setObject(PLATFORM, type);
	}
	
	/**
	 * The OSPlatform associated with this device.
	 *
	 * @return A string representing the OSPlatform.
	 */
	public String getPlatform() {
		return (String) getObject(PLATFORM);
	}
	
	/**
	 *  Set the model for the current device object.
	 *  
	 * @param model The model for the current device
	 */
	private void setModel(String model) {
		setObject(MODEL, model);
	}
	
	/**
	 * The model for the current device.
	 *
	 * @return A string representing the model
	 */
	public String getModel() {
		return (String) getObject(MODEL);
	}
	
	/**
	 * Set the version of the OS running on this device object.
	 * 
	 * @param version of the OS running on this device.
	 */
	private void setPlatformVersion(String version) {
		setObject(PLATFORM_VERSION, version);
	}
	
	/**
	 * The version of the OS running on this device.
	 *
	 * @return The version of the OS running on this device.
	 */
	public String getPlatformVersion() {
		return (String) getObject(PLATFORM_VERSION);
	}
	
	/**
	 * Set the name of the current device.
	 * @param name The name of the current device.
	 */
	private void setName(String name) {
		setObject(NAME, name);
	}
	
	/**
	 * The name of the current device.
	 *
	 * @return The name of the current device.
	 */
	public String getName() {
		return (String) getObject(NAME);
	}

}
