/*
 * Sends and receives messages for the cloud data service over HTTP, using one background thread
 * that POSTs queued packets and another that repeatedly GETs the same endpoint for incoming data.
 * Both threads go through initRequest, which turns the asynchronous core HTTP request into a
 * blocking call, and through termRequest, which records any new session token and updates the
 * connected-time clock. The session token is fetched lazily by a HELO request under mTokenSync and
 * is shared by both threads. start must be called before queued packets are sent, and subclasses
 * receive decoded data through handle.
 */
package com.ibm.mobile.services.data.internal;

import android.net.Uri;

import bolts.Continuation;
import bolts.Task;

import com.ibm.mobile.services.core.http.IBMHttpRequest;
import com.ibm.mobile.services.core.http.IBMHttpResponse;
import com.ibm.mobile.services.core.http.IBMMutableHttpRequest;
import com.ibm.mobile.services.core.http.IBMMutableHttpRequest.IBMHttpMethod;
import com.ibm.mobile.services.core.internal.IBMLogger;
import com.ibm.mobile.services.data.IBMData;
import com.ibm.mobile.services.data.internal.utils.Messages;
import com.ibm.mobile.services.data.internal.utils.Pacer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A class for sending and receiving data to/from the cloud data service over HTTP using two
 * separate threads for sending and receiving.
 */
public abstract class Connection<T> {

  private static final String HTTPIO_URI = "httpio";
  private static final String HELO_URI = "helo";

  private static final String HELO_TIMEOUT_STRING = "HELO_TIMEOUT";

  /**
   * Used as the request timeout for both send and receive requests, and as the value given to the
   * receiver's pacer after a failed poll.
   */
  private static final int TIMEOUT = 60000; // Milliseconds.
  /**
   * Default HELO timeout; a HELO_TIMEOUT entry in the constructor's config map replaces it.
   */
  private static final int HELO_TIMEOUT = 5*1000; // Milliseconds.

  private final String mBase, mAppid, mAppkey;
  private final Adapter<T> mAdapter;

  /**
   * Session token sent as X-MBAASTOKEN; null means the next getToken call must perform a HELO.
   * Guarded by mTokenSync.
   */
  private String mXtoken;

  /**
   * The token that was current before the last 200 response; it is sent with the HELO request when
   * a new token is needed.
   */
  private String oldtoken = null;
  private Object mTokenSync = new Object();

  /**
   * Wall-clock start of the current connected period; meaningful only while mIsConnected is true.
   */
  private long mConnectedSince = -1;
  private volatile boolean mIsConnected = false;
  /**
   * Sum of finished connected periods in milliseconds; together with the open period it forms
   * connectedTime.
   */
  private long mTotalConnected = 0;
  private Object mConnectionStatisticsSync = new Object();

  private Sender mSender;
  private Receiver mReceiver;
  /**
   * Unbounded queue with send as producer and the Sender thread as consumer.
   */
  private BlockingQueue<Packet<T>> mSendQueue;

  private int heloTimeout = HELO_TIMEOUT;
  
  /**
   * Class to store the response from the HTTP Request to be used if needed.
   *
   */
  private static class ConnectionInvocationHandler {
	  /**
	   * Filled by onResponse or onFailure before the latch is released, so initRequest reads these
	   * fields only after its await returns.
	   */
	  private URLConnection connection;
	  private byte[] responseData;
	  private CountDownLatch latch;
	  private boolean isFailure;
	  private Exception exception;
	  
	  /**
	   * Constructor.
	   * @param latch Latch to countdown after response is received.
	   */
	  public ConnectionInvocationHandler(CountDownLatch latch) {
		  this.latch = latch;
		  isFailure = false;
	  }
	  
	  /** Getters */
	  
	  public URLConnection getConnection() {
		  return connection;
	  }
	  
	  public byte[] getResponseData() {
		  return responseData;
	  }
	  
	  public boolean isFailure() {
		  return isFailure;
	  }
	  
	  private Exception getException() {
		  return exception;
	  }
	  
