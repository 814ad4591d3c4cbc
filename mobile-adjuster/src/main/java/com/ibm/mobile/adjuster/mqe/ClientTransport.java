/*
 * A BaseMQeTransport for the adjuster client. It keeps the server and port it was built with,
 * names the server queue manager and the request and reply queues from MobileConstants, and can
 * push queued messages on demand. The local queue manager name comes from whichever
 * MQeQueueManager is the process default, or is null when there is none or its name cannot be
 * read.
 */
package com.ibm.mobile.adjuster.mqe;

import com.ibm.mobile.adjuster.service.MobileConstants;
import com.ibm.mobile.server.transport.mqe.BaseMQeTransport;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeQueueManager;

/*
 * Special MQe Transport for sending claim messages to the server
 * via MQe.
 */

public class  ClientTransport extends BaseMQeTransport {
	private String ctServer;
	private String ctPort;
	
	public ClientTransport(String server, String port) {
		super();
		log("Constructing from params");
		this.ctServer = server;
		this.ctPort = port;
	}

	protected void initialize() {
		// The address comes from the inherited getServer, not from the ctServer field set in the
		// constructor.
		serverAddress = this.getServer();
		if(debug) log("ServerAddress is " + serverAddress);
	}
	
	public void triggerTransmission() throws Exception {
		// When the inherited queueManager is unset, the call only logs and returns normally
		// without throwing.
		if(queueManager == null){
			log("Cannot trigger the queue transmission - the queueManager is null");
		}
		else {
			log("Triggering queue transmission");
			queueManager.triggerTransmission();
		}
	}
	
	public String getDefaultQueueManagerName() {
		// Initialize to NULL
		String qmname = null;
		
		MQeQueueManager qm = MQeQueueManager.getDefaultQueueManager();
		if (qm != null){
			try {
				// If the name of the Queue Manager exists, then return it
				qmname = qm.getName();
				} catch (MQeException e) {
					// A name that cannot be read is printed and leaves the result null, the same
					// as when no default queue manager exists.
					e.printStackTrace();
				}
		}
		return qmname;
	}
	
	/**
	 * The target and server queue manager names are the same constant, so requests are addressed
	 * directly to the server's queue manager.
	 */
	public String getTargetQueueManagerName() {
		return MobileConstants.DEFAULT_SERVERQM;
	}
	
	public String getServerQueueManagerName() {
		return MobileConstants.DEFAULT_SERVERQM;
	}
	
	public String getRequestQueueName() {
		return MobileConstants.DEFAULT_REQUESTQUEUE;
	}
	
	public String getReplyQueueName() {
		return MobileConstants.DEFAULT_REPLYQUEUE;
	}

	protected void log(String s){
		System.out.println("[ClientTransport] " + s);
	}
}
