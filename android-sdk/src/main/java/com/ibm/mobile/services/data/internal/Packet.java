/*
 * Wraps a message and its callbacks with a timeout and an absolute deadline, and orders packets by
 * that deadline.
 */
package com.ibm.mobile.services.data.internal;

final class Packet<T> implements Comparable<Packet<T>> {

  private final long mDeadline;
  private final T mMsg;
  private final SendCallbacks<T> mCB;
  private final long mTimeout;

  Packet(Connection<T> connection, long timeout, T msg, SendCallbacks<T> cb) {
    mTimeout = timeout;
    // Example: connectedTime 1000 plus timeout 500 gives deadline 1500.
    mDeadline = connection.connectedTime() + timeout;
    mMsg = msg;
    mCB = cb;
  }

  SendCallbacks<T> getCallback() {
    return mCB;
  }

  long getDeadline() {
    return mDeadline;
  }

  long getTimeout() {
    return mTimeout;
  }

  T getMessage() {
    return mMsg;
  }

  @Override
  public int compareTo(Packet<T> other) {
    // Compares with relations instead of subtraction, so long deadlines cannot overflow.
    return this.mDeadline < other.mDeadline ? -1 : (this.mDeadline == other.mDeadline ? 0 : 1);
  }

}
