/*
 * Runs the claims server as a separate process on a free port, checks that it accepts a socket
 * connection and created the QM_AppGateway registry folder, then restarts it over the same
 * registry. On the second start its output must report the queue manager and registration as
 * already existing, with no failure.
 */
package com.ibm.mobile.server.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;

public class ServerTest
{
  @Test
  public void startsGatewayQueueManagerAndRestartsOverItsRegistry() throws Exception
  {
    File folder = new File("target/server-test");
    ClaimsServerProcess server = new ClaimsServerProcess(folder, ClaimsServerProcess.freePort());
    server.start();
    try
    {
      new Socket(InetAddress.getLoopbackAddress(), server.port).close();
      assertTrue(new File(folder, "MQeRegistry/QM_AppGateway").isDirectory());
      server.stop();

      server.start();
      // Its queues, store-and-forward queue and listener were defined by the first start
      assertTrue(server.output(), server.output().contains("MQe Response from Queue Manager: QMgr_QExists"));
      assertTrue(server.output(), server.output().contains("MQe Response from Queue Manager: Reg_AlreadyExists"));
      assertFalse(server.output(), server.output().contains("Failed"));
      new Socket(InetAddress.getLoopbackAddress(), server.port).close();
    }
    finally
    {
      // Stops whichever process start() launched last, including when an assertion fails.
      server.stop();
    }
  }
}