	  /**
	   * Reads the whole body into responseData so the stream can be closed here; callers later use
	   * the connection only for status and headers. A null connection or stream releases the latch
	   * with nothing recorded, so the handler returned to the caller then has a null connection.
	   */
	  public void onResponse(IBMHttpRequest request, URLConnection connection, InputStream response) {
		  final String TAG = "Handler.onResponse(Thread:" + Thread.currentThread().getId() + ")";
		  
		  if (connection == null || response == null) {
			  IBMLogger.e(TAG, Messages.errorRequestOnResponseHandler);
			  latch.countDown();
			  return;
		  }
		  
		  this.connection = connection;
		  
		  // If this enters this event handler it's not an error from the framework
		  // so read response in here.
		  ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		  byte[] buf = new byte[4 * 1024];
		  int numRead = 0;
		  int returnCode = -1;
		  
		  // Handle the response using the caught connection.
  		  try {	          
  			  // The status code is read first so the catch block can tell a 204 apart from a real
  			  // read failure.
  			  returnCode = ((HttpURLConnection)connection).getResponseCode();
  			  while((numRead = response.read(buf)) != -1) {
  				  bytesOut.write(buf, 0, numRead);
  			  }
  			  
  			  byte[] result = bytesOut.toByteArray();
  			  responseData = result;
		  } catch (IOException e) {
			  // All responses with 204 can cause an exception when being read, but we know there
			  // is nothing to read, so don't log anything.
			  if(returnCode != 204) {
				  IBMLogger.w(TAG, e.getMessage(), e);
			  }
		  } finally {
			  // The latch is released before the stream is closed, so the waiting thread may
			  // resume while the close is still running.
			  latch.countDown();
			  try {
				  response.close();
			  } catch (Exception e) {
				  IBMLogger.e(TAG, e.getMessage(), e);
			  }
		  }
	  }
	  
	  /**
	   * Marks the request failed so initRequest rethrows reason as an IOException once the latch
	   * is released.
	   */
	  public void onFailure(IBMHttpRequest request, Exception reason) {
    	  isFailure = true;
          exception = reason;
          IBMLogger.v("Handler.onFailure", "Hit onFailure.", reason);
          latch.countDown();
      }
  }

  /**
   * Constructor.
   *
   * @param base         Server URL prefix.
   * @param appid        The application ID.
   * @param appkey       The application key.
   * @param configParams The map of configurable parameters.
   * @param adapter      The Message adapter that will be used for the response data.
   */
  public Connection(String base, String appid, String appkey, Map<String,String> configParams, Adapter<T> adapter) {
    mSendQueue = new LinkedBlockingQueue<Packet<T>>();

    mBase = base;
    mAppid = appid;
    mAppkey = appkey;
    mAdapter = adapter;
    
    if(configParams != null && configParams.containsKey(HELO_TIMEOUT_STRING)) {
        String timeout = configParams.get(HELO_TIMEOUT_STRING);
        // A non-numeric value makes the constructor throw NumberFormatException; for example
        // "5000" gives a five-second HELO timeout.
        heloTimeout = new Integer(timeout);
    }
  }

  /**
   * Starts a connected period only on the transition from disconnected, so repeated successful
   * responses keep the original start time.
   */
  private void announceConnected() {
    synchronized(mConnectionStatisticsSync) {
      if (!mIsConnected) {
        mIsConnected = true;
        mConnectedSince = System.currentTimeMillis();
      }
    }
  }

  /**
   * Example: connected at 1000 ms and disconnected at 4000 ms adds 3000 to mTotalConnected; a
   * second call while already disconnected adds nothing.
   */
  private void announceDisconnected() {
    synchronized(mConnectionStatisticsSync) {
      if (mIsConnected) {
        mTotalConnected += System.currentTimeMillis() - mConnectedSince;
        mIsConnected = false;
      }
    }
  }

  /**
   * Get the total amount of time we have been connected for.
   *
   * @return The total amount of time we have been connected for.
   */
  public long connectedTime() {
    // Includes the open period: with 3000 ms banked and a reconnect at 10000, a call at 12000
    // returns 5000.
    long l;
    synchronized(mConnectionStatisticsSync) {
      long extra = mIsConnected ? System.currentTimeMillis() - mConnectedSince : 0;
      l = mTotalConnected + extra;
    }
    return l;
  }

