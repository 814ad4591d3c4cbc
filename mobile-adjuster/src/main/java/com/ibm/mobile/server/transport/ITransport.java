package com.ibm.mobile.server.transport;

import com.ibm.mobile.server.messages.base.IMessageEnvelope;

/**
 * Carries message envelopes to their target and hands the messages that arrive to its transport listeners.
 */
public interface ITransport
{
  public void start() throws Exception;

  public void stop();

  public void setServer(String server, String port);

  public void setServer(String serverAndPort);

  public void send(IMessageEnvelope aMsgEnvelope);

  public void addTransportListener(ITransportListener aListener);

  /**
   * True while envelopes wait to be sent
   */
  public boolean isBusy();
}
