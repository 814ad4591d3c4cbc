/*
 * Runs key-value get, upload and delete requests against the server's ServletIBMCloudKeyValue
 * endpoint, either synchronously or on a four-thread executor that reports through a callback.
 * Each call opens a new ServerConnection, records it in mConnections while it runs, and removes it
 * in a finally block. The sync methods are synchronized on the dispatcher and the async tasks lock
 * the same monitor, so only one request runs at a time even with four worker threads.
 */
package com.ibm.mobile.services.data.internal;

import android.net.Uri;

import com.ibm.mobile.services.data.IBMDataFileException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

final class CLKeyValueDispatcher {
	
	public interface IKeyValuesCallback {
		void onSuccess(List<IBMDataKeyValue> keyValues);
		void onError(IBMDataFileException error);
	}
	
	public interface IKeyValueUploadCallback {
		void onSuccess(IBMDataKeyValue keyValue);
		void onError(IBMDataFileException error);
	}
	
	public interface IKeyValueCallback {
		void onSuccess(IBMDataKeyValue keyValue);
		void onNotFound(IBMDataKeyValue keyValue);
		void onError(IBMDataFileException error);
	}
	
	private ExecutorService mFileExecutor;
	/**
	 * Guards lazy creation of mFileExecutor with a lock separate from the dispatcher monitor, so
	 * scheduling an async call never waits on a running request.
	 */
	private final Object mFileExecutorSync = new Object();
	/**
	 * Connections currently in use, guarded by locking the list itself.
	 */
	private final ArrayList<ServerConnection> mConnections = new ArrayList<ServerConnection>();
	
	synchronized List<IBMDataKeyValue> getKeyValuesSync() throws IBMDataFileException {
		ServerConnection connection = createConnection();
		try {
			ConnectionParams params = CLClientManager.getParams();
			// Requests are scoped by the client id from the current ConnectionParams.
			return connection.getKeyValues(params.getClientId());
		}
		finally {
			removeConnection(connection);
		}
	}
	
	/**
	 * Returns at once, and callback methods run on an executor thread. If the executor rejects the
	 * task, the callback is never invoked.
	 */
	void getKeyValuesAsync(final IKeyValuesCallback callback) {
		try {
			getFileExecutor().execute(new Runnable() {
			   	 @Override
			   	 public void run() {
					// The dispatcher lock is held around both the request and the callback, so one
					// request's callback finishes before the next request starts.
					synchronized(CLKeyValueDispatcher.this) {
						try {
							List<IBMDataKeyValue> keyValues = getKeyValuesSync();
							if (callback != null)
								callback.onSuccess(keyValues);
						}
						catch (IBMDataFileException e) {
							if (callback != null)
								callback.onError(e);
						}
					}
				 }
			});
		}
		catch(RejectedExecutionException error) {
			
		}
	}
	
	synchronized IBMDataKeyValue uploadKeyValueSync(IBMDataKeyValue keyValue) throws IBMDataFileException {
		ServerConnection connection = createConnection();
		try {
			ConnectionParams params = CLClientManager.getParams();
			return connection.uploadKeyValue(params.getClientId(), keyValue);
		}
		finally {
			removeConnection(connection);
		}
	}
	
	void uploadKeyValueAsync(final IBMDataKeyValue keyValue, final IKeyValueUploadCallback callback) {
		try {
			getFileExecutor().execute(new Runnable() {
			   	 @Override
			   	 public void run() {
					synchronized(CLKeyValueDispatcher.this) {
						try {
							IBMDataKeyValue retKeyValue = uploadKeyValueSync(keyValue);
							if (callback != null)
								callback.onSuccess(retKeyValue);
						}
						catch (IBMDataFileException e) {
							if (callback != null)
								callback.onError(e);
						}
					}
				 }
			});
		}
		catch(RejectedExecutionException error) {
			
		}
	}
	
	synchronized IBMDataKeyValue deleteKeyValueSync(IBMDataKeyValue keyValue) throws IBMDataFileException {
		ServerConnection connection = createConnection();
		try {
			ConnectionParams params = CLClientManager.getParams();
			return connection.deleteKeyValue(params.getClientId(), keyValue);
		}
		finally {
			removeConnection(connection);
		}
	}

	void deleteKeyValueAsync(final IBMDataKeyValue keyValue, final IKeyValueCallback callback) {
		try {
			getFileExecutor().execute(new Runnable() {
			   	 @Override
			   	 public void run() {
					synchronized(CLKeyValueDispatcher.this) {
						try {
							IBMDataKeyValue retKeyValue = deleteKeyValueSync(keyValue);
							if (callback != null)
								callback.onSuccess(retKeyValue);
						}
						catch (IBMDataFileException e) {
							if (callback != null) {
								// A 404 is reported as onNotFound with the key value that was
								// passed in; any other code goes to onError.
								if (e.getCode() == 404) {
									callback.onNotFound(keyValue);
								}
								else {
									callback.onError(e);
								}
							}
						}
					}
				 }
			});
		}
		catch(RejectedExecutionException error) {
			
		}
	}
	
	private ExecutorService getFileExecutor() {
		synchronized(mFileExecutorSync) {
			if(mFileExecutor == null) {
				// Created on first use and kept for the dispatcher's lifetime.
				mFileExecutor = Executors.newFixedThreadPool(4, Executors.defaultThreadFactory());
			}
			return mFileExecutor;
		}
	}
	
	private ServerConnection createConnection() {
		ConnectionParams params = CLClientManager.getParams();
		Uri.Builder builder = Uri.parse(params.getHostURL()).buildUpon();
		builder.appendPath("ServletIBMCloudKeyValue");
		ServerConnection connection = new ServerConnection(builder.build().toString(), 60000);
		synchronized (mConnections) {
			mConnections.add(connection);
		}
		return connection;
	
	}
	
	private void removeConnection(ServerConnection connection) {
		if (connection != null) {
			synchronized(mConnections) {
				mConnections.remove(connection);
			}
		}
	}
}
