/*
 * Adds server-side behaviour to the base MQe transport. One-time configuration creates and opens
 * the local queue manager and its request, reply and store-and-forward queues, starts a listener,
 * registers the target queue manager and applies rules. Startup parameters gain channel manager
 * and listener sections. A secure send retries once after registering the destination with the
 * store-and-forward queue. Subclasses supply the listener port and listener string that both
 * configuration paths read.
 */
package com.ibm.mobile.server.transport.mqe;

import com.ibm.mobile.server.messages.base.IMessage;
import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeMsgObject;
import com.ibm.mqe.administration.MQeStoreAndForwardQueueAdminMsg;

public abstract class MQeServerTransport extends BaseMQeTransport
{
  public static final String Section_ChannelManager = "ChannelManager";
  public static final String Section_Listener = "Listener";
  
  protected String Default_Network = "Network";
  protected int    Default_TimeInterval = 300;

  /**
   * Only an MQeException triggers the retry. The retry itself is not guarded, so a second failure
   * propagates to the caller.
   */
  public void sendSecureMessage(String queueManagerName, String queueName, MQeMsgObject message, MQeAttribute attribute) throws Exception
  {
    try
    {
      super.sendSecureMessage(queueManagerName, queueName, message, attribute);
    }
    catch (MQeException mqee)
    {
      // On a failed send, add the target queue manager to our store and
      // forward queue and retry.
      try
      {
        addTargetQMgrToSFQ(getDefaultQueueManagerName(), getDefaultQueueManagerName(), hsqName, queueManagerName);
      }
      catch (Exception e)
      {
        log("DEBUG -- Error adding \"" + queueManagerName + "\" to Store and Forward queue \"" + hsqName + "\": " + mqee.getMessage());
        e.printStackTrace();
        // The original send exception is rethrown, not the registration error, so callers see why
        // the send failed.
        throw mqee;
      }

      // Resend a copy of the message
      IMessage msg = ((IMessage)message).createCopy();
      super.sendSecureMessage(queueManagerName, queueName, (MQeMsgObject) msg, attribute);
    }
  }
  
  
  public void performInitialConfiguration() 
  {   
    try
    {
      // The queue manager must exist and be open before the queue, listener and rule steps that
      // follow can run.
      createLocalQueueManager();
      open();
      createLocalQueueDef(localQMgrName, requestQ, false);
      createLocalQueueDef(localQMgrName, replyQ, false);
      
      // 
      // Create queues for use with store and forward
      // 
      createSFQDef(localQMgrName, localQMgrName, hsqName);
      
      createListener("Listener1", Default_Network, getListenerPort());
      addTargetQMgrToSFQ(getDefaultQueueManagerName(), getDefaultQueueManagerName(), hsqName, getTargetQueueManagerName());
      MQeFields qmParms = new MQeFields();
      // Rules from the base class are applied last, after queues and the listener exist.
      qmParms.putAscii("rules", Default_qmgrRules);
      updateLocalQueueManager(localQMgrName, qmParms);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Any failing step removes the local queue manager before throwing, so no half-configured
      // manager is left.
      deleteLocalQueueManager();
      throw new RuntimeException("Initial configuration failed", e);
    }
  }

  /**
   * Builds on the base parameters by adding a ChannelManager section (MaxChannels) and a Listener
   * section (listen string, network, 300 time interval). Any failure is logged and rethrown
   * unchanged.
   */
  public MQeFields buildQmgrStartupParms(String qmgrName) throws Exception
  {
    try
    {
      MQeFields parms = super.buildQmgrStartupParms(qmgrName);
      
      MQeFields cmParms = new MQeFields();
      cmParms.putInt("MaxChannels", Default_MaxChannels);

      MQeFields listenParms = new MQeFields();
      listenParms.putAscii("Listen", getDefaultListener());
      listenParms.putAscii("Network", Default_Network);
      listenParms.putInt("TimeInterval", Default_TimeInterval);
      
      parms.putFields(Section_ChannelManager, cmParms);
      parms.putFields(Section_Listener, listenParms);
      
      return parms;
    }
    catch (Exception e)
    {
      log("DEBUG -- ..Queue manager startup parameters failed: " + e);
      throw e;
    }
  }
  
  protected void createSFQDef(String onQMgr, String qm, String q) throws Exception
  {  
    log("DEBUG -- ..Setup an admin message to create SFQ " + qm + ":" + q + " on QM " + onQMgr);
    MQeStoreAndForwardQueueAdminMsg msg = new MQeStoreAndForwardQueueAdminMsg();
    MQeFields parms = new MQeFields();

    // Each admin message is primed for onQMgr, filled in, then processed on that same queue
    // manager.
    primeAdminMsg(onQMgr,msg);
    msg.setName(qm, q);
    parms.putUnicode("qd", "Queue " + q + " on queue manager " + qm);
    msg.create(parms);
    processAdminMsg(onQMgr, msg);
    log("DEBUG -- ..Queue creation Successful");
  }
  
  protected void addTargetQMgrToSFQ(String onQMgr, String qm, String q, String targetQM) throws Exception
  {
    log("DEBUG -- ..Setup an admin message to add targetQM: " + targetQM + " to SFQ " + qm + ":" + q + " on QM " + onQMgr);
    MQeStoreAndForwardQueueAdminMsg msg = new MQeStoreAndForwardQueueAdminMsg();
    MQeFields parms = new MQeFields();

    primeAdminMsg(onQMgr,msg);
    msg.setName(qm, q);
    msg.addQueueManager(targetQM);
    processAdminMsg(onQMgr, msg);
    log("DEBUG -- ..Queue creation Successful");
  }
  
  protected abstract int getListenerPort();

  protected abstract String getDefaultListener();
}
