package com.ibm.mobile.services.data.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wrapper for messages used with the Data Service client.
 */
public final class DataServiceMessage {
  static final int RETRY_MAX = 5;

  static final String OP_READ = "read";
  static final String OP_UPDATE = "update";
  static final String OP_DELETE = "delete";
  static final String OP_QUERY = "query";
  static final String OP_COUNT = "count";

  private final Message mMessage;
  private final JSONCallback mCallback;
  private Exception mError;
  private long mTimestampSent;
  private long mTimestampAck;
  private long mTimestampCreated;
  private long mConnTimestampSent;
  private int mRetryCount;

  /**
   * Constructor.
   *
   * @param env                       The environment info (currently only token).
   * @param srv                       The service ID.
   * @param op                        The operation to perform.
   * @param payload                   Additional parameters to the service call specified by {@code op}.
   * @param version                   The version of the payload.
   * @param callback                  The callback for server-responses.
   */
  public DataServiceMessage(DataServiceEnvironmentFactory.Environment env,
                          String srv, String op, JSONObject payload,
                          Message.Version version,
                          JSONCallback callback) {
    Message.Header[] headerStack = null;
    if (env != null) {
      headerStack = new Message.Header[1];

      // Add the token to the client section.
      headerStack[0] = new Message.Header("client", new Message.Closure(null, env.getToken()));
    }
    else {
      headerStack = new Message.Header[0];
    }

    mMessage = new Message(null, 0, version, new Message.Header(srv, new Message.Closure(op, null)), payload, headerStack);
    mCallback = callback;
  }

  void setError(Exception error) {
    mError = error;
  }

  Exception getError() {
    return mError;
  }

  JSONObject getPayload() {
    return mMessage.getPayload();
  }

  /**
   * Get the callback for this message.
   *
   * @return The callback.
   */
  public JSONCallback getCallback() {
    return mCallback;
  }

  /**
   * Get the timestamp sent.
   *
   * @return The timestamp sent.
   */
  public long getTimestampSent() {
    return mTimestampSent;
  }

  /**
   * Set the timestamp sent.
   *
   * @param value The timestamp sent.
   */
  public void setTimestampSent(long value) {
    mTimestampSent = value;
  }

  /**
   * Set the timestamp acknowledged for this message.
   *
   * @param value The timestamp acknowledged.
   */
  public void setTimestampAck(long value) {
    mTimestampAck = value;
  }

  /**
   * Set the timestamp at which the connection succeeded.
   *
   * @param value The timestamp sent.
   */
  public void setConnectedTimestamp(long value) {
    mConnTimestampSent = value;
  }

  int getRetryCount() {
    return mRetryCount;
  }

  void incrementRetryCount() {
    mRetryCount++;
  }

  void resetMsgForResend() {
    mTimestampSent = 0;
    mTimestampAck = 0;
    mTimestampCreated = 0;
    mConnTimestampSent = 0;
  }

  /**
   * Get the message object.
   *
   * @return A {@link Message} object representing this message.
   */
  public Message getMessage() {
    return mMessage;
  }

  JSONObject toJSON()
    throws
      JSONException
  {
    return mMessage.toJSON();
  }

  String getMethod() {
    Message.Header header = getMessage().getHeader();

    if (header != null && header.getClosure() != null) {
      return header.getClosure().getMethod();
    }
    else {
      return null;
    }
  }

  @Override
  public String toString() {
    try {
      return toJSON().toString();
    } catch (JSONException error) {
      return error.toString();
    }
  }
}
