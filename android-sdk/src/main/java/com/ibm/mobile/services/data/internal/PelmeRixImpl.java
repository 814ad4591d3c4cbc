package com.ibm.mobile.services.data.internal;

import android.os.Handler;
import android.os.Looper;

import com.ibm.mobile.services.data.IBMData;
import com.ibm.mobile.services.data.IBMDataException;
import com.ibm.mobile.services.data.internal.utils.Messages;

import org.json.JSONObject;

/**
 * IBM Backend as a Service (BaaS) IBMData implementation
 * 
 */
public final class PelmeRixImpl extends IBMData implements DataServiceInstance {
  
  private static final String SERVICE_NAME = "Foundation";

  private static final int MAJOR = 0;
  private static final int MINOR = 0;

  private static final int RESEND_DELAY = 1; // 1 secs

  // default version when no source service is given
  private static final int NOMAJOR = 0;
  private static final int NOMINOR = 0;

  static final String INITIAL_VERSION_STRING = "null";
  private final int mMajor;
  private final int mMinor;
  private final String mServiceName;

  public PelmeRixImpl () {
    mMajor = MAJOR;
    mMinor = MINOR;
    mServiceName = SERVICE_NAME;
  }

  public int getMajor () {
    return mMajor;
  }

  public int getMinor () {
    return mMinor;
  }

  public String getServiceName () {
    return mServiceName;
  }

  /** only one down message inqueue allowed **/
  protected void sendMessage (DataServiceMessage msg) throws IBMDataException {
    // ... one message per queue allowed currently
    synchronized (mMessages) {
      if (mMessages.containsKey(msg.getMessage().getEnvironmentFromHeaderStack())) {
        throw new IBMDataException("MBaaS_Local", Messages.errorMessageInQueue, null, 1500);
      }
      
      mMessages.put(msg.getMessage().getEnvironmentFromHeaderStack(), msg);
    }
    // Process queue (in order)
    processQueue();
  }

  /**
   * Schedule retry of pending message for send to IBMData Instance (retry Qos)
   * 
   * @param msg
   *          message to retry
   */
  void retryRequestLater (final DataServiceMessage msg) {
    // ...reset timestamps and count the retry
    msg.resetMsgForResend();
    msg.incrementRetryCount();

    // the retry comes from the connection's threads, which have no looper of their own
    Handler handler = new Handler(Looper.getMainLooper());
    handler.postDelayed(new Runnable() {
      @Override
      public void run () {
        try {
          sendMessage(msg);
        } catch (IBMDataException error) {
          // .. was unable to queue, complete upper layer
          if (msg.getCallback() != null) {
            // ...notify consumer callback
            msg.getCallback().onError(msg, error);
          }
        }
      }
    }, (RESEND_DELAY * 1000));
  }

  DataServiceMessage createMessage (String srv, DataServiceInstance from, String op, JSONObject payload, JSONCallback callback) {
    int major = NOMAJOR;
    int minor = NOMINOR;
    if (from != null) {
      // ...use provided
      major = from.getMajor();
      minor = from.getMinor();
    }
    return new DataServiceMessage(mEnvironmentFactory.createEnvironment(),srv, op, payload, new Message.Version(major, minor), callback);
  }

  @SuppressWarnings ("javadoc")
  boolean registerLocalService (DataServiceInstance service) {
    if (service == null) {
      return false;
    }
    String sName = service.getServiceName();
    if (sName == null) {
      return false;
    }
    synchronized (mServices) {
      if (mServices.containsKey(sName) == true) {
        return false;
      }
      mServices.put(sName, service);
      return true;
    }
  }

  @SuppressWarnings ("javadoc")
  boolean unregisterLocalService (DataServiceInstance service) {
    if (service == null) {
      return false;
    }
    String sName = service.getServiceName();
    if (sName == null) {
      return false;
    }
    synchronized (mServices) {
      return (mServices.remove(sName) != null);
    }
  }

}