  /**
   * Returns the cached token or, when none is held, performs a HELO with the app id and key;
   * termRequest then stores the token from the response header. The lock is held across the whole
   * HELO, so a second thread that needs a token waits and then reuses the one just obtained. The
   * result is still null if the HELO response carried no x-mbaastoken header.
   */
  private String getToken() throws IOException {
	  String TAG = "getToken("+Thread.currentThread().getId()+")";
	  synchronized(mTokenSync) {
	      if (mXtoken == null) {
	        Map<String, String> headers = new HashMap<String, String>();
	
	        headers.put("x-appid",  mAppid);
	        headers.put("x-appkey", mAppkey);
	        
	        IBMLogger.v(TAG, "Creating HELO Request with timeout "+heloTimeout+".");
            ConnectionInvocationHandler invocationHandler =
                    initRequest(IBMHttpMethod.GET, HELO_URI, null, oldtoken, heloTimeout, headers);
            
            if(invocationHandler.isFailure()) {
            	IBMLogger.e(TAG, Messages.errorHeloFailed, invocationHandler.getException());
            }
            
            HttpURLConnection c = (HttpURLConnection) invocationHandler.getConnection();

            try {
              IBMLogger.v(TAG, "HttpFailure check.");
              // A rejected HELO is logged with its status code and rethrown here, and termRequest
              // still runs to close the connection.
              HttpFailure.check(c);
              IBMLogger.v(TAG, "HttpFailure check passed");
            } catch (IOException ex) {
              int responseCode = c.getResponseCode();
              String errorMessage = String.format(Messages.errorRejectedRequest, responseCode);
              IBMLogger.e(TAG, errorMessage, ex);
              throw ex;
            } finally {
              // termRequest takes mTokenSync again on this same thread, which works because Java
              // monitors are reentrant.
              termRequest(c);
            }
	      }
	
	      return mXtoken;
      }
  }

  /**
   * Handle received data.
   * @param msg The message received
   */
  protected abstract void handle(T msg);

  /**
   * Logs a HTTP Request
   * @param tag
   * @param sUrl
   * @param sMethod
   * @param headers
   * @param body
   * @param timeout
   */
  private void logRequest(String tag, String sUrl, String sMethod, Map<String, String> headers, String body,
		  int timeout) {
	  
	  StringBuffer message = new StringBuffer();
	  message.append("HTTP request sent\n");
	  message.append("URL: " + sUrl + "\n");
	  message.append("Method: " + sMethod + "\n");
	  if(headers != null) {
		  message.append("Headers: \n");
		  for(Map.Entry<String, String> headerEntry : headers.entrySet()) {
			  // Keep the application key out of the log.
			  String value = "x-appkey".equalsIgnoreCase(headerEntry.getKey()) ? "****" : headerEntry.getValue();
			  message.append("\t" + headerEntry.getKey() + " : " + value + "\n");
		  }
	  }
	  else {
		  message.append("Headers: null\n");
	  }
	  message.append("Body: " + body + "\n");
	  message.append("Timeout: " + timeout + "\n");
	  
	  IBMLogger.d(tag, message.toString());
  }
  
