/*
 * Models a server push notification event, covering message text and count, the push time,
 * per-platform notification counts for Android, iOS, Web and Windows, sender, tag, subscription
 * properties and a production flag. The accessors forward to EventReportBase, which holds every
 * value. toJSONObject appends these fields to the base JSON. It also writes action, client,
 * database, device, type and user fields that this class offers no accessors for, reading them
 * through the getters it inherits from the base.
 */
package com.ibm.mobile.analytics.sdk.model;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;

import java.util.Date;

//This class represent for Server Push Notifications Events
public class ServerPushNotifications extends EventReportBase {

	public String getAppID() {
		return super.getAppID();
	}

	public void setAppID(String appID) {
		super.setAppID(appID);
	}

	public String getDestNumber() {
		return super.getDestNumber();
	}

	public void setDestNumber(String destNumber) {
		super.setDestNumber(destNumber);
	}

	public String getMfpAppName() {
		return super.getMfpAppName();
	}

	public void setMfpAppName(String mfpAppName) {
		super.setMfpAppName(mfpAppName);
	}

	public String getMfpAppVersion() {
		return super.getMfpAppVersion();
	}

	public void setMfpAppVersion(String mfpAppVersion) {
		super.setMfpAppVersion(mfpAppVersion);
	}

	public String getEventSource() {
		return super.getEventSource();
	}

	public void setEventSource(String eventSource) {
		super.setEventSource(eventSource);
	}

	public String getHostname() {
		return super.getHostname();
	}

	public void setHostname(String hostname) throws AnalyticArgumentException {
		super.setHostname(hostname);
	}

	public String getMediator() {
		return super.getMediator();
	}

	public void setMediator(String mediator) {
		super.setMediator(mediator);
	}

	public Long getMessageCount() {
		return super.getMessageCount();
	}

	public void setMessageCount(Long messageCount)
			throws AnalyticArgumentException {
		// The message count is a Long wrapper, so null is accepted here. Whether the base setter
		// rejects any value shows up only as the declared AnalyticArgumentException.
		super.setMessageCount(messageCount);
	}

	public Date getMessagePushTimestamp() {
		return super.getMessagePushTimestamp();
	}

	public void setMessagePushTimestamp(Date messagePushTimestamp)
			throws AnalyticArgumentException {
		// This is a separate Date from the event timestamp that setTimestamp sets, and it is
		// serialized under its own key, messagePushTimestamp.
		super.setMessagePushTimestamp(messagePushTimestamp);
	}

	public String getMessageText() {
		return super.getMessageText();
	}

	public void setMessageText(String messageText) {
		super.setMessageText(messageText);
	}

	public Long getNotificationCountAndroid() {
		return super.getNotificationCountAndroid();
	}

	/**
	 * Each platform count has its own Long setter and JSON key. Setting one count leaves the other
	 * three at whatever the base already holds.
	 */
	public void setNotificationCountAndroid(Long notificationCountAndroid)
			throws AnalyticArgumentException {
		super.setNotificationCountAndroid(notificationCountAndroid);
	}

	public Long getNotificationCountIOS() {
		return super.getNotificationCountIOS();
	}

	public void setNotificationCountIOS(Long notificationCountIOS)
			throws AnalyticArgumentException {
		super.setNotificationCountIOS(notificationCountIOS);
	}

	public Long getNotificationCountWeb() {
		return super.getNotificationCountWeb();
	}

	public void setNotificationCountWeb(Long notificationCountWeb)
			throws AnalyticArgumentException {
		super.setNotificationCountWeb(notificationCountWeb);
	}

	public Long getNotificationCountWindows() {
		return super.getNotificationCountWindows();
	}

	public void setNotificationCountWindows(Long notificationCountWindows)
			throws AnalyticArgumentException {
		super.setNotificationCountWindows(notificationCountWindows);
	}

	public String getNotificationID() {
		return super.getNotificationID();
	}

	public void setNotificationID(String notificationID) {
		super.setNotificationID(notificationID);
	}

	/**
	 * Returns a Boolean wrapper, so the result can be null as well as true or false. Callers that
	 * unbox it must handle null.
	 */
	public Boolean isProduction() {
		return super.isProduction();
	}

	public void setProduction(Boolean production) {
		super.setProduction(production);
	}

