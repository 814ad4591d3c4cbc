/*
 * Background thread that owns one MQTT client. It connects to the broker, subscribes to file and
 * key-value change and delete notifications for the user and app, and then serves a queue of
 * publish and subscribe requests until stopped. Other threads enqueue requests through publish and
 * subscribe, which add to mRequestQueue under its lock and wake the worker; waitForRequest blocks
 * on that same lock. Incoming messages and all error callbacks run on a ten-thread executor, so
 * broker callbacks return quickly. stopExecution sets the stop flag, drains the queue, joins the
 * thread and shuts the executor down, and start calls it before creating a fresh executor.
 */
package com.ibm.mobile.services.data.internal;

import com.ibm.mobile.services.core.internal.IBMLogger;
import com.ibm.mobile.services.data.IBMDataFileException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDefaultFilePersistence;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;

final class CLMessageQueueThread extends Thread {
	private static final String TAG = CLMessageQueueThread.class.getSimpleName();
	
	/**
	 * QoS 1, at-least-once delivery, is used for every publish and subscribe.
	 */
	private static final int QOS = 1;
	/**
	 * Volatile because stopExecution and the connectionLost task write it while the worker loop
	 * reads it.
	 */
	private volatile boolean mStopped;
	private final ConnectionParams mParams;
	private final HandlerDelegate mHandlerDelegate;
	private final ICLMQCallback mCallback;
	private final String mPersistenceDir;
	
	public static interface ICLMQCallback {
		void onConnectError(IBMDataFileException e);
		void onDisconnectError(IBMDataFileException e);
	}
	
	/**
	 * One queued request: a SUBSCRIBE carries only a topic, and a PUBLISH also carries a string
	 * payload.
	 */
	private static final class RequestData {
		private static enum RequestType {
			PUBLISH,
			SUBSCRIBE
		};
		
		private final RequestType mType;
		private final String mTopic;
		private final String mPayload;
		
		RequestData(String topic) {
			mType = RequestType.SUBSCRIBE;
			mTopic = topic;
			mPayload = null;
		}
		
		RequestData(String topic, String payload) {
			mType = RequestType.PUBLISH;
			mTopic = topic;
			mPayload = payload;		
		}
		
		String getTopic() {
			return mTopic;
		}
		
		/**
		 * The payload is sent as UTF-16 bytes, matching how the CLMessage subclasses decode
		 * received payloads.
		 */
		byte[]getPayload() throws UnsupportedEncodingException {
			return mPayload.getBytes("UTF-16");
		}
		
		boolean isPublish() {
			return RequestType.PUBLISH == mType;
		}
		
		boolean isSubscribe() {
			return RequestType.SUBSCRIBE == mType;
		}
	};
	
	/**
	 * Shared between callers and the worker; every access synchronizes on the list itself, which
	 * is also the monitor for wait and notify.
	 */
	private ArrayList<RequestData> mRequestQueue = new ArrayList<RequestData>();
	private MqttClient mClient;
	private ExecutorService mExecutor;
	
	CLMessageQueueThread(ConnectionParams params, String persistenceDir, ICLMQCallback callback) {
		super("Client Mqtt Thread");
		mHandlerDelegate = new HandlerDelegate();
		mParams = params;
		mPersistenceDir = persistenceDir;
		mCallback = callback;
	}
	
	@Override
	public void start() {
		// Clears any earlier executor and queue first, so requests queued before start are
		// discarded; the stop flag is reset only afterwards.
		stopExecution();
		mStopped = false;
		mExecutor = Executors.newFixedThreadPool(10);
		super.start();
	}
	