  /**
   * Sets up and initiates an HTTP request.
   * @param method HTTP method (GET, PUT, POST)
   * @param path Path to append to the url
   * @param body Body of the request (in PUT and POST)
   * @param xtoken Authentication token
   * @param timeout Timeout of request
   * @param headers Headers of the request
   * @return The response from an HTTP request.
   * @throws IOException
   */
  private ConnectionInvocationHandler initRequest(IBMHttpMethod method, String path, String body, String xtoken,
                                  int timeout, Map<String, String> headers)
    throws IOException {    
    final String TAG = "initRequest("+Thread.currentThread().getId()+")";

    // Turns the asynchronous core request into a blocking call: the continuation fills the handler
    // and releases this latch while the calling thread waits on it.
    CountDownLatch latch = new CountDownLatch(1);
    final ConnectionInvocationHandler invocationHandler = new ConnectionInvocationHandler(latch);
        
    // The path is appended to mBase as a URL path segment, for example httpio or helo.
    Uri.Builder builder = Uri.parse(mBase).buildUpon();
    builder.appendPath(path);
    
    IBMMutableHttpRequest invocationBuilder = new IBMMutableHttpRequest(IBMData.getSingleton());
    
    invocationBuilder.setUrl(new URL(builder.build().toString()));
    invocationBuilder.setHeader("Content-Type", "application/json; charset=UTF-8");
    
    if(headers != null)
    {
      for(Map.Entry<String, String> entry : headers.entrySet()) {
    	  invocationBuilder.addHeader(entry.getKey(), entry.getValue());
      }
    }
    
    if (xtoken != null) {
      // The token goes into its own header rather than the headers map, so logRequest does not
      // print it.
      invocationBuilder.addHeader("X-MBAASTOKEN", xtoken);
    }
    
    if (body != null) {
      invocationBuilder.setContentStream(new ByteArrayInputStream(body.getBytes()));
    }
    
    invocationBuilder.setMethod(method);
    invocationBuilder.setTimeout(timeout);
	    
    // Build logger info.
    logRequest(TAG, 
    		builder.build().toString(), 
    		method.toString(), 
    		headers, 
    		body, 
    		timeout);
    
    final IBMMutableHttpRequest request = invocationBuilder;   
    
    // Send the request and handle results in the callback.
    request.sendRequest()
    	   .continueWith(new Continuation<IBMHttpResponse, Void>() {
           	    // Runs when the core request finishes and calls either onFailure or onResponse,
           	    // each of which releases the latch.
           	    @Override
           	    public Void then(Task<IBMHttpResponse> task) throws Exception {
           	    	IBMHttpResponse response = task.getResult();
           	    	if (task.isFaulted()) {
           	    		// A faulted task carries no response.
           	    		invocationHandler.onFailure(response != null ? response.getRequest() : null, task.getError());
           	    	} else {
           	    		invocationHandler.onResponse(response.getRequest(), response.getHttpConnection(), response.getInputStream());
           	    	}
           	    	return null;  
           	    }
	   	        });
    
    try {
        // An interrupt, such as the one Receiver.end sends, ends the wait early, and the method
        // carries on with whatever the handler holds at that point.
        latch.await();
    } catch (InterruptedException e) {
        IBMLogger.d(TAG, "Thread interrupted exception.", e);
    }
        
    // Throw exception on failure.
    if (invocationHandler.isFailure()) {
    	// the request fails with the core's IBMHttpException, whose cause is the I/O error
    	Throwable cause = invocationHandler.exception.getCause();
    	// The I/O error inside the core exception is rethrown unchanged, so callers can still
    	// catch SocketTimeoutException; any other failure is wrapped.
    	throw cause instanceof IOException ? (IOException) cause : new IOException(invocationHandler.exception);
    }
    
    return invocationHandler;
  }

  /**
   * Finishes every request: on status 200 the first x-mbaastoken response header value becomes the
   * new token, and the previous one is kept in oldtoken. A 200 without that header sets the token
   * to null, so the next getToken performs a new HELO. A readable status counts as connected, an
   * IOException counts as disconnected, and the connection is disconnected in every case.
   */
  private void termRequest(HttpURLConnection c) {
	if (c == null) {
		IBMLogger.d("termRequest", "Connection was null. Returning.");
		return;
	}
    try {
      if (c.getResponseCode() == 200) {

        String newToken = null;
        synchronized(mTokenSync) {
          oldtoken = mXtoken;
        }
        Map<String, List<String>> headerFields = c.getHeaderFields();
        Set<Map.Entry<String, List<String>>> entries = headerFields.entrySet();

        for (Map.Entry<String, List<String>> k : entries) {

          String key = k.getKey();
          // Header names are matched ignoring case; the null check skips the status-line entry,
          // which HttpURLConnection reports under a null key.
          if (key != null && key.equalsIgnoreCase("x-mbaastoken")) {
            List<String> values = k.getValue();
            if (!values.isEmpty()) {
              newToken = values.get(0);
            }
            break;
          }
        }

        synchronized(mTokenSync) {
          mXtoken = newToken;
        }
      }
      announceConnected();
    } catch(IOException ex) {
      announceDisconnected();
    } finally {
      c.disconnect();
    }
  }

