/*
 * Runs connect and disconnect requests against the server on a lazily created pool of four
 * threads. Each request builds a ServerConnection for a URL derived from the shared
 * ConnectionParams. The connection is recorded in mConnections while it runs and removed in a
 * finally block. A successful connect writes the returned client id, MQTT host and port back into
 * ConnectionParams, and a later disconnect sends that client id. Results reach the optional
 * callback on the pool thread, not on the UI thread.
 */
package com.ibm.mobile.services.data.internal;

import android.net.Uri;

import com.ibm.mobile.services.data.IBMDataFileException;
import com.ibm.mobile.services.data.IBMDataStorageProvider;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

final class CLConnectionDispatcher
	{
    private static final String MAM_API_VERSION = "v1";
    private static final String MAM_APPS_TAG = "apps";
    private static final String MAM_HOST_KEY = "bluemix";

	/**
	 * Connections currently in flight, guarded by synchronizing on the list itself so that
	 * disconnect can stop them from another thread.
	 */
	private final ArrayList<ServerConnection> mConnections = new ArrayList<ServerConnection>();

	private final Object mFileExecutorSync = new Object();
	private ExecutorService mFileExecutor;

	/**
	 * Returns at once while the work runs on the executor; callback may be null.
	 */
	void connect(final IConnectionCallback callback)
	    {
		try {
        	getFileExecutor().execute(new Runnable() {
        		@Override
        		public void run() {
        			try {
        				final ServerConnection connection = createConnection("connect");
        				try {
        				    IBMDataStorageProvider provider = CLClientManager.getManager().getStorageProvider();
						    ConnectionParams params  = CLClientManager.getParams();
        					ServerConnection.ConnectResult r = connection.connect(provider, params.getUserId(), params.getAppId());
        					// These values are written into the shared ConnectionParams, where
        					// later requests read them; disconnect sends the client id stored
        					// here.
        					params.setClientId(r.mClientId);
        					params.setHost(r.mMQTTHost);
        					params.setPort(r.mMQTTPort);

        				}
        				finally {
        					// The connection is removed whether connect succeeded or threw, so a
        					// later disconnect does not stop a connection that has already
        					// finished.
        					removeConnection(connection);
        			        }
        				// Reached only after a successful connect and the parameter updates; an
        				// IBMDataFileException skips this line and goes to onError instead.
        				if (callback != null)
        					callback.onSuccess();
        			}
        			catch (final IBMDataFileException e) {
        				if (callback != null)
        					callback.onError(e);
        			        }
        		        }
        	        });
            }
        catch (final RejectedExecutionException error) {}
        }

	void disconnect(final IConnectionCallback callback)
    {
	    // On the caller's thread, stops every connection still in flight, such as a pending
	    // connect, and empties the list before the disconnect request is queued.
	    synchronized (mConnections)
	        {
            for (int i = 0; i < mConnections.size(); i++)
                {
                ServerConnection connection = mConnections.get(i);
                connection.stop();
                }
            mConnections.clear();
        }

		try {
			getFileExecutor().execute(new Runnable() {
				@Override
				public void run() {
					try {
						final ServerConnection connection = createConnection("disconnect");
						try {
						    ConnectionParams params = CLClientManager.getParams();
							// Sends the client id saved by the last successful connect.
							connection.disconnect(params.getClientId());
						}
						finally {
							removeConnection(connection);
						}
						if (callback != null)
						    callback.onSuccess();
					}
					catch (final IBMDataFileException e) {
						if (callback != null)
						    callback.onError(e);
					}
				}
			});
		} catch (final RejectedExecutionException error) {}
  }

	/**
	 * The pool is created on first use under mFileExecutorSync, so concurrent callers share one
	 * pool of four threads.
	 */
	private ExecutorService getFileExecutor()
	{
		synchronized (mFileExecutorSync) {
			if (mFileExecutor == null) {
				mFileExecutor = Executors.newFixedThreadPool(4, Executors.defaultThreadFactory());
			}
			return mFileExecutor;
		}
	}

	/**
	 * Builds the request URL by appending path segments to the host URL. With a host URL H
	 * containing bluemix and app id a1, "connect" yields
	 * H/v1/apps/a1/ServletIBMCloudConnection/connect, while "disconnect" yields
	 * H/ServletIBMCloudConnection/disconnect. The host check is case-sensitive, but the path check
	 * ignores case.
	 */
	private ServerConnection createConnection(String path) {
	    String hostURL = CLClientManager.getParams().getHostURL();
	    String appId = CLClientManager.getParams().getAppId();

	    // for Bluemix hosts, connect goes to /v1/apps/<appId>/ServletIBMCloudConnection/connect
	    Uri.Builder builder = Uri.parse(hostURL).buildUpon();
	    if (hostURL.indexOf(MAM_HOST_KEY) != -1 && path.equalsIgnoreCase("connect")){
	    	builder.appendPath(MAM_API_VERSION);
	    	builder.appendPath(MAM_APPS_TAG);
	    	builder.appendPath(appId);
	    }
	    builder.appendPath("ServletIBMCloudConnection");
	    builder.appendPath(path);

	    String connectURL = builder.build().toString();

		ServerConnection connection = new ServerConnection(connectURL, 60 * 1000);
		synchronized (mConnections) {
			// The connection is registered before it is returned, so disconnect can stop it while
			// its request is running.
			mConnections.add(connection);
		}
		return connection;
	}

	private void removeConnection(ServerConnection connection)
	{
		// Accepts null; ArrayList.remove drops only the first matching element.
		if (connection != null) {
			synchronized (mConnections) {
				mConnections.remove(connection);
			}
		}
	}

	/**
	 * Completion callback for connect and disconnect, invoked on an executor thread.
	 */
	public interface IConnectionCallback
	{
		void onSuccess();

		void onError(IBMDataFileException error);
	}
}
