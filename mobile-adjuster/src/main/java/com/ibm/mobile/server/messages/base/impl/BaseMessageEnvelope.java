/*
 * Pairs a message with the queue manager and queue it is addressed to. The constructor sets all
 * three fields, with no checks, so null arguments come back as null from the getters.
 */
package com.ibm.mobile.server.messages.base.impl;

import com.ibm.mobile.server.messages.base.IMessage;
import com.ibm.mobile.server.messages.base.IMessageEnvelope;

public class BaseMessageEnvelope implements IMessageEnvelope
{
  protected String targetQM;
  protected String targetQueue;
  protected IMessage payloadMsg;

  public BaseMessageEnvelope(String aTargetQM, String aTargetQueue, IMessage aPayloadMsg)
  {
    targetQM = aTargetQM;
    targetQueue = aTargetQueue;
    payloadMsg = aPayloadMsg;
  }

  public String getTargetQM()
  {
    return targetQM;
  }

  public String getTargetQueue()
  {
    return targetQueue;
  }

  public IMessage getPayloadMsg()
  {
    return payloadMsg;
  }
}