  /**
   * Start the connection if it isn't already running.
   */
  public synchronized void start() {
    // Stopping first means a second start replaces the running threads instead of adding a second
    // pair.
    stop();
    mReceiver = new Receiver();
    mReceiver.start();
    mSender = new Sender();
    mSender.start();
  }

  /**
   * Stop the connection if it is not already stopped.
   */
  public synchronized void stop() {
    // Sender is ended and joined before Receiver; an interrupt during a join is ignored and the
    // field is cleared anyway, so that thread may still be finishing.
    if (mSender != null) {
      mSender.end();
      try {
        mSender.join();
      } catch(InterruptedException ie) {
      }
      mSender = null;
    }
    if (mReceiver != null) {
      mReceiver.end();
      try {
        mReceiver.join();
      } catch(InterruptedException ie) {
      }
      mReceiver = null;
    }
  }

  /**
   * Queues a message for sending over HTTP.  The message must be sent within the specified
   * timeout, or fail with a timeout error.
   *
   * @param msg      The message to send.
   * @param timeout  The timeout for sending the message.
   * @param cb       Responses.
   */
  public void send(T msg, long timeout, SendCallbacks<T> cb) {
    // Packets are taken off this queue only while a Sender thread is running; before start they
    // wait here.
    boolean ok = mSendQueue.add(new Packet<T>(this, timeout, msg, cb));
    if (!ok) {
      cb.onError(msg, new Exception(Messages.errorFullSenderQueue));
    }
  }

  /**
   * Long-polls the httpio endpoint in a loop until end is called, passing each non-empty response
   * body through the adapter to handle.
   */
  private final class Receiver extends Thread {
    private final String TAG = "Connection:Receiver("+getId()+")";
    private volatile boolean mRunning;
    private Object mHttpConnSync;
    /**
     * The connection in use, published under mHttpConnSync so that end, running on another thread,
     * can disconnect it.
     */
    private HttpURLConnection mHttpConn;
    private final Pacer mPacer;

    Receiver() {
      mRunning = true;
      mHttpConnSync = new Object();
      mHttpConn = null;
      mPacer = new Pacer();
    }

    /**
     * The flag is cleared first so the loop stops after any blocking call returns; the pacer is
     * stopped and the thread interrupted to wake it from pacing or from the wait in initRequest.
     */
    void end() {
      mRunning = false;
      synchronized(mHttpConnSync) {
        if (mHttpConn != null) {
          mHttpConn.disconnect();
          mHttpConn = null;
        }
      }
      mPacer.stop();
      interrupt();
    }

