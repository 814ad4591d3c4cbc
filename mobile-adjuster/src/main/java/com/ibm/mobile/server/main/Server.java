/*
 * Runs a claim-adjustment server that starts a ServerTransport, registers itself as its listener,
 * then parks the main thread while messages arrive. Each message flows messageArrived →
 * processMessage → processClaim, where the payout picks a status. The same message object is then
 * relabelled as a reply and sent back through the transport to the reply-to queue manager and
 * queue it carries. setTransport must run before start, since every other method reads the
 * transport field.
 */
package com.ibm.mobile.server.main;

import com.ibm.mobile.adjuster.mqe.MQeClaimMsgObject;
import com.ibm.mobile.server.messages.base.IMessage;
import com.ibm.mobile.server.messages.base.IMessageEnvelope;
import com.ibm.mobile.server.messages.base.impl.BaseMessageEnvelope;
import com.ibm.mobile.server.transport.ITransportListener;

public class Server implements ITransportListener
{
  protected ServerTransport transport;
  
  public static void main(String[] args)
  {
    new Server().startup();
  }
  
  protected void startup()
  {
    setTransport(new ServerTransport());
    getTransport().addTransportListener(this);

    try
    {
      getTransport().start();
      // wait releases this object's monitor each second and the loop has no exit, so startup only
      // returns if an exception is thrown and caught below.
      synchronized(this)
      {
        while (true) {
          wait(1000);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public void messageArrived(IMessage aMessage)
  {
    log("**********************");
    log("Message arrived on server queue");
    processMessage(aMessage);
  }

  protected void processMessage(IMessage aMessage)
  {
    switch (aMessage.getMessageReasonCode())
    {
      case 1: // claim adjustment request
        processClaim(aMessage);
        break;
      default:
        log("Unrecognized message reason code");
    }
  }

  protected void processClaim(IMessage aMessage)
  {
    // Messages with reason code 1 must be MQeClaimMsgObject instances, or this cast throws
    // ClassCastException out of messageArrived.
    MQeClaimMsgObject msg = (MQeClaimMsgObject) aMessage;
    int payout=msg.getValue();
    try {
    	// The boundary is inclusive: a payout of 500 is rejected, 499 is approved.
    	if (payout >= 500) {
  	    	log("Claim Payout of $"+payout+" too high, rejecting claim");
  	    	msg.setStatus("Rejected");
    	}
    	else {
  	    	log("Claim Payout of $"+payout+" is acceptable, approving claim");
  	    	msg.setStatus("Completed");
    	}
	} catch (Exception e) {
		log("Exception changing claim status");
	}
    // The reply is still sent if setStatus threw, carrying whatever status the message already
    // had.
    aMessage.setMessageReasonCode((short) 2); // claim adjustment reply
    IMessageEnvelope env = new BaseMessageEnvelope(aMessage.getReplyToQueueManagerName(), aMessage.getReplyToQueueName(), aMessage);
    log("Process Claim: "+msg);
    getTransport().send(env);
  }

  protected ServerTransport getTransport()
  {
    return transport;
  }
  
  protected void setTransport(ServerTransport aServer)
  {
    transport = aServer;
  }

  protected void log(String msg)
  {
    System.out.println("[mqeserver] " + msg);
  }
}
