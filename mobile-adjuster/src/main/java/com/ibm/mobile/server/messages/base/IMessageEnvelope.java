package com.ibm.mobile.server.messages.base;

/**
 * A message on its way: the queue manager and queue it is sent to, and the message itself.
 */
public interface IMessageEnvelope
{
  public String getTargetQM();

  public String getTargetQueue();

  public IMessage getPayloadMsg();
}