    @Override
    public void run() {
      while (mRunning) {
        HttpURLConnection c;
        try {
          ConnectionInvocationHandler invocationHandler =
        		  initRequest(IBMHttpMethod.GET, HTTPIO_URI, null, getToken(), TIMEOUT, null);

          // end may have been called while the request was in flight; the response is then dropped
          // but still finished through termRequest.
          if(!mRunning) {
            termRequest((HttpURLConnection) invocationHandler.connection);
            return;
          }

          if(invocationHandler != null) {
	          c = (HttpURLConnection) invocationHandler.connection;
	
	          synchronized(mHttpConnSync) {
	            mHttpConn = c;
	          }
	       
	          // Handle the response from the connection
	          try {
	            int responseCode = c.getResponseCode();
	            // 204 means the server had nothing to deliver during this poll.
	            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
	            	IBMLogger.i(TAG, Messages.infoNoNewContent);
	            }
	            else {
	            	byte[] response = invocationHandler.responseData;
	            	if (response != null) {
	            		InputStream in = new ByteArrayInputStream(response);
	            		// The status is checked after a body was read, so an error response that
	            		// carries a body is rejected before it reaches the adapter.
	            		HttpFailure.check(c);
	            		handle(mAdapter.incoming(in));
	            	} else {
	            		IBMLogger.w(TAG, Messages.warningUnexpectedNoContent);
	            	}
	            }
	          } catch (Exception ex) {
	            throw ex;
	          } finally {
	            if (c != null) {
	              // Runs even when handling throws, so token changes and connection statistics are
	              // recorded for every received response.
	              termRequest(c);
	            }
	            synchronized(mHttpConnSync) {
	              mHttpConn = null;
	            }
	          }
          }
          else {
        	  IBMLogger.d(TAG, "invocationHandler is null");
          }
        } catch(Exception ex) {
          // A socket timeout on the long poll is expected and marks the connection as down; any
          // other error is only logged.
          if (ex instanceof SocketTimeoutException) {
            IBMLogger.i(TAG, Messages.infoExpectedTimeout);
            announceDisconnected();
          } else {
            IBMLogger.e(TAG, ex.getMessage(), ex);
          }
          try {
            if (mRunning) {
              // The pacer is given TIMEOUT after each failed poll, and an interrupt while pacing,
              // such as from end, ends the thread.
              mPacer.pace(TIMEOUT);
            }
          } catch(InterruptedException ie) {
            IBMLogger.w(TAG, ie.getMessage(), ie);
            return;
          }
        }
      }
    }
  }

  /**
   * Sends queued packets one at a time by POST to httpio and reports each to its callback as sent,
   * timed out or failed.
   */
  private final class Sender extends Thread {
    private final String TAG = "Connection:Sender("+getId()+")";
    private volatile boolean mRunning;
    private Object mHttpConnSync;
    private HttpURLConnection mHttpConn;

    Sender() {
      mRunning = true;
      mHttpConnSync = new Object();
      mHttpConn = null;
    }

    void end() {
      mRunning = false;
      // A packet with a null message is queued so a Sender blocked in take wakes up and sees
      // mRunning false; interrupt is used only if the queue refuses the packet.
      if (!mSendQueue.add(new Packet<T>(Connection.this, 0, null, null))) {
        interrupt();
      }
      synchronized(mHttpConnSync) {
        if (mHttpConn != null) {
          mHttpConn.disconnect();
          mHttpConn = null;
        }
      }
    }

    
    @Override
    public void run() {
      try {
        for (;;) {
          if (!mRunning) {
            return;
          }
          // Blocks until a packet arrives; the stop packet and any other null-message packet are
          // skipped below.
          Packet<T> packet = mSendQueue.take();

          if (!mRunning) {
            return;
          }

          T msg = packet.getMessage();

          if (msg == null) {
            continue;
          }

          // The deadline is compared with connectedTime, the cumulative connected milliseconds,
          // not the wall clock. A packet past its deadline gets onTimeout and is never posted.
          long t = connectedTime();
          if (t > packet.getDeadline()) {
            if (packet.getCallback() != null) {
              packet.getCallback().onTimeout(msg, packet.getTimeout());
            }
            continue;
          }

          try {            
            // setup the HTTP send request and handle the result
            String body = ((Message) msg).toJSON().toString();
            String token = getToken();
            
            ConnectionInvocationHandler invocationHandler = initRequest(IBMHttpMethod.POST, HTTPIO_URI, body, token,
                    TIMEOUT, null);
            IBMLogger.v(TAG, "Response: " + (invocationHandler.responseData != null ? new String(invocationHandler.responseData) : null));
            
            HttpURLConnection c = (HttpURLConnection) invocationHandler.connection;
            synchronized(mHttpConnSync) {
              mHttpConn = c;
            }
            
            try {
              // If end was called during the POST, the packet gets neither onSent nor onError, and
              // the loop returns on its next check of mRunning.
              if (mRunning) {
                HttpFailure.check(c);
                packet.getCallback().onSent(msg);
              }
            } catch (Exception ex) {
              IBMLogger.w(TAG, ex.getMessage(), ex);
              throw ex;
            } finally {
              if (c != null) {
                termRequest(c);
              }
              synchronized(mHttpConnSync) {
                mHttpConn = null;
              }
            }
          } catch(Throwable error) {
              if (error instanceof SocketTimeoutException) {
                IBMLogger.w(TAG, Messages.warningUnexpectedTimeout);
              }
              IBMLogger.w(TAG, "", error);
              if (packet.getCallback() != null) {
                packet.getCallback().onError(msg, error);
              }
          }
        }
      } catch(InterruptedException ie) {
        IBMLogger.w(TAG, ie.getMessage(), ie);
        return;
      }
    }
  }
}
