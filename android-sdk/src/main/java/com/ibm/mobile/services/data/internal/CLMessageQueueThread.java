package com.ibm.mobile.services.data.internal;

import android.util.Log;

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
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

final class CLMessageQueueThread extends Thread {

	/**
	 * Callback interface
	 */
	public interface ICLMQCallback {
		void onConnectError(IBMDataFileException error);

		void onDisconnectError(IBMDataFileException error);
	}

	/**
	 * Request data class
	 */
	private static final class RequestData {

		/** <u:p>
		 * Constructor.
		 * @param topic The topic name.
		 *  @</u:p> */
		RequestData(String topic) {
			mType = RequestType.SUBSCRIBE;
			mTopic = topic;
			mPayload = null;
		}

		/** <u:p>
		 * Constructor.
		 * @param topic The topic name.
		 * @param payload The payload.
		 *  @</u:p> */
		RequestData(String topic, String payload) {
			mType = RequestType.PUBLISH;
			mTopic = topic;
			mPayload = payload;
		}

		/** <u:p>
		 * Returns the topic.
		 * @return The topic.
		 *  @</u:p> */
		String getTopic() {
			return mTopic;
		}

		/** <u:p>
		 * Returns the payload.
		 * @return The payload.
		 *  @</u:p> */
		byte[] getPayload() throws UnsupportedEncodingException {
			return mPayload.getBytes("UTF-16");
		}

		/** <u:p>
		 * Test whether is a publish request.
		 * @return Returns true for publish requests.
		 *  @</u:p> */
		boolean isPublish() {
			return RequestType.PUBLISH == mType;
		}

		/** <u:p>
		 * Test whether is a subscribe request.
		 * @return Returns true for subscribe requests.
		 *  @</u:p> */
		boolean isSubscribe() {
			return RequestType.SUBSCRIBE == mType;
		}

		/**
		 * A request type.
		 */
		private static enum RequestType {
			PUBLISH, SUBSCRIBE
		}

		/** 
		 * The request type.
		 */
		private final RequestType mType;

		/** <u:p>
		 * The topic name.
		 *  @</u:p> */
		private final String mTopic;

		/** <u:p>
		 * The payload.
		 *  @</u:p> */
		private final String mPayload;

	}

	/**
	 * Constructor.
	 * @param connectionParams The connection parameters.
	 * @param persistenceDir The persistence and cache directory.
	 */
	CLMessageQueueThread(ConnectionParams connectionParams,
			String persistenceDir, ICLMQCallback callback) {
		super("Client Mqtt Thread");
		mHandlerDelegate = new HandlerDelegate();
		mParams = connectionParams;
		mPersistenceDir = persistenceDir;
		mCallback = callback;
	}

	/**
	 * Start the thread.
	 */
	@Override
	public void start() {
		// Stop a running thread
		stopExecution();

		// Create new run flag
		mStopped = false;
		
		//Create queue processing threads pool
		mExecutor = Executors.newFixedThreadPool(10);

		// Start the thread and get to work
		super.start();
	}

