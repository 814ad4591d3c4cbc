/*
 * Supplies the concrete settings the MQe server transport base reads: queue manager names, request
 * and reply queue names, listener port and file directory, all taken from MobileConstants. The
 * default and server queue manager names are the same constant, while the target is the client
 * queue manager.
 */
package com.ibm.mobile.server.main;

import com.ibm.mobile.server.logic.service.MobileConstants;
import com.ibm.mobile.server.transport.mqe.MQeServerTransport;

public class ServerTransport extends MQeServerTransport
{
  protected void initialize()
  {
    System.out.println("[ServerTransport] Initializing server transport");
  }
  
  public String getDefaultQueueManagerName()
  {
    return MobileConstants.DEFAULT_SERVERQM;
  }

  public String getTargetQueueManagerName()
  {
    return MobileConstants.DEFAULT_CLIENTQM;
  }

  public String getServerQueueManagerName()
  {
    return MobileConstants.DEFAULT_SERVERQM;
  }

  public String getRequestQueueName()
  {
    return MobileConstants.DEFAULT_REQUESTQUEUE;
  }

  public String getReplyQueueName()
  {
    return MobileConstants.DEFAULT_REPLYQUEUE;
  }
  
  protected int getListenerPort()
  {
  
    int port = 0;
  
	// Any Throwable from parsing, such as NumberFormatException on a non-numeric value, falls back
	// to port 8082.
	try {
		port = Integer.parseInt(MobileConstants.MQE_SERVERPORT);
	}
	catch (Throwable t) {
		port = 8082;
	}

    return port;
  }
  
  protected String getDefaultListener()
  {
    // With port 8082 this yields "Network::8082".
    return "Network::" + getListenerPort();
  }
  
  protected String getFileDir()
  {
    return MobileConstants.MQE_FILEDIR;
   }
}
