package com.ibm.mobile.services.core.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.ibm.mobile.services.core.IBMCurrentDevice;

import java.util.UUID;

/**
 * The device the application runs on. Its properties are read once from the Android platform; the uuid
 * is the one the Bluemix Services registered the device under, and the location comes from the location
 * provider, if one is set.
 */
public class IBMCurrentDeviceImpl implements IBMCurrentDevice {

	private static final String TAG = IBMCurrentDeviceImpl.class.getName();

	private static final String PLATFORM = "ANDROID";

	private final String hardwareId;

	private final String model;

	private final String name;

	private final String platformVersion;

	private String uuid;

	private IBMLocationProvider locationProvider;

	IBMCurrentDeviceImpl(Context context) {
		this.hardwareId = readHardwareId(context);
		this.model = Build.MANUFACTURER + "-" + Build.MODEL;
		this.name = Build.DEVICE;
		this.platformVersion = String.valueOf(Build.VERSION.SDK_INT);
	}

	/**
	 * The device is identified by its android_id and, where it has a Wifi adapter, the adapter's MAC
	 * address.
	 */
	private static String readHardwareId(Context context) {
		try {
			String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI)) {
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				String macAddress = wifiManager.getConnectionInfo().getMacAddress();
				if (macAddress != null) {
					id += macAddress;
				}
			}
			return UUID.nameUUIDFromBytes(id.getBytes()).toString();
		} catch (Exception e) {
			IBMLogger.e(TAG, "Failed to obtain the device id", e);
			return "UNKNOWN_ID";
		}
	}

	@Override
	public String getHardwareId() {
		return hardwareId;
	}

	@Override
	public Location getLastLocation() {
		return locationProvider == null ? null : locationProvider.getLastLocation();
	}

	String getLastLocationAsString() {
		return locationProvider == null ? null : locationProvider.getLastLocationAsString();
	}

	IBMLocationProvider getLocationProvider() {
		return locationProvider;
	}

	void setLocationProvider(IBMLocationProvider locationProvider) {
		this.locationProvider = locationProvider;
	}

	@Override
	public String getModel() {
		return model;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getPlatform() {
		return PLATFORM;
	}

	@Override
	public String getPlatformVersion() {
		return platformVersion;
	}

	@Override
	public String getUuid() {
		return uuid;
	}

	void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
