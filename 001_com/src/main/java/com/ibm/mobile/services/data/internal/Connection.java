/*
 * Keeps a two-way HTTP channel to a service at a base URL. A Receiver thread long-polls the httpio
 * path and passes each decoded payload to handle, while a Sender thread drains a queue of packets
 * and POSTs each message as JSON. Both threads go through initRequest, which starts an
 * asynchronous IBMHttpRequest and blocks on a latch until the delegate has captured the response.
 * They also go through getToken, which runs a HELO exchange when no session token is held.
 * termRequest closes every request, rotates the token from the response headers and updates the
 * connected-time statistics that the Sender uses to expire packets; start launches both threads
 * and stop ends and joins them.
 */
package com.ibm.mobile.services.data.internal;

import android.net.Uri;
import android.util.Log;

import com.ibm.mobile.services.core.IBMHttpRequest;
import com.ibm.mobile.services.core.IBMHttpRequestBuilder;
import com.ibm.mobile.services.core.IBMHttpRequestDelegate;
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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class Connection<T> {
	
	/**
	 * Delegate that turns one asynchronous request into a blocking result: onResponse or onFailure
	 * fills the fields and counts the latch down once, after which initRequest reads them from the
	 * calling thread.
	 */
	private static class ConnectionInvocationHandler implements IBMHttpRequestDelegate {
		
		private URLConnection connection;
		private byte[] responseData;
		/**
		 * Set only by onFailure; initRequest rethrows the stored exception when it is true.
		 */
		private boolean isFailure;
		private Exception exception;

        private CountDownLatch latch;

		public ConnectionInvocationHandler(CountDownLatch latch) {
			super();
            this.latch = latch;
            this.isFailure = false;
		}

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

        @Override
        public void onResponse(IBMHttpRequest ivk, URLConnection conn, InputStream inputStream) {
            String TAG = "Handler.onResponse(Thread:" + Thread.currentThread().getId() +
                    ")";

            // The body is read fully into memory on the callback's thread, so the connection can
            // be disconnected later without losing data.
            if (conn != null && inputStream != null) {
                connection = conn;

                ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();

                byte[] buf = new byte[4096];
                int rc;
                int ret = -1;
                try {
                    // The status code is read first so a failed body read on a 204 response, which
                    // has no body, is not logged as a warning; responseData then stays null.
                    ret = ((HttpURLConnection) conn).getResponseCode();
                    while ((rc = inputStream.read(buf)) != -1) {
                        bytesOut.write(buf, 0, rc);
                    }
                    byte[] result = bytesOut.toByteArray();
                    responseData = result;
                } catch (IOException e) {
                    if (ret != HttpURLConnection.HTTP_NO_CONTENT) {
                        Log.w(TAG, e.getMessage(), e);
                    }
                } finally {
                    // Counted down in finally so the waiting thread is released even when reading
                    // fails.
                    latch.countDown();

                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            } else {
                Log.e(TAG, Messages.errorRequestOnResponseHandler);
                latch.countDown();
            }
        }

        @Override
        public void onSecurityHandling(IBMHttpRequest ivk) {
            Log.v("Handler.onSecurityHandling", "Hit onSecurityHandling.");
        }

        @Override
        public void onFailure(IBMHttpRequest ivk, Exception error) {
            // The failure fields are set before countDown so the waiter sees them once await
            // returns.
            isFailure = true;
            this.exception = error;
            Log.v("Handler.onFailure", "Hit onFailure.", error);
            latch.countDown();
        }
    }

	/**
	 * Path segments appended to mBase: httpio carries messages in both directions, helo obtains a
	 * session token.
	 */
	private static final String HTTPIO_URI = "httpio";
    private static final String HELO_URI = "helo";
    /**
     * Milliseconds: TIMEOUT bounds each httpio request and the Receiver's pause before retrying;
     * HELO_TIMEOUT bounds the token request.
     */
    private static final int TIMEOUT = 60*1000;
    private static final int HELO_TIMEOUT = 5*1000;

    private final String mBase;
    private final String mAppid;
    private final String mAppkey;
    private final Adapter<T> mAdapter;

    /**
     * Current session token sent as X-MBAASTOKEN; null means getToken must run a HELO first.
     * oldtoken holds the token it replaced and is sent with the next HELO; both are guarded by
     * mTokenSync.
     */
    private String mXtoken;

    private String oldtoken = null;

    private Object mTokenSync = new Object();

    /**
     * Guarded by mConnectionStatisticsSync: mConnectedSince is the start of the current connected
     * stretch, mTotalConnected the sum of finished stretches in milliseconds.
     */
    private long mConnectedSince = -1;
    private volatile boolean mIsConnected = false;
    private long mTotalConnected = 0;
    private Object mConnectionStatisticsSync = new Object();

    /**
     * Unbounded queue feeding the Sender; send adds to it from any thread, and Sender.end adds an
     * empty packet to wake it.
     */
    private BlockingQueue<Packet<T>> mSendQueue = new LinkedBlockingQueue<Packet<T>>();

    private Sender mSender;
    private Receiver mReceiver;

    public Connection (String base, String appid, String appkey, Adapter<T> adapter) {
        mBase = base;
        mAppid = appid;
        mAppkey = appkey;
        mAdapter = adapter;
    }

    /**
     * Records the start time only on the transition to connected, so repeated successful responses
     * do not reset it.
     */
    private void announceConnected () {
        synchronized (mConnectionStatisticsSync) {
            if (!mIsConnected) {
                mIsConnected = true;
                mConnectedSince = System.currentTimeMillis();
            }
        }
    }

    /**
     * Folds the current stretch into the total, e.g. connected at 1000 and disconnected at 4000
     * adds 3000; a second call while already disconnected does nothing.
     */
    private void announceDisconnected (){
        synchronized (mConnectionStatisticsSync) {
            if (mIsConnected) {
                mTotalConnected += System.currentTimeMillis() - mConnectedSince;
                mIsConnected = false;
            }
        }
    }

    /**
     * Returns finished stretches plus any running one: with 3000 banked and a connection open
     * since 10000, a call at 12500 returns 5500.
     */
    public long connectedTime () {
        long ret;
        synchronized (mConnectionStatisticsSync) {
            long extra = 0;

            if (mIsConnected) {
                extra = System.currentTimeMillis() - mConnectedSince;
            }
            ret  = mTotalConnected + extra;
        }
        return ret;
    }


    /**
     * Returns the cached token, or first runs a HELO request carrying x-appid, x-appkey and the
     * previous token. The whole exchange holds mTokenSync, so if Sender and Receiver both need a
     * token only one HELO is sent and the other thread reuses its result. termRequest stores the
     * new token and also locks mTokenSync, which does not block here because Java monitors are
     * reentrant.
     */
    private String getToken () throws IOException {
        String TAG = "getToken(" + Thread.currentThread().getId() + ")";
        String token;

        synchronized (mTokenSync) {
            if (mXtoken == null) {
                Map<String,String> headers = new HashMap<String,String>();
                headers.put("x-appid", mAppid);
                headers.put("x-appkey", mAppkey);
                HttpURLConnection c = null;
                Log.v(TAG, "Creating HELO Request.");
                ConnectionInvocationHandler invocationHandler = initRequest("GET", HELO_URI, null, oldtoken, HELO_TIMEOUT, headers);
                if (invocationHandler.isFailure()) {
                    Log.e(TAG, Messages.errorHeloFailed, invocationHandler.getException());
                }
                c = (HttpURLConnection) invocationHandler.getConnection();
                try {
                    Log.v(TAG, "HttpFailure check.");
                    // If the check throws, the response code is logged and the exception rethrown;
                    // termRequest still runs in finally to close the connection and update the
                    // statistics.
                    HttpFailure.check(c);
                    Log.v(TAG, "HttpFailure check passed");
                } catch (IOException ex) {
                    int responseCode = c.getResponseCode();
                    String errorMessage = String.format(Messages.errorHeloFailed, responseCode);
                    Log.e(TAG, errorMessage, ex);
                    throw ex;
                } finally {
                    termRequest(c);
                }
            }
            // mXtoken can still be null here if the HELO reply carried no token header;
            // initRequest then sends no token header.
            token = mXtoken;
        }
        return token;
    }

    /**
     * Called on the Receiver thread with each payload the Adapter decodes from an httpio response;
     * the next poll starts only after it returns.
     */
    protected abstract void handle (T msg);


    /**
     * Builds and fires one request, then blocks until the delegate has finished, so callers get a
     * fully read response. A failure reported through onFailure is rethrown here as the caller's
     * IOException.
     */
    private ConnectionInvocationHandler initRequest(String method, String uri, String data, String token, int timeout, Map<String,String> headers) throws IOException {
        String TAG = "initRequest(" + Thread.currentThread().getId() + ")";

        CountDownLatch latch = new CountDownLatch(1);
        ConnectionInvocationHandler invocationHandler = new ConnectionInvocationHandler(latch);

        // uri becomes an extra path segment after the path of mBase.
        Uri.Builder builder = Uri.parse(mBase).buildUpon();
        builder.appendPath(uri);

        IBMHttpRequestBuilder invocationBuilder = new IBMHttpRequestBuilder(IBMData.getService());
        invocationBuilder.setUrl(new URL(builder.build().toString()));
        invocationBuilder.setHeader("Content-Type", "application/json; charset=UTF-8");
        if (headers != null) {
            for (String key : headers.keySet()) {
                invocationBuilder.addHeader(key, headers.get(key));
            }
        }
        if (token != null) {
            invocationBuilder.addHeader("X-MBAASTOKEN", token);
        }
        if (data != null) {
            invocationBuilder.setContentStream(new ByteArrayInputStream(data.getBytes()));
        }
        invocationBuilder.setMethod(method);
        invocationBuilder.setTimeout(timeout);
        invocationBuilder.setDelegate(invocationHandler);
        IBMHttpRequest invocation = invocationBuilder.build();
        invocation.invoke();

        // Wait for the asynchronous response processing to complete before returning.
        try {
            // If this wait is interrupted, the method continues with whatever the handler holds at
            // that point.
            latch.await();
        } catch (InterruptedException e) {
            Log.d(TAG, "Thread interrupted exception.", e);
        }

        if (invocationHandler.isFailure()) {
            if (invocationHandler.exception instanceof IOException) {
                throw (IOException) invocationHandler.exception;
            }
            throw new IOException(invocationHandler.exception);
        }

        return invocationHandler;
    }

    /**
     * Ends every request. On a 200 the previous token moves to oldtoken and mXtoken takes the
     * first X-MBAASTOKEN header value; a 200 without that header leaves mXtoken null and forces a
     * new HELO. Any readable response code counts as connected, an IOException while reading it as
     * disconnected, and the connection is always disconnected afterwards.
     */
    private void termRequest(HttpURLConnection c) {
        if (c == null) {
            Log.d("termRequest", "Connection was null. Returning.");
            return;
        }

        try {
            if (c.getResponseCode() == 200) {
                String newToken = null;
                synchronized (mTokenSync) {
                    oldtoken = mXtoken;
                }


                Map<String, List<String>> headerFields = c.getHeaderFields();
                for (Map.Entry<String, List<String>> k : headerFields.entrySet()) {
                    String key = k.getKey();
                    // The null check skips the status-line entry, whose key is null in
                    // HttpURLConnection header maps; the name is matched case-insensitively.
                    if ((key != null) && (key.equalsIgnoreCase("x-mbaastoken"))) {
                        List<String> values = k.getValue();
                        if (!values.isEmpty()) {
                            newToken = values.get(0);
                        }
                        break;
                    }
                }

                synchronized (mTokenSync) {
                    mXtoken = newToken;
                }
            }
            announceConnected();
        } catch (IOException ex) {
            announceDisconnected();
        } finally {
            c.disconnect();
        }
    }

    /**
     * Calls stop first so at most one Sender and Receiver pair runs; being synchronized, start and
     * stop cannot interleave.
     */
    public synchronized void start () {
        stop ();

        mReceiver = new Receiver();
        mReceiver.start();

        mSender = new Sender();
        mSender.start();
    }

    /**
     * Ends and joins the Sender, then the Receiver; an interrupted join is ignored and the
     * reference is cleared anyway.
     */
    public synchronized void stop () {
        if (mSender != null) {
            mSender.end();
            try {
                mSender.join();
            } catch (InterruptedException e) {
                // No real problem.
            }
            mSender = null;
        }

        if (mReceiver != null) {
            mReceiver.end();
            try {
                mReceiver.join();
            } catch (InterruptedException e) {
                // No real problem.
            }
            mReceiver = null;
        }
    }

    /**
     * Queues msg for the Sender without blocking; the timeout and callback travel in the Packet
     * and are used when the packet is taken or fails.
     */
    public void send (T msg, long timeout, SendCallbacks<T> cb) {
        boolean ok = mSendQueue.add(new Packet<T>(this, timeout, msg, cb));
        if (!ok) {
            cb.onError(msg, new Exception(Messages.errorFullSenderQueue));
        }
    }

    /**
     * Long-polls httpio with GET requests until end is called, handing each decoded payload to
     * handle and pausing through mPacer after any error.
     */
    private final class Receiver extends Thread {
        private final String TAG = "Connection:Receiver(" + getId() + ")";

        private volatile boolean mRunning = true;

        /**
         * mHttpConn holds the in-flight connection so end, called from another thread, can
         * disconnect it.
         */
        private Object mHttpConnSync = new Object();
        private HttpURLConnection mHttpConn;

        private final Pacer mPacer = new Pacer ();

        /**
         * Clears mRunning first so the loop exits after the current request, then disconnects any
         * open connection, stops the pacer and interrupts a wait on the current request.
         */
        void end () {
            mRunning = false;

            synchronized (mHttpConnSync) {
                if (mHttpConn!= null) {
                    mHttpConn.disconnect();
                    mHttpConn = null;
                }
            }

            mPacer.stop();
            interrupt();
        }

        @Override
        public void run () {
            while (mRunning) {
                try {
                    ConnectionInvocationHandler invocationHandler = initRequest("GET", HTTPIO_URI, null, getToken(), TIMEOUT, null);
                    // end may have been called while initRequest was blocked; the response is then
                    // discarded.
                    if (!mRunning) {
                        termRequest((HttpURLConnection) invocationHandler.getConnection());
                        return;
                    }

                    if (invocationHandler != null) {
                        // Note: Only disconnect after completely reading response.
                        HttpURLConnection connection = (HttpURLConnection) invocationHandler.getConnection();
                        synchronized (mHttpConnSync) {
                            mHttpConn = connection;
                        }

                        try {
                            int responseCode = connection.getResponseCode();
                            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                                // 204 is a valid response
                                Log.i(TAG, Messages.infoNoNewContent);
                                // continue still runs the finally block, so a 204 also goes
                                // through termRequest before the next poll starts.
                                continue;
                            }

                            byte[] response = invocationHandler.getResponseData();
                            if (response != null) {
                                InputStream in = new ByteArrayInputStream(response);
                                // HttpFailure.check runs before decoding, so if it throws, the
                                // body never reaches the Adapter or handle.
                                HttpFailure.check(connection);
                                handle (mAdapter.incoming(in));
                            } else {
                                Log.w(TAG, Messages.warningUnexpectedNoContent);
                            }
                        }

                        catch (Exception ex) {
                            throw ex;
                        }

                        finally {
                            // Runs on every path out of the try, so the token and statistics are
                            // updated and the connection closed even when decoding or handle
                            // throws.
                            if (connection != null) termRequest(connection);

                            synchronized (mHttpConnSync) {
                                mHttpConn = null;
                            }
                        }
                    } else {
                        Log.d(TAG, "invocationHandler is null");
                    }
                } catch (Exception ex) {
                    // A timeout is expected for a long poll with no traffic and marks the
                    // connection down; other errors are logged at error level. Either way the loop
                    // pauses before polling again.
                    if (ex instanceof SocketTimeoutException) {
                        Log.i(TAG, Messages.infoExpectedTimeout);
                        announceDisconnected();
                    } else {
                        Log.e(TAG, ex.getMessage(), ex);
                    }

                    try {
                        if (mRunning) {
                            mPacer.pace(TIMEOUT);
                        }
                    } catch (InterruptedException ie) {
                        Log.w(TAG, ie.getMessage(), ie);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Takes packets off mSendQueue one at a time and POSTs each message to httpio, reporting the
     * outcome through the packet's callback.
     */
    private final class Sender extends Thread {
        private final String TAG = "Connection:Sender(" + getId() + ")";

        private volatile boolean mRunning = true;

        private Object mHttpConnSync = new Object();
        private HttpURLConnection mHttpConn;

        void end () {
            mRunning = false;

            // The empty packet wakes a thread blocked in take so it can see mRunning is false;
            // interrupt is used if the queue refuses it.
            if (!mSendQueue.add(new Packet<T>(Connection.this, 0, null, null))) {
                interrupt();
            }

            synchronized (mHttpConnSync) {
                if (mHttpConn != null) {
                    mHttpConn.disconnect();
                    mHttpConn = null;
                }
            }
        }

        @Override
        public void run () {
            try {
                while (true) {
                    if (!mRunning) return;

                    Packet<T> packet = mSendQueue.take();
                    // Checked again after take because end wakes the thread with a packet just
                    // after clearing mRunning.
                    if (!mRunning) return;

                    T msg = packet.getMessage();
                    if (msg == null) {
                        // Empty packets only serve to wake this thread up.
                        continue;
                    }

                    // Expiry compares the packet's deadline with cumulative connected time, not
                    // wall-clock time, so time spent disconnected does not advance t. Expired
                    // packets get onTimeout and are never sent.
                    long t = connectedTime();
                    if (t > packet.getDeadline()) {
                        if (packet.getCallback() != null) {
                            packet.getCallback().onTimeout(msg, packet.getTimeout());
                        }

                        continue;
                    }

                    try {
                        // The message must be a Message, whose JSON form becomes the POST body.
                        String body = ((Message) msg).toJSON().toString();
                        ConnectionInvocationHandler invocationHandler = initRequest("POST", HTTPIO_URI, body, getToken(), TIMEOUT, null);
                        if (invocationHandler.getResponseData() != null) {
                            Log.v(TAG, "Response: " + new String(invocationHandler.getResponseData()));
                        }
                        HttpURLConnection c = (HttpURLConnection) invocationHandler.getConnection();

                        synchronized (mHttpConnSync) {
                            mHttpConn = c;
                        }

                        try {
                            // If end was called during the request, the callback gets neither
                            // onSent nor onError.
                            if (mRunning) {
                                HttpFailure.check(c);

                                packet.getCallback().onSent(msg);
                            }
                        }
                        catch (Exception ex) {
                            Log.w(TAG, ex.getMessage(), ex);
                            throw(ex);
                        }

                        finally {
                            termRequest(c);

                            synchronized (mHttpConnSync) {
                                mHttpConn = null;
                            }
                        }
                    } catch (Throwable error) {
                        if (error instanceof SocketTimeoutException) {
                            Log.w(TAG, Messages.warningUnexpectedTimeout);
                        }
                        Log.w(TAG, "", error);
                        if (packet.getCallback() != null) {
                            packet.getCallback().onError(msg, error);
                        }
                    }
                }
            } catch (InterruptedException ie) {
                Log.w(TAG, ie.getMessage(), ie);
                return;
            }
        }
    }

}
