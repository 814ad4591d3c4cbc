package com.ibm.mobile.adjuster.mqe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.mobile.adjuster.beans.ClaimInfo;
import com.ibm.mobile.adjuster.db2e.AdjusterDatabase;
import com.ibm.mobile.server.main.ClaimsServerProcess;
import com.ibm.mobile.server.main.PlatformMain;
import com.ibm.mobile.server.messages.base.impl.BaseMessageEnvelope;
import com.ibm.mobile.server.transport.mqe.BaseMQeTransport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The adjuster (this process, in its platform) sends claims through its MQe transport to the claims server (its own
 * process); the replies come back through the server's store-and-forward queue when the adjuster triggers
 * transmission, and reach ClaimTransportListener.
 */
public class ClaimMessagingTest
{
  /** Records what ClaimTransportListener stores (the DB2e database comes with issue 12). */
  static class RecordingDatabase extends AdjusterDatabase
  {
    final Map<String, String> statuses = new ConcurrentHashMap<String, String>();
    final Map<String, String> messages = new ConcurrentHashMap<String, String>();

    public boolean updateClaimStatus(String claimID, String newStatus)
    {
      statuses.put(claimID, newStatus);
      return true;
    }

    public boolean storeMessage(String claimID, String status, String msg)
    {
      messages.put(claimID, msg);
      return true;
    }
  }

  static final RecordingDatabase database = new RecordingDatabase();
  static ClaimsServerProcess server;
  static ClaimTransportListener listener;

  @BeforeClass
  public static void startServerAndAdjuster() throws Exception
  {
    File server = new File("target/claims-server"), workspace = new File("target/adjuster-workspace");
    for (File folder : new File[] { server, workspace })
      if (folder.exists())
        Files.walk(folder.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    ClaimMessagingTest.server = new ClaimsServerProcess(server, ClaimsServerProcess.freePort());
    ClaimMessagingTest.server.start();

    PlatformMain.startPlatform(workspace);
    // As AdjusterService.getListener does, but started here rather than on a thread of its own
    listener = new ClaimTransportListener(database, "localhost", String.valueOf(ClaimMessagingTest.server.port));
    listener.run();
    assertNotNull("the transport did not start", listener.getTransport());
  }

  @AfterClass
  public static void stopServer() throws Exception
  {
    server.stop();
  }

  /** Sends the claim as AdjusterService.submitClaim does. */
  static void submit(String claimID, int value) throws Exception
  {
    ClaimInfo ci = new ClaimInfo(claimID, "ADJ1", "CUST1", new Date(), "Car", value, "none", "none", ClaimInfo.SUBMITTED,
        false, "notes", value);
    BaseMQeTransport transport = listener.getTransport();
    MQeClaimMsgObject msgObj = new MQeClaimMsgObject();
    msgObj.setMessageReasonCode((short) 1);
    msgObj.setMessageID("CID001");
    msgObj.storeClaim(ci);
    msgObj.setReplyToQueueManagerName(transport.getDefaultQueueManagerName());
    msgObj.setReplyToQueueName(transport.getReplyQueueName());
    transport.send(new BaseMessageEnvelope(transport.getServerQueueManagerName(), transport.getRequestQueueName(), msgObj));
  }

  /** Triggers transmission, as AdjusterService.checkMessageQueue does, until the claim's reply has arrived. */
  static void checkMessageQueueFor(String claimID) throws Exception
  {
    long end = System.currentTimeMillis() + 30000;
    while (!database.messages.containsKey(claimID))
    {
      assertTrue("no reply for " + claimID + ":\n" + server.output(), System.currentTimeMillis() < end);
      ((ClientTransport) listener.getTransport()).triggerTransmission();
      Thread.sleep(200);
    }
  }

  @Test
  public void claimUnder500IsApprovedAndFrom500Rejected() throws Exception
  {
    submit("C499", 499);
    submit("C500", 500);
    checkMessageQueueFor("C499");
    checkMessageQueueFor("C500");

    assertEquals("Completed", database.statuses.get("C499"));
    assertTrue(database.messages.get("C499"), database.messages.get("C499").startsWith("Claim C499 was approved. \nPayment of $499"));
    assertEquals("Rejected", database.statuses.get("C500"));
    assertTrue(database.messages.get("C500"), database.messages.get("C500").startsWith("Claim C500 was rejected. \nPayment of $500"));
  }

  @Test
  public void replyWaitsInStoreAndForwardQueueUntilAdjusterTriggersTransmission() throws Exception
  {
    submit("C100", 100);
    server.waitFor("Process Claim: claimid[C100]", 30000);
    Thread.sleep(1000);
    assertFalse(database.statuses.containsKey("C100"));

    checkMessageQueueFor("C100");
    assertEquals("Completed", database.statuses.get("C100"));
  }

  @Test
  public void claimSubmittedWhileServerIsDownIsSentByTheNextTransmission() throws Exception
  {
    server.stop();
    submit("C700", 700);
    Thread.sleep(1000);
    server.start();
    Thread.sleep(1000);
    assertFalse(server.output().contains("claimid[C700]"));

    checkMessageQueueFor("C700");
    assertEquals("Rejected", database.statuses.get("C700"));
  }
}
