/*
 * Sends queued outgoing messages on a background thread for as long as the transport reports it is
 * running. Each pass takes the oldest pending envelope, hands a copy of its payload to the
 * transport's sendMessage for the envelope's target queue manager and queue, and then drops the
 * envelope. Once the loop ends, it empties the reply and request queues on the local queue
 * manager. Exceptions are printed, not propagated.
 */
package com.ibm.mobile.server.transport.mqe;

import com.ibm.mobile.server.messages.base.IMessage;
import com.ibm.mobile.server.messages.base.IMessageEnvelope;
import com.ibm.mqe.MQeMsgObject;
import com.ibm.mqe.MQeThread;

final class MessageSenderThread extends MQeThread {

    final BaseMQeTransport transport;

    MessageSenderThread(BaseMQeTransport _transport, String name) {
        super(name);
        transport = _transport;
    }

    public void run() {
        try {
            transport.log("Transport thread started.");

            try {
                while (transport.isRunning()) {
                    synchronized (this) {
                        // Send pending messages.
                        if (!transport.getPendingMsgs().isEmpty()) {

                            // Only the first envelope is sent per pass, so at most one message
                            // goes out per 200 ms wait.
                            IMessageEnvelope msgEnvelope = (IMessageEnvelope) transport.getPendingMsgs().firstElement();
                            try {
                                IMessage oldmsg = msgEnvelope.getPayloadMsg();

                                // MQe is handed a copy of the payload message
                                IMessage msg = oldmsg.createCopy();
                                transport.log("Successfully created copy: " + msg.toString());

                                transport.sendMessage(msgEnvelope.getTargetQM(), msgEnvelope.getTargetQueue(), (MQeMsgObject) msg);

                                transport.log("Successfully called sendMessage");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // discard the message envelope
                            transport.getPendingMsgs().removeElement(msgEnvelope);
                            transport.log("Removed message envelope");
                        }

                        // wait releases this object's monitor, so a notify on it wakes the thread
                        // before the 200 ms poll interval ends.
                        this.wait(200);
                    }
                }

                transport.log("[BaseMQeTransport] Transport thread stopped.");

                try {
                    // Each queue is emptied in its own try block, so a failure on the reply queue
                    // still lets the request queue be emptied.
                    transport.emptyQueue(transport.localQMgrName, transport.replyQ);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    transport.emptyQueue(transport.localQMgrName, transport.requestQ);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Throwable exception) {
            // Something went badly wrong
            exception.printStackTrace();
        }
    }

}
