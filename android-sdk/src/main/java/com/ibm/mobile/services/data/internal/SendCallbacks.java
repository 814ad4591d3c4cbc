package com.ibm.mobile.services.data.internal;

/**
 * Callback methods fired during asynchronous message sending.
 * 
 */
@SuppressWarnings("javadoc")
public interface SendCallbacks<T> {

  public abstract void onSent(T msg);

  public abstract void onError(T msg, Throwable error);

  public abstract void onTimeout(T msg, long ttl);

}