	@Override
	public void run() {	    	
		try {
			// The inner try turns any Throwable from setup into IBMDataFileException, so the outer
			// catch handles a single exception type.
			try {
				// Broker URL, with file persistence in mPersistenceDir
				StringBuffer brokerUrl = new StringBuffer();
				brokerUrl.append("tcp");
				brokerUrl.append("://");
				brokerUrl.append(mParams.getHost());
				brokerUrl.append(":");
				brokerUrl.append(mParams.getPort());
				mClient = new MqttClient(brokerUrl.toString(), mParams.getClientId(), new MqttDefaultFilePersistence(mPersistenceDir));
				mClient.setCallback(new MqttCallback() {

					@Override 
					public void connectionLost(final Throwable cause) {
						try {
							// If the executor has already been shut down, the submit is rejected
							// and the lost connection goes unreported.
							mExecutor.submit(new Runnable() {

								@Override
								public void run() {
									try {
										// In case of conection lost we should clean all the internal data
										// in this class including queue of pending registration method calls
										mClient = null;	
										mStopped = true;
										synchronized (mRequestQueue) {
											mRequestQueue.clear();
											mRequestQueue.notify();
										}
										throw new IBMDataFileException("com.ibm.cloud.mqtt", cause);
									} catch (IBMDataFileException e) {
										if (mCallback != null) {
											mCallback.onConnectError(e);
										}
									}
								}
							});
						} catch(RejectedExecutionException error) {
							
						}	
						
					}

					@Override
					public void messageArrived(final MqttTopic tp, final MqttMessage message) throws Exception {
						try {
							mExecutor.submit(new Runnable() {

								@Override
								public void run() {
									try {
										try {
											if (mHandlerDelegate != null) {
												CLMessage msg;
												String name = tp.getName();
												// A topic containing "/KeyValues/" after its first
												// character becomes a CLMessageKeyValue, "/files/" a
												// CLMessageFile, and anything else a plain
												// CLMessage. For example,
												// u/a/c/KeyValues/notifyClientDelete is routed as a
												// CLMessageKeyValue.
												if (name.indexOf(new StringBuffer("/").append(CLMessageQueueActions.MQ_ACTION_KEYVALUES).append("/").toString()) > 0) {
													msg = new CLMessageKeyValue(tp.getName(), message.getPayload());
												}
												else if (name.indexOf(new StringBuffer("/").append(CLMessageQueueActions.MQ_ACTION_FILES).append("/").toString()) > 0) {
													msg = new CLMessageFile(tp.getName(), message.getPayload());
												}
												else {
													msg = new CLMessage(tp.getName(), message.getPayload());
												}
												mHandlerDelegate.onMessageArrived(msg);
											}
										}
										catch (Throwable e) {
											throw new IBMDataFileException("com.ibm.cloud.mqtt", e);
										}
									} catch(final IBMDataFileException error) {
										// Handler failures go to the server connection manager's
										// delegate on the UI thread, not through mCallback.
										CLClientManager.runOnUiThread(new Runnable() {

											@Override
											public void run() {
												ServerConnectionManager connManager = CLClientManager.getServerConnectionManager();
												if (connManager.getDelegate() != null) {
													connManager.getDelegate().onError(error);
												}
											}
											
										});
									}
								}
							});
						} catch(RejectedExecutionException error) {
							
						}
						
					}

					@Override
					public void deliveryComplete(MqttDeliveryToken token) {
						IBMLogger.d(TAG, "Delivery Complete token: " + token);
					}});
				
		        // Connect to the MQTT Server
				final MqttConnectOptions conOpt = new MqttConnectOptions();
		        // Preserve this connection even when application is killed
				conOpt.setCleanSession(false);
				// With cleanSession false the broker keeps this client id's subscriptions and its
				// queued QoS 1 messages across reconnects.
				mClient.connect(conOpt);
				
				// These subscriptions go through the request queue, so the loop below sends them
				// only after connect succeeds. Topics have the form
				// userId/appId/+/files/notifyClientChange, where + matches any single level.
				subscribe(new StringBuffer().append(mParams.getUserId()).append("/")
				                            .append(mParams.getAppId()).append("/")
				                            .append("+/")
				                            .append(CLMessageQueueActions.MQ_ACTION_FILES).append("/")
				                            .append(CLMessageQueueActions.MQ_ACTION_NOTIFY_CLIENT_CHANGE)
				                            .toString());
				
				subscribe(new StringBuffer().append(mParams.getUserId()).append("/")
		                                    .append(mParams.getAppId()).append("/")
		                                    .append("+/")
		                                    .append(CLMessageQueueActions.MQ_ACTION_FILES).append("/")
		                                    .append(CLMessageQueueActions.MQ_ACTION_NOTIFY_CLIENT_DELETE)
		                                    .toString());
				
				subscribe(new StringBuffer().append(mParams.getUserId()).append("/")
                                            .append(mParams.getAppId()).append("/")
                                            .append("+/")
                                            .append(CLMessageQueueActions.MQ_ACTION_KEYVALUES).append("/")
                                            .append(CLMessageQueueActions.MQ_ACTION_NOTIFY_CLIENT_CHANGE)
                                            .toString());
				
				subscribe(new StringBuffer().append(mParams.getUserId()).append("/")
                                            .append(mParams.getAppId()).append("/")
                                            .append("+/")
                                            .append(CLMessageQueueActions.MQ_ACTION_KEYVALUES).append("/")
                                            .append(CLMessageQueueActions.MQ_ACTION_NOTIFY_CLIENT_DELETE)
                                            .toString());
			}
			catch (Throwable e) {
				throw new IBMDataFileException("com.ibm.cloud.mqtt", e);
			}
		}
		catch (final IBMDataFileException e) {
			// On setup failure the error is reported and run returns before the request loop, so
			// no disconnect is attempted.
			try {
				mExecutor.submit(new Runnable() {

					@Override
					public void run() {
						if (mCallback != null) {
							mCallback.onConnectError(e);
						}	
					}
				});
			} catch(RejectedExecutionException error) {
				
			}
			return;
		}
		
		// Process queued publish and subscribe requests
		while (!isStopped()) {
			// Null comes back only once the stop flag is set.
			RequestData requestData = waitForRequest();
			if (requestData != null) {
				// connectionLost nulls mClient, and the loop then ends before using it.
				if (mClient == null) {
					break;
				}
				try {
					try {
						// Creating and publishing
						if (requestData.isPublish()) {
							MqttTopic topic = mClient.getTopic(requestData.getTopic());
							MqttMessage message = new MqttMessage(requestData.getPayload());
							message.setQos(QOS);
							topic.publish(message);
						}
						else if (requestData.isSubscribe()) {
							mClient.subscribe(requestData.getTopic(), QOS);
						}
					}
					catch (Throwable e) {
						throw new IBMDataFileException("com.ibm.cloud.mqtt", e);
					}
				}
				catch (final IBMDataFileException e) {
					try {
						mExecutor.submit(new Runnable() {

							@Override
							public void run() {
								if (mCallback != null) {
									mCallback.onConnectError(e);
								}	
							}
						});
					} catch(RejectedExecutionException error) {
						
					}
					// Any publish or subscribe failure ends the loop and moves on to disconnect.
					break;
				}
			}
		}
		// Disconnect from the MQTT Server
		try {
			try {
				if(mClient != null) {
					mClient.disconnect();
				}
			}
			catch (Throwable e) {
				throw new IBMDataFileException("com.ibm.cloud.mqtt", e);
			}
			finally {
				// The client reference is cleared even when disconnect throws.
				mClient = null;
			}
		}
		catch (final IBMDataFileException e) {
			try {
				mExecutor.submit(new Runnable() {

					@Override
					public void run() {
						if (mCallback != null) {
							mCallback.onDisconnectError(e);
						}	
					}
				});
			} catch(RejectedExecutionException error) {
				
			}
		}
    } // End of run()
	
