/*
 * Topic segment names shared by the MQTT subscription topics and by the routing of incoming
 * messages in CLMessageQueueThread.
 */
package com.ibm.mobile.services.data.internal;

final class CLMessageQueueActions {
	
	private CLMessageQueueActions() {
		// Cannot create an instance of this class
	}
	
    /**
     * Matched case-sensitively as a "/KeyValues/" segment when incoming messages are routed.
     */
    static final String MQ_ACTION_KEYVALUES = "KeyValues";
    static final String MQ_ACTION_FILES = "files";
    static final String MQ_ACTION_NOTIFY_CLIENT_CHANGE = "notifyClientChange";
    static final String MQ_ACTION_NOTIFY_CLIENT_DELETE = "notifyClientDelete";
}
