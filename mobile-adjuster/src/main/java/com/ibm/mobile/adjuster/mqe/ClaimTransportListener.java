/*
 * Joins a ClientTransport to the local adjuster database. The constructor builds the transport for
 * a given server and port, run starts it with this object registered as its listener, and shutdown
 * stops it and clears the reference. Each arriving message is cast to MQeClaimMsgObject. When it
 * carries the response reason code, its status is written to the claim row and its result text is
 * stored as a message. After shutdown, getTransport returns null, so the transport has to be in
 * place before run is called.
 */
package com.ibm.mobile.adjuster.mqe;

import com.ibm.mobile.adjuster.db2e.AdjusterDatabase;
import com.ibm.mobile.server.messages.base.IMessage;
import com.ibm.mobile.server.transport.ITransportListener;
import com.ibm.mobile.server.transport.mqe.BaseMQeTransport;

public class ClaimTransportListener implements ITransportListener, Runnable {
	// Attributes
	protected BaseMQeTransport transport;
	protected AdjusterDatabase database;
	
	private String tlPort;
	private String tlServer;
	
	/*
	 * Constructor with Server info, for sending
	 */
	public ClaimTransportListener(AdjusterDatabase aDatabase, String server, String port) {
		log("Constructing ClaimTransportListener for sending messages to " + server + ":" + port);
		// The transport is created here and assigned to the field before any call to getTransport,
		// which would otherwise return null.
		setTransport( new ClientTransport(server, port) );
		this.getTransport().setServer(server, port);
		this.database = aDatabase;

	} // c'tor


	/*
	 * run() - run on separate thread
	 */
	public void run() {
		// As a Runnable body, run cannot throw checked exceptions to its caller, so start failures
		// are printed and handled here.
		try {
			this.startTransport();
		} catch (Exception e) {
			e.printStackTrace();
			
			// don't leave the app hanging with services running...
			this.shutdown();
		}
	} // run


	/*
	 * shutdown - release resources and prepare for GC
	 */
	public void shutdown() {
		this.getTransport().stop();
		// After this, getTransport returns null; restarting needs a new listener, since the
		// constructor is the only place a transport is created.
		this.setTransport( null );
	} // shutdown


	/*
	 * start the transport
	 */
	private void startTransport() throws Exception {
		// Registering before start means that no message delivered once the transport is running
		// can miss this listener.
		this.getTransport().addTransportListener( this );        
		this.getTransport().start();
	} // startTransport


	/*
	 * Accessors & Mutators
	 */
	public BaseMQeTransport getTransport() { return transport; }
	private void setTransport(BaseMQeTransport aTransport) { transport = aTransport; }
	
	
    /*
     *	The messageArrived() method is invoked on each occurrence of a message
     *	arriving in the queue on which the transport is registered as a listener.
     *	<p>
     *	This method is part of the ITransportListener interface.
     *
     *	@param	aMessage	the message object that has arrived
     */
    public void messageArrived(IMessage aMessage)
	{
        log("Message arrived: " + aMessage.getDisplayString());      
        
		// Cast it to our message format
		MQeClaimMsgObject msg = (MQeClaimMsgObject)aMessage;        
        
        // verify reason code
        short reasonCode = msg.getMessageReasonCode();
        
       	// action method depends on reason code
        switch (reasonCode) {
        case ClaimMsgConstants.CLAIM_RESP_CODE:
        	log("Claim submission response message received...");
			
			// Update local table with status
			String claimID = msg.getClaimID();
			String status = msg.getStatus();
			
			// The status update and the message store are independent, so the response text is
			// still stored when the status update fails.
			if ( this.database.updateClaimStatus(claimID, status) ) {
				log("Updated claim status successfully");
			} else {
				log("Failed to update claim status");
			} // if/else
			
			// Store Message
			if (this.database.storeMessage(claimID, status, msg.getResultString()) ) {
				log("Stored response message successfully");
			} else {
				log("Failed to store response message");
			}
			break;
        default:
            log("Unrecognized Message Arrived");
        break;        
        } // switch
		
	} // messageArrived


	protected void log(String msg){  
		System.out.println("[ClaimTransportListener] " + msg);
	} // log	
	
}