	/**
	 * Main thread execution method.
	 */
	@Override
	public void run() {
		// Initialize the connection
		try {
			try {
				//Create the mqtt client
				StringBuffer brokerUrl = new StringBuffer();
				brokerUrl.append(ConnectionParams.PROTOCOL);
				brokerUrl.append("://");
				brokerUrl.append(mParams.getHost());
				brokerUrl.append(":");
				brokerUrl.append(mParams.getPort());
				mClient = new MqttClient(brokerUrl.toString(),
						mParams.getClientId(),
						new MqttDefaultFilePersistence(mPersistenceDir));
				// Set callback for incoming messages
				mClient.setCallback(new MqttCallback() {
					@Override
					public void connectionLost(final Throwable cause) {
						try {
							mExecutor.submit(new Runnable() {
								@Override
								public void run() {
									try {
										mClient = null;
										mStopped = true;
										synchronized (mRequestQueue) {
											//clear all other message not to process
											mRequestQueue.clear();
											//notify thread to remove the waiting state and stop execution
											mRequestQueue.notify();
										}
										throw new IBMDataFileException(
												"com.ibm.cloud.mqtt",
												cause);
									} catch (IBMDataFileException e) {
										if (mCallback != null) {
											mCallback.onConnectError(e);
										}
									} 
								}
							});
						} catch (RejectedExecutionException error) {
							return;
						}
					}

					@Override
					public void messageArrived(final String topic,
							final MqttMessage message) throws Exception {
						try {
							mExecutor.submit(new Runnable() {
								@Override
								public void run() {
									try {
										// Call on delegate
										try {
											if (mHandlerDelegate != null) {
												String name = topic;
												CLMessage msg = null;
												
												if (name.indexOf(new StringBuffer(
														"/")
														
														.append(
																"KeyValues")
																.append(
																	"/").toString()) > 0) {
													msg = new CLMessageKeyValue(
															topic,
															message.getPayload());
												} else if (name.indexOf(
														 new StringBuffer(
																"/")				
																.append(
															"files")
															.append(
															"/").toString()) > 0) {
													msg = new CLMessageFile(topic, message
															.getPayload());
												} else {
													msg = new CLMessage(topic, message
															.getPayload());
												}
												//Call delegate
												mHandlerDelegate.onMessageArrived(msg);
											}
										} catch (Throwable e) {
											throw new IBMDataFileException(
													"com.ibm.cloud.mqtt",
													e);
										}
									} catch (final IBMDataFileException error) {
										CLClientManager
												.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														ServerConnectionManager connManager = CLClientManager
																.getServerConnectionManager();
														if (connManager
																.getDelegate() != null) {
															connManager
																	.getDelegate()
																	.onError(error);
														}
													}
												});
									}
								}
							});
						} catch (RejectedExecutionException error) {
							return;
						}
					}

					@Override
					public void deliveryComplete(IMqttDeliveryToken token) {
						Log.d(TAG, "Delivery Complete token: " + token);
					}
				});;
				//execute connection
				MqttConnectOptions conOpt = new MqttConnectOptions();
				conOpt.setCleanSession(false);
				mClient.connect(conOpt);
				//subscribe to the change and delete topics of this user and application
				subscribe(new StringBuffer().append(mParams.getUserId())
				          .append("/").append(mParams.getAppId())
				          .append("/+/").append("files")
				          .append("/")
				          .append("notifyClientChange").toString());
				subscribe(new StringBuffer().append(mParams.getUserId())
				          .append("/").append(mParams.getAppId())
				          .append("/+/").append("files")
				          .append("/")
				          .append("notifyClientDelete").toString());
				subscribe(new StringBuffer().append(mParams.getUserId())
				          .append("/").append(mParams.getAppId())
				          .append("/+/").append("KeyValues")
				          .append("/")
				          .append("notifyClientChange").toString());
				subscribe(new StringBuffer().append(mParams.getUserId())
				          .append("/").append(mParams.getAppId())
				          .append("/+/").append("KeyValues")
				          .append("/")
				          .append("notifyClientDelete").toString());
			} catch (Throwable e) {
				throw new IBMDataFileException(
						"com.ibm.cloud.mqtt", e);
			}
		} catch (final IBMDataFileException e) {
			try {
				mExecutor.submit(new Runnable() {
					@Override
					public void run() {
						if (mCallback != null) {
							mCallback.onConnectError(e);
						}
					}
				});
			} catch (RejectedExecutionException error) {
				return;
			}
			return;
		}

		// Enter main loop and remain there until terminate is true
		while (isStopped() == false) {
			RequestData requestData = waitForRequest();
			if (requestData == null) {
				continue;
			}
			if (mClient == null) {
				break;
			}
			try {
				try {
					if (requestData.isPublish()) {
						MqttTopic topic = mClient.getTopic(requestData.getTopic());
						MqttMessage message = new MqttMessage(requestData.getPayload());
						message.setQos(QOS);
						topic.publish(message);
					} else if (requestData.isSubscribe()) {
						// Subscribe to topic
						mClient.subscribe(requestData.getTopic(),QOS);
					}
				} catch (Throwable e) {
					throw new IBMDataFileException(
							"com.ibm.cloud.mqtt", e);
				}
			} catch (final IBMDataFileException e) {
				try {
					mExecutor.submit(new Runnable() {
						@Override
						public void run() {
							if (mCallback != null) {
								mCallback.onConnectError(e);
							}
						}
					});
				} catch (RejectedExecutionException error) {
					break;
				}
				break;
			}
		}

		// Cleanup end execution
		
		// Disconnect connection
		try {
			try {
				if (mClient != null) {
					mClient.disconnect();
				}
			} catch (Throwable e) {
				throw new IBMDataFileException(
						"com.ibm.cloud.mqtt", e);
			} finally {
				// Clear references
				mClient = null;
			}
		} catch (final IBMDataFileException e) {
			try {
				mExecutor.submit(new Runnable() {
					@Override
					public void run() {
						if (mCallback != null) {
							mCallback.onDisconnectError(e);
						}
					}
				});
			} catch (RejectedExecutionException error) {
				return;
			}
		}
	}
	
	/** <u:p>
	 * Stop the thread execution.
	 *  @</u:p> */
	void stopExecution() {
		if (this.isAlive()) {
			Log.d(TAG, "Stopping Thread "
					+ this.getName());
		}
		mStopped = true;
		synchronized (mRequestQueue) {
			//clear all other message not to process
			mRequestQueue.clear();
			//notify thread to remove the waiting state and stop execution
			mRequestQueue.notify();
		}
		try {
			// Wait for thread to finish (die)
			if (this.isAlive()) {
				this.join();
			}
		} catch (InterruptedException e) {
			// Ignore
		}
		try {
			// Shut down the queue processor threads pool
			if (mExecutor != null && !mExecutor.isShutdown()) {
				mExecutor.shutdown();
				mExecutor.awaitTermination(Long.MAX_VALUE,
						TimeUnit.NANOSECONDS);
			}
		} catch (InterruptedException e) {
			// Ignore since we are cleaning up and exiting anyway.
		}
	}

	/** <u:p>
	 * Publish the specified topic with the specified payload.
	 * @param topicName The topic to publish.
	 * @param payload The payload.
	 *  @</u:p> */
	void publish(String topicName, String payload) {
		// Create request data
		synchronized (mRequestQueue) {
			mRequestQueue.add(new RequestData(topicName, payload));
			mRequestQueue.notify();
		}
	}

	/** <u:p>
	 * Subscribe the specified topics.
	 * @param topicName The topic to subscribe.
	 *  @</u:p> */
	void subscribe(String topicName) {
		// Create request data
		synchronized (mRequestQueue) {
			mRequestQueue.add(new RequestData(topicName));
			mRequestQueue.notify();
		}
	}
	/**
	 * Test execution stop flag.
	 * @return The stop flag.
	 */
	private boolean isStopped() {
		return mStopped;
	}
	
	/** <u:p>
	 * Wait for request data and return it.
	 * @return The next request data.
	 *  @</u:p> */
	private RequestData waitForRequest() {
		// Loop until a new request was found or we are asked to stop
		synchronized (mRequestQueue) {
			while (isStopped() == false) {
				// If there are request data's then get the first from the queue and
				// return its info.
				if (mRequestQueue.isEmpty() == false) {
					RequestData data = mRequestQueue.get(0);
					mRequestQueue.remove(0);
					return data;
				}
				// If there are no request data's then put thread into the
				// wait state.
				try {
					mRequestQueue.wait();
				} catch (InterruptedException e) {
					// Ignore
				}
			}
		}

		// Return a null-object
		return null;
	}
	
	/** <u:p>
	 * The quality of service used for all messages.
	 *  @</u:p> */
	private final static int QOS = 1;
	
	/** <u:p>
	 * The thread run flag.
	 *  @</u:p> */
	private volatile boolean mStopped;

	/**
	 * The mqtt client.
	 */
	private MqttClient mClient;

	/** <u:p>
	 * The connection parameters.
	 *  @</u:p> */
	private final ConnectionParams mParams;

	/** <u:p>
	 * The persistence and cache directory.
	 *  @</u:p> */
	private final String mPersistenceDir;

	/** <u:p>
	 * The handler delegate.
	 *  @</u:p> */
	private final HandlerDelegate mHandlerDelegate;
	
	/** 
	 * The queue processor threads pool.
	 */
	private ExecutorService mExecutor;
	
	private ArrayList<RequestData> mRequestQueue = new ArrayList<RequestData>();

	/**
	 * The logging tag.
	 */
	private static final String TAG = CLMessageQueueThread.class
			.getSimpleName();

	/**
	 * The error callback 
	 */
	private final ICLMQCallback mCallback;
}