	public String getSenderID() {
		return super.getSenderID();
	}

	public void setSenderID(String senderID) {
		super.setSenderID(senderID);
	}

	public String getServerIpAddress() {
		return super.getServerIpAddress();
	}

	public void setServerIpAddress(String serverIpAddress)
			throws AnalyticArgumentException {
		super.setServerIpAddress(serverIpAddress);
	}

	public String getSubscriptionProperties() {
		return super.getSubscriptionProperties();
	}

	/**
	 * The parameter is named subscribeProperties, but it is stored and serialized as
	 * subscriptionProperties.
	 */
	public void setSubscriptionProperties(String subscribeProperties) {
		super.setSubscriptionProperties(subscribeProperties);
	}

	public String getTag() {
		return super.getTag();
	}

	public void setTag(String tag) {
		super.setTag(tag);
	}

	public Date getTimestamp() {
		return super.getTimestamp();
	}

	public void setTimestamp(Date timestamp) throws AnalyticArgumentException {
		super.setTimestamp(timestamp);
	}

	public Integer getTimezone() {
		return super.getTimezone();
	}

	public void setTimezone(Integer timezone) throws AnalyticArgumentException {
		super.setTimezone(timezone);
	}

	public JSONObject toJSONObject() {
		// The event-specific fields are written first, in the same order as the accessors above.
		// appID and timestamp have no line and depend on the base output.
		JSONObject jsonObj = super.toJSONObject();
		addFieldToJSONObject(jsonObj, "destNumber", getDestNumber());
		addFieldToJSONObject(jsonObj, "mfpAppName", getMfpAppName());
		addFieldToJSONObject(jsonObj, "mfpAppVersion", getMfpAppVersion());
		addFieldToJSONObject(jsonObj, "eventSource", getEventSource());
		addFieldToJSONObject(jsonObj, "hostname", getHostname());
		addFieldToJSONObject(jsonObj, "mediator", getMediator());
		addFieldToJSONObject(jsonObj, "messageCount", getMessageCount());
		// The Date object is passed as it is, and its JSON form is left to addFieldToJSONObject.
		addFieldToJSONObject(jsonObj, "messagePushTimestamp",
				getMessagePushTimestamp());
		addFieldToJSONObject(jsonObj, "messageText", getMessageText());
		addFieldToJSONObject(jsonObj, "notificationCountAndroid",
				getNotificationCountAndroid());
		addFieldToJSONObject(jsonObj, "notificationCountIOS",
				getNotificationCountIOS());
		addFieldToJSONObject(jsonObj, "notificationCountWeb",
				getNotificationCountWeb());
		addFieldToJSONObject(jsonObj, "notificationCountWindows",
				getNotificationCountWindows());
		addFieldToJSONObject(jsonObj, "notificationID", getNotificationID());
		// The key is production, read through isProduction rather than a get-style getter.
		addFieldToJSONObject(jsonObj, "production", isProduction());
		addFieldToJSONObject(jsonObj, "senderID", getSenderID());
		addFieldToJSONObject(jsonObj, "serverIpAddress", getServerIpAddress());
		addFieldToJSONObject(jsonObj, "subscriptionProperties",
				getSubscriptionProperties());
		addFieldToJSONObject(jsonObj, "tag", getTag());
		addFieldToJSONObject(jsonObj, "timezone", getTimezone());
		// From here on, the fields have no accessors in this class. These calls resolve to the
		// inherited EventReportBase getters, so each field comes out with whatever the base object
		// holds, which this class never sets.
		addFieldToJSONObject(jsonObj, "action", getAction());
		addFieldToJSONObject(jsonObj, "clientID", getClientID());
		addFieldToJSONObject(jsonObj, "database", getDatabase());
		addFieldToJSONObject(jsonObj, "deviceID", getDeviceID());
		addFieldToJSONObject(jsonObj, "deviceModel", getDeviceModel());
		addFieldToJSONObject(jsonObj, "deviceOS", getDeviceOS());
		addFieldToJSONObject(jsonObj, "deviceOSversion", getDeviceOSversion());
		addFieldToJSONObject(jsonObj, "hostname", getHostname());
		addFieldToJSONObject(jsonObj, "type", getType());
		addFieldToJSONObject(jsonObj, "userID", getUserID());
		return jsonObj;
	}
}
