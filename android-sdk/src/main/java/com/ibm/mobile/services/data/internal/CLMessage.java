/*
 * Base MQTT message that holds a topic and raw payload bytes, and splits the topic on '/' into
 * tokens on first request, caching the result.
 */
package com.ibm.mobile.services.data.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

class CLMessage {

	private final String mTopic;
	private byte[] mPayload;
	private ArrayList<String> mTopicTokens;
	
    CLMessage(String topic, byte[] payload) {
		mTopic = topic;
		mPayload = payload;
	}

	public String getTopic() {
		return mTopic;
	}

	public byte[] getPayload() {
		return mPayload;
	}
	
	/**
	 * Lets subclasses fill in an outgoing payload after passing null to the constructor.
	 */
	protected void setPayload(byte[] value) {
		mPayload = value;
	}
	
	public List<String> getTopicTokens() {
		if(mTopicTokens != null) {
			return mTopicTokens;
		}
		
		// Split the topic on '/'
		mTopicTokens = new ArrayList<String>();
		// For example, "u/a/c/files/notifyClientChange" yields the five tokens u, a, c, files and
		// notifyClientChange.
		Scanner scanner = new Scanner(mTopic).useDelimiter("/");
		while(scanner.hasNext()) {
			String token = scanner.next();
			mTopicTokens.add(token);
		}
		
		return mTopicTokens;
	}
}