	/**
	 * The flag and notify must come before join; otherwise the worker could stay blocked in wait
	 * and join would not return. The executor is shut down only after the thread ends, so
	 * callbacks the worker submits while finishing are still accepted, and awaitTermination with
	 * Long.MAX_VALUE nanoseconds waits for them. Interrupts during either wait are swallowed.
	 */
	void stopExecution() {
		if(isAlive()) {
			IBMLogger.d(TAG, "Stopping Thread " + getName());
		}
		
		mStopped = true;
		// Notify to free the queue
		synchronized(mRequestQueue) {
			mRequestQueue.clear();
			mRequestQueue.notify();
		}
		
		// Wait for the thread to end if it is still running
		try {
			if(isAlive()) {
				join();
			}
		} catch (InterruptedException e) {
		}
		
		try {
			if (mExecutor != null && !mExecutor.isShutdown()) {
				mExecutor.shutdown();
				mExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
			}
		} catch (InterruptedException e) {
		}
	}
	
	/**
	 * May be called from any thread; the worker handles requests in FIFO order. Requests added
	 * after stopping stay unprocessed.
	 */
	void publish(String topicName, String payload) {
		synchronized(mRequestQueue) {
			mRequestQueue.add(new RequestData(topicName, payload));
			mRequestQueue.notify();
		}
	}
	
	void subscribe(String topicName) {
		synchronized(mRequestQueue) {
			mRequestQueue.add(new RequestData(topicName));
			mRequestQueue.notify();
		}
	}
	
	private boolean isStopped() {
		return mStopped;
	}
	
	/**
	 * Blocks until a request arrives or the stop flag is set, returning the oldest request or null
	 * once stopped. Each wake re-checks both conditions, so spurious wakeups and interrupts simply
	 * re-enter wait.
	 */
	private RequestData waitForRequest() {
		// If nothing in the queue. Let this thread sleep to save precious CPU resources
		synchronized(mRequestQueue) {
			while (!isStopped()) {
				if(!mRequestQueue.isEmpty()) {
					RequestData data = mRequestQueue.get(0);
					mRequestQueue.remove(0);
					return data;
				}
				try {
					mRequestQueue.wait();
				} catch (InterruptedException e) {
				}
			}
			return null;
		}
	}
}
