package com.ibm.mobile.server.messages.base;

/**
 * A message that the transports carry between the adjuster and the claims server: its reason code tells a request
 * from a reply, and the reply goes to the queue manager and queue it names.
 */
public interface IMessage
{
  public short getMessageReasonCode();

  public void setMessageReasonCode(short aCode);

  public String getReplyToQueueManagerName();

  public String getReplyToQueueName();

  /**
   * A new message with the same content, to hand to the transport
   */
  public IMessage createCopy();

  /**
   * A short text that can be shown to a user
   */
  public String getDisplayString();
}
