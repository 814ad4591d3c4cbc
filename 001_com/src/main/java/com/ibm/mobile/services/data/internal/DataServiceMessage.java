package com.ibm.mobile.services.data.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mobile Backend Message, encapsulates JSON payload, opcode (and Version) 
 * 
 */

public final class DataServiceMessage {

  static final String OP_READ = "read";
  static final String OP_UPDATE = "update";
  static final String OP_DELETE = "delete";
  static final String OP_QUERY = "query";
  static final int RETRY_MAX = 5;

  private final Message mMessage;
  // Used to notify caller of message completion
  private final JSONCallback mCallback;

  private Exception mError;

  // Send/receive timestamps - for simple latency timing
  // ...Qos send
  private long mTimestampSent;
  // ...Ack receive
  private long mTimestampAck;

  /* Time notification of connection establishment/renewal */
  // ... created
  private long mTimestampCreated;
  // ... connection notification receipt time
  private long mConnTimestampSent;

  /** Resend, Disconnect/reconnect support **/
  private int mRetryCount;

  public DataServiceMessage (DataServiceEnvironmentFactory.Environment env, String srv, String op, JSONObject payload, Message.Version version, JSONCallback callback) {
    Message.Header[] headerStack =null;
    if(env!=null){
      headerStack = new Message.Header[1];
      // Populate headerstack with env information
    headerStack[0] = new Message.Header("client",new Message. Closure(null,env.getToken()));
    }else{
      headerStack = new Message.Header[0];
    }
    mMessage = new Message(null,0,version,new Message.Header(srv,new Message. Closure(op,null)),payload,headerStack);
    mCallback = callback;
  }

  void setError(Exception error){
    mError = error;
  }
  Exception getError(){
    return mError;
  }
  JSONObject getPayload () {
    return mMessage.getPayload();
  }
  public JSONCallback getCallback () {
    return mCallback;
  }

  public long getTimestampSent () {
    return mTimestampSent;
  }
  public void setTimestampSent(long value){
    mTimestampSent = value;
  }
  public void setTimestampAck(long value){
    mTimestampAck = value;
  }

  public void setConnectedTimestamp (long value) {
    mConnTimestampSent = value;
  }

  int getRetryCount () {
    return mRetryCount;
  }
  void incrementRetryCount () {
    mRetryCount += 1;
  }

  void resetMsgForResend () {
    mTimestampSent = 0;
    mTimestampAck = 0;

    mTimestampCreated = 0;
    mConnTimestampSent = 0;
  }

  public Message getMessage(){
    return mMessage;
  }
  
  /* Utility Methods */
  JSONObject toJSON () throws JSONException {
    return mMessage.toJSON();
  }
  /**
   * Helper function to extract method string from message
   * @return method string from DataService message
   */
  String getMethod(){
    Message.Header header = getMessage().getHeader();
    if(header!=null && header.getClosure()!=null){
      return header.getClosure().getMethod();
    }
    return null;
  }

  @Override
  public String toString () {
    /* ...return json */
    try {
      return this.toJSON().toString();
    } catch (JSONException error) {
      return error.toString();
    }
  } // toString
}
