/*
 * Models a server log event, such as level, logger, message, stack trace, source location, thread
 * and tracking ID. Every value is kept in EventReportBase through delegating accessors. The level
 * arrives as a Level enum and is stored as its string. toJSONObject appends the log fields to the
 * base JSON, and appID and timestamp are left to the base output.
 */
package com.ibm.mobile.analytics.sdk.model;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;

import java.util.Date;

//This class represent for Server Log Events
public class ServerLogs extends EventReportBase {

	public String getAppID() {
		return super.getAppID();
	}

	public void setHostname(String hostname) throws AnalyticArgumentException {
		super.setHostname(hostname);
	}

	public String getHostname() {
		return super.getHostname();
	}

	public void setAppID(String appID) {
		super.setAppID(appID);
	}

	public String getLevel() {
		return super.getLevel();      
	}

	public void setLevel(Level level) {
		// A null Level makes this call do nothing, so an earlier level stays in place and cannot
		// be cleared through this setter. setAction in ServerDataAction throws on null instead.
		if(level!=null) {
			super.setLevel(level.toString());
		}
	}

	public String getLoggerName() {
		return super.getLoggerName();
	}

	public void setLoggerName(String loggerName) {
		super.setLoggerName(loggerName);
	}

	public String getMessage() {
		return super.getMessage();
	}

	public void setMessage(String message) {
		super.setMessage(message);
	}

	public String[] getStacktrace() {
		return super.getStacktrace();
	}

	/**
	 * Because the parameter is varargs, callers can pass lines one by one or an existing array.
	 * Calling with no arguments passes an empty array, while a bare null argument passes a null
	 * array.
	 */
	public void setStacktrace(String... stacktrace) {
		super.setStacktrace(stacktrace);
	}

	public String getStacktraceMessage() {
		return super.getStacktraceMessage();
	}

	public void setStacktraceMessage(String stacktraceMessage) {
		super.setStacktraceMessage(stacktraceMessage);
	}

	public String getServerIpAddress() {
		return super.getServerIpAddress();
	}

	public void setServerIpAddress(String serverIpAddress)
			throws AnalyticArgumentException {
		super.setServerIpAddress(serverIpAddress);
	}

	public String getSourceClass() {
		return super.getSourceClass();
	}

	public void setSourceClass(String sourceClass) {
		super.setSourceClass(sourceClass);
	}

	public String getSourceMethodName() {
		return super.getSourceMethodName();
	}

	public void setSourceMethodName(String sourceMethodName) {
		super.setSourceMethodName(sourceMethodName);
	}

	public Long getThreadID() {
		return super.getThreadID();
	}

	/**
	 * The thread ID is a Long wrapper, so null can be passed. Any AnalyticArgumentException from
	 * the base setter reaches the caller.
	 */
	public void setThreadID(Long threadID) throws AnalyticArgumentException {
		super.setThreadID(threadID);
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

	public String getTrackingID() {
		return super.getTrackingID();
	}

	public void setTrackingID(String trackingID)
			throws AnalyticArgumentException {
		super.setTrackingID(trackingID);
	}

	public JSONObject toJSONObject() {
		JSONObject jsonObj = super.toJSONObject();
		addFieldToJSONObject(jsonObj, "hostname", getHostname());
		addFieldToJSONObject(jsonObj, "level", getLevel());
		addFieldToJSONObject(jsonObj, "loggerName", getLoggerName());
		addFieldToJSONObject(jsonObj, "message", getMessage());
		// The stack trace is handed over as a String array. How it is turned into JSON is decided
		// by addFieldToJSONObject, not here.
		addFieldToJSONObject(jsonObj, "stacktrace", getStacktrace());
		addFieldToJSONObject(jsonObj, "stacktraceMessage",
				getStacktraceMessage());
		addFieldToJSONObject(jsonObj, "serverIpAddress", getServerIpAddress());
		addFieldToJSONObject(jsonObj, "sourceClass", getSourceClass());
		addFieldToJSONObject(jsonObj, "sourceMethodName", getSourceMethodName());
		addFieldToJSONObject(jsonObj, "threadID", getThreadID());
		addFieldToJSONObject(jsonObj, "timezone", getTimezone());
		addFieldToJSONObject(jsonObj, "trackingID", getTrackingID());
		return jsonObj;
	}

}
