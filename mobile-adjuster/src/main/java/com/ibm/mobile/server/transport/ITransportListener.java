package com.ibm.mobile.server.transport;

import com.ibm.mobile.server.messages.base.IMessage;

/**
 * Told by a transport of each message that arrives.
 */
public interface ITransportListener
{
  public void messageArrived(IMessage aMessage);
}
