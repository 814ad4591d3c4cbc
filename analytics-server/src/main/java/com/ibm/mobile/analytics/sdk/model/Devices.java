/*
 * Models the device behind an event: app, client and device properties plus the time the device
 * was first seen. The copy constructor takes those properties from another event and derives the
 * first access time from it. The getters and setters only forward to EventReportBase, and
 * toJSONObject adds the device fields to the base document.
 */
package com.ibm.mobile.analytics.sdk.model;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;

import java.util.Date;

/**
 * <p>This object represents a data model that corresponds to the devices of the <code>DEVICES</code> table</p>
 *
 */
public class Devices extends EventReportBase {

	public Devices() {}

	/**
	 * <p>Constructor that takes the device of another event. The first access is the time of that event,
	 * or its first access when it is a {@link Devices}.</p>
	 * @param copyFromEvent the event the device comes from
	 * @throws AnalyticArgumentException when the event has no valid time
	 */
	public Devices(EventReport copyFromEvent) throws AnalyticArgumentException {
		// Only EventReportBase exposes the device getters used below. A null event also fails this
		// test and then throws NullPointerException when its class is named.
		if (!(copyFromEvent instanceof EventReportBase)) {
			throw new IllegalArgumentException("Can not create a Devices event from " + copyFromEvent.getClass().getName());
		}
		// The cast is needed because the EventReport interface offers only the app ID, the
		// timestamp and the JSON form.
		EventReportBase event = (EventReportBase) copyFromEvent;
		setAppID(event.getAppID());
		setClientID(event.getClientID());
		setMfpAppName(event.getMfpAppName());
		setMfpAppVersion(event.getMfpAppVersion());
		setDeviceID(event.getDeviceID());
		setDeviceModel(event.getDeviceModel());
		setDeviceOS(event.getDeviceOS());
		setDeviceOSversion(event.getDeviceOSversion());
		// Copying a Devices keeps its original first access; any other event's own time becomes
		// the first access, e.g. a log at noon gives a first access at noon. The event's timestamp
		// itself is not copied, and this setter is where the declared AnalyticArgumentException
		// can come from.
		setFirstAccessTimestamp(event instanceof Devices ? event.getFirstAccessTimestamp() : event.getTimestamp());
	}

	@Override
	public String getAppID() {
		return super.getAppID();
	}

	@Override
	public void setAppID(String appID) {
		super.setAppID(appID);
	}

	@Override
	public String getClientID() {
		return super.getClientID();
	}

	@Override
	public void setClientID(String clientID) {
		super.setClientID(clientID);
	}

	@Override
	public String getMfpAppName() {
		return super.getMfpAppName();
	}

	@Override
	public void setMfpAppName(String mfpAppName) {
		super.setMfpAppName(mfpAppName);
	}

	@Override
	public String getMfpAppVersion() {
		return super.getMfpAppVersion();
	}

	@Override
	public void setMfpAppVersion(String mfpAppVersion) {
		super.setMfpAppVersion(mfpAppVersion);
	}

	@Override
	public String getDeviceID() {
		return super.getDeviceID();
	}

	@Override
	public void setDeviceID(String deviceID) {
		super.setDeviceID(deviceID);
	}

	@Override
	public String getDeviceModel() {
		return super.getDeviceModel();
	}

	@Override
	public void setDeviceModel(String deviceModel) {
		super.setDeviceModel(deviceModel);
	}

	@Override
	public String getDeviceOS() {
		return super.getDeviceOS();
	}

	@Override
	public void setDeviceOS(String deviceOS) {
		super.setDeviceOS(deviceOS);
	}

	@Override
	public String getDeviceOSversion() {
		return super.getDeviceOSversion();
	}

	@Override
	public void setDeviceOSversion(String deviceOSversion) {
		super.setDeviceOSversion(deviceOSversion);
	}

	@Override
	public Date getFirstAccessTimestamp() {
		return super.getFirstAccessTimestamp();
	}

	@Override
	public void setFirstAccessTimestamp(Date timestamp) throws AnalyticArgumentException {
		super.setFirstAccessTimestamp(timestamp);
	}

	@Override
	public JSONObject toJSONObject() {
		// Device fields are added on top of the base document, so this document carries both.
		JSONObject result = super.toJSONObject();
		
		addFieldToJSONObject(result, "clientID", getClientID());
		addFieldToJSONObject(result, "mfpAppName", getMfpAppName());
		addFieldToJSONObject(result, "mfpAppVersion", getMfpAppVersion());
		addFieldToJSONObject(result, "deviceID", getDeviceID());
		addFieldToJSONObject(result, "deviceModel", getDeviceModel());
		addFieldToJSONObject(result, "deviceOS", getDeviceOS());
		addFieldToJSONObject(result, "deviceOSversion", getDeviceOSversion());
		addFieldToJSONObject(result, "firstAccessTimestamp", getFirstAccessTimestamp());
		return result;
	}
}
