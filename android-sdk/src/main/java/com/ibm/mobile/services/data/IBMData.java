/*
 * Keeps one shared data-service manager that owns a message connection, a SQLite local store and a
 * queue of pending request messages keyed by their environment. initializeService creates the
 * instance once, fills in the base URL and app id, and then calls init. init starts the connection
 * and the seconds timer and reloads pending objects from the local store. processQueue sends each
 * unsent queued message, and replies come back through receivedMessage, which removes the matching
 * entry and hands the payload or an error to its callback. When the connection is lost, unsent
 * messages are failed, the queue is emptied and a reconnect is scheduled.
 */
package com.ibm.mobile.services.data;

import android.content.Context;
import android.os.Handler;

import com.ibm.mobile.services.core.internal.IBMBluemixConfig;
import com.ibm.mobile.services.core.internal.IBMLogger;
import com.ibm.mobile.services.core.service.IBMBluemixService;
import com.ibm.mobile.services.data.internal.Connection;
import com.ibm.mobile.services.data.internal.DataServiceEnvironmentFactory;
import com.ibm.mobile.services.data.internal.DataServiceInstance;
import com.ibm.mobile.services.data.internal.DataServiceInternal;
import com.ibm.mobile.services.data.internal.DataServiceMessage;
import com.ibm.mobile.services.data.internal.DataServiceObjectInternal;
import com.ibm.mobile.services.data.internal.IBMDataDelegate;
import com.ibm.mobile.services.data.internal.PelmeRixImpl;
import com.ibm.mobile.services.data.internal.JSONCallback;
import com.ibm.mobile.services.data.internal.Message;
import com.ibm.mobile.services.data.internal.MessageAdapter;
import com.ibm.mobile.services.data.internal.SendCallbacks;
import com.ibm.mobile.services.data.internal.localstore.BaasSqliteClientAdpater;
import com.ibm.mobile.services.data.internal.utils.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A collection of utility functions for controlling, monitoring, and configuring the IBM Data service.
 * 
 * The shared instance must be initialized with {@link #initializeService()} before you can use the IBM Data service.
 * Only the first call creates the instance; later calls return it.
 *  
 */
public class IBMData extends IBMBluemixService {
	private static final String TAG = "DataServicePlugin";
	
	private static final String CONTEXT_ROOT = "/data";
	private static final String MBaaS_Category_FOUNDATION = "MBaaS_Foundation";
	/**
	 * Set once by initializeService to the object returned by getSingleton, so the public service
	 * and the manager are one object sharing one connection and queue.
	 */
	private static IBMData instance = null;


	/**
	 * Delay in seconds before lostConnection retries connect; it is multiplied by 1000 when
	 * posted.
	 */
	private static final int TIME_DELAY_CONNECTION_RETRY = 10;
	/**
	 * Per-send timeout in milliseconds passed to Connection.send; on a timeout the message is
	 * resent with this same value.
	 */
	private static final long DEFAULT_SEND_TIMEOUT = 10*1000;
	
	/**
	 * Traffic counters that map a category name to a map of event name to running total, both kept
	 * in insertion order. Access is guarded by locking on this map.
	 */
	private final LinkedHashMap<String, Map<String, Long>> mEventCatDict = new LinkedHashMap<String, Map<String, Long>>();

	private static PelmeRixImpl mSingleton = null;
	private IBMDataDelegate mDelegate;
	private String mSessionId;
	private boolean mConnected;
	/**
	 * Seconds the connection has been up, incremented once a second by the timer and copied onto
	 * each message when it is sent.
	 */
	private long mConnectedSeconds;
	private Timer mConnectedTimer;
	private Connection<Message> mConnection;
	private Context mAndroidAppContext;
	private BaasSqliteClientAdpater mSqliteJsonAdapter;
	// enables the local store feature and the sqlite adapter
    private boolean useLocalStore_ = true;
    private String appId;
    private String mClientId;
    private String baseUrl;


	protected final Map<String, DataServiceInstance> mServices = new HashMap<String, DataServiceInstance>();
	/**
	 * Requests waiting for a reply, keyed by the environment object that receivedMessage matches
	 * against. Insertion order sets the send order in processQueue, and access is locked on the
	 * map itself.
	 */
	protected final LinkedHashMap<Object, DataServiceMessage> mMessages = new LinkedHashMap<Object, DataServiceMessage>();
	protected final DataServiceEnvironmentFactory mEnvironmentFactory = new DataServiceEnvironmentFactory();


	/**
	 * Only reads the optional endpoint override. If it is missing or unreadable, baseUrl stays
	 * null and initializeService later sets it to the BaaS URL plus /data.
	 */
	protected IBMData() {
		// the settings are those of IBMData, also for the manager that subclasses it
		JSONObject params = IBMBluemixConfig.getInstance().getPluginConfigurationSettings(IBMData.class.getCanonicalName());
		if (params != null) {
			final String endpointField = "endpoint";
			if (params.has(endpointField)) {
				try {
					baseUrl = params.getString(endpointField);
				} catch (JSONException e) {
					IBMLogger.w(TAG, String.format(Messages.errorReadingEndpointParam, e));
				}
			}
		}
	}

	/**
	 * Initializes the IBM Data service.
	 * 
	 * @return the newly initialized instance of IBMData
	 */
	public static synchronized IBMData initializeService() {
		return initializeService(null);
	}

	/**
	 * Initializes the IBM Data service with the provided configuration parameters.
	 * 
	 * @param configParams
	 *          a Map of configuration parameters
	 *          
	 * @return the newly initialized instance of IBMData
	 */
	public static synchronized IBMData initializeService(Map<String, String> configParams) {
		if (instance == null) {
			// the service is the manager itself, which holds the connection and the local store
			instance = getSingleton();

			IBMBluemixConfig config = IBMBluemixConfig.getInstance();

			if (instance.baseUrl == null) {
				instance.baseUrl = config.getBaaSUrl() + CONTEXT_ROOT;
			}

            // An app id that cannot be read is replaced by a random UUID, so the client key and
            // the connection still get a value; the error is only logged.
            try {
                instance.appId = config.getApplicationId();
            } catch (RuntimeException ex) {
                instance.appId = UUID.randomUUID().toString();

                IBMLogger.e(TAG, Messages.errorNoAppId);
            }

			// This is the same object as instance, so init runs on the service itself. It must
			// come after baseUrl and appId are set, since it takes them as arguments.
			PelmeRixImpl mgr = IBMData.getSingleton();
            mgr.init(config.getContext(), instance.getBaseUrl(), instance.appId, instance.getAppKey(), configParams);

            instance.logInitSuccess();
        }

		return instance;
	}

	/**
	 * Gets the singleton IBM MBaaS manager instance, creating it on first use.
	 *          
	 * @return the MBaaS manager instance
	 */
	public static synchronized PelmeRixImpl getSingleton(){
		if (mSingleton == null) {
			mSingleton = new PelmeRixImpl();
		}
		return mSingleton;
	}

	/**
	 * Gets the shared instance of IBMData.  This object will only exist if it has already been 
	 * previously initialized using the {@link #initializeService} method.
	 * 
	 * @return an instance of IBMData
	 */
	public static synchronized IBMData getService() {
		if (instance == null) {
			throw new RuntimeException("IBMData was not initialized.  Please call IBMData.initializeService().");
		}
		return instance;
	}

	/**
	 * Gets the base URL for the IBM MBaaS service.
	 * 
	 * @return the base URL.
	 */
	private String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * Gets the app id for the IBM MBaaS service.
	 * 
	 * @return the app id.
	 */
	private String getAppId() {
		return appId;
	}

	/**
	 * 
	 * @return a generated client key made of the app id and a random number
	 */
	private String getAppKey() {
		// The client id is generated once and then reused. With start 100000000 and range
		// 900000000, a nextDouble below 1 keeps the number at nine digits, which fits in an int.
		// For example, 0.5 gives 450000000 + 100000000 = 550000000 and the key appId-550000000.
		if (mClientId == null){
			long start = 100000000;
			long end   = 999999999;
			Random random = new Random();
			long range = end - start + 1;
			long fraction = (long)(range * random.nextDouble());
			int randomNumber =  (int)(fraction + start);
			
			mClientId = getAppId() + "-" + Integer.toString(randomNumber);
		}
			
		return mClientId;
	}

	/**
	 * Get a DataServiceInstance, given its name.  If no service with the
	 * specified name is registered, this method will return null.
	 * 
	 * @param serviceName
	 *          name of the service to get a DataServiceInstance object for.
	 * 
	 * @return a DataServiceInstance for the specified service.
	 */
	public DataServiceInstance serviceByName(String serviceName) {
		synchronized (mServices) {
			return mServices.get(serviceName);
		}
	}

	public void setDelegate(IBMDataDelegate delegate) {
		mDelegate = delegate;
	}

	public Context getAndroidContext(){
		return mAndroidAppContext;
	}

	/*
	 * Save pending object and other SDK states to local storage.
	 */
	public synchronized void saveSDKState() {
		// Old persisted objects are cleared first, so afterwards the store holds only what is
		// pending now. A failed clear is logged and the write still happens.
		if(useLocalStore_ && mSqliteJsonAdapter != null) {
			DataServiceInternal dsInternal = DataServiceInternal.getSingleton();
			try {
				DataServiceObjectInternal.clearLocalPersistence();
			} catch (IBMDataException e) {
				IBMLogger.d("PelmeRixImpl->savePendingObjects(ctx)", e.getMessage());
			}

			dsInternal.writePendingObjectsToLocalStore(this, false);

		}

	}

	/**
	 * Releases the local store, the connection and the timer and drops the context. Because
	 * mConnection is reset to null, a later init builds a new connection.
	 */
	public synchronized void stop() {
		if(mSqliteJsonAdapter != null){
		    mSqliteJsonAdapter.stop();
		}
		
		if (null != mConnection) {
			mConnection.stop();
			mConnection = null;
		}

		connectionTimerStop();
			
		mAndroidAppContext = null;
	}

	public synchronized void init(Context context, String url, String appId, String appKey, Map<String, String> configParams) {
		this.mAndroidAppContext = context;
		// The connection is created and started only once; a repeated init just replaces the
		// context and reopens the local store. Every incoming message is routed to
		// receivedMessage.
		if (null == mConnection) {
			mConnection = new Connection<Message>(url, appId, appKey, configParams, new MessageAdapter()) {
				@Override
				protected void handle(Message msg) {
					IBMData.this.receivedMessage(msg);
				}};
	
				mConnection.start();
				// The timer starts here only if a session already exists and is connected;
				// otherwise connectionTimerStart just stops any timer.
				connectionTimerStart();
		}
		if(useLocalStore_){
			initSqliteAdapter(context);
			DataServiceInternal dsInternal = DataServiceInternal.getSingleton();
			// Pending objects saved by saveSDKState are read back only after the adapter exists,
			// so initSqliteAdapter must run first.
			dsInternal.readPendingObjectsFromLocalStore(this, false);
		}
	}

	public BaasSqliteClientAdpater getSQLiteAdapter() {
		return mSqliteJsonAdapter;

	}

	private void initSqliteAdapter(Context context) {
	    IBMBluemixConfig config = IBMBluemixConfig.getInstance();
      	String appId = config.getApplicationId();
    	String shortAppId = convertAppid(appId, 16);
    	// The database name is LS_ plus the app id as reduced by convertAppid, so each app id gets
    	// its own store.
    	String dbName = "LS_" + shortAppId;
		mSqliteJsonAdapter = BaasSqliteClientAdpater.getInstance(context, dbName, appId);
	}


	@SuppressWarnings("boxing")
	protected void event(String event, String cat, int count) {
		synchronized (mEventCatDict) {
			Map<String, Long> dict = mEventCatDict.get(cat);
			if (dict == null) {
				dict = new LinkedHashMap<String, Long>();
				mEventCatDict.put(cat, dict);
			}

			Long eventNumber = dict.get(event);
			if (eventNumber == null)
				eventNumber = new Long(0);

			long n = eventNumber;
			n += count;
			dict.put(event, n);
		}
	}




	/**
	 * Connects first when there is no session or no connection, and connect calls back here once
	 * connected. Otherwise it works on a snapshot of keys, so the lock is not held while sending,
	 * and it skips entries already removed by a reply. It sends only messages whose sent timestamp
	 * is still 0, stamping them first so later passes do not send them again.
	 */
	protected void processQueue() {
		long now = System.currentTimeMillis();

		if (mSessionId == null || ! mConnected) {
			connect();
		} else {
			List<Object> keys = null;
			synchronized (mMessages) {
				keys = new ArrayList<Object>(mMessages.keySet());
			}
			for (final Object key : keys) {
				final DataServiceMessage msg;
				synchronized (mMessages) {
					msg = mMessages.get(key);
					if (msg == null)
						continue;
				}
				if (msg.getTimestampSent() == 0) {
					msg.setTimestampSent(now);
					msg.setConnectedTimestamp(mConnectedSeconds);
					event("MSG_SENT", MBaaS_Category_FOUNDATION, 1);
					if (mConnection != null) {
						mConnection.send(msg.getMessage(), DEFAULT_SEND_TIMEOUT, new SendCallbacks<Message>() {

							public void onSent(Message message) {
								long then = System.currentTimeMillis();
								event("MSG_ACK", MBaaS_Category_FOUNDATION, 1);
								msg.setTimestampAck(then);
							}

							public void onError(Message message, Throwable error) {
								try {
									// Errors of any other type are wrapped by throwing and
									// catching, so the callback always receives an
									// IBMDataException.
									if ( ! (error instanceof IBMDataException)) {
										throw new IBMDataException(error);
									}
									if (msg.getCallback() != null) {
										msg.getCallback().onError(msg, (IBMDataException)error);
									}
								} catch (IBMDataException err) {
									if (msg.getCallback() != null) {
										msg.getCallback().onError(msg, err);
									}
								}
							}

							// A timeout resends the same message with the same timeout and these
							// callbacks, repeating until it is sent or fails.
							public void onTimeout(Message msg, long timeout) {
								mConnection.send(msg, timeout, this);
							}});
					}
				}
			}
		}
	}

	/**
	 * With a live session it returns at once; with a session that is no longer connected it first
	 * runs lostConnection and then continues. It marks the connection up with a fixed session id,
	 * starts the seconds timer and drains the queue.
	 */
	protected void connect() {
		if (mSessionId != null){
			if (mConnected) {
				return;
			}
			lostConnection();
		}
		
		if (! mConnected) {
			mConnected = true;
			mSessionId = "12345";
			connectionTimerStart();
			processQueue();
		}
	}

	/**
	 * Fails every unsent queued message with MBISTAT_REQUEST_NOT_SENT_NO_CONNECTION and schedules
	 * connect after TIME_DELAY_CONNECTION_RETRY seconds. new Handler() binds to the calling
	 * thread's Looper, so this must run on a thread that has one.
	 */
	private void lostConnection() {
		if (mSessionId != null) {
			mSessionId = null;
			event("LOST_CONNECTION", MBaaS_Category_FOUNDATION, 1);
		}
		mConnected = false;
		connectionTimerStop();
		flushAllUnsentEntries("Lost connection to server");
		Handler handler = new Handler();
		handler.postDelayed(new Runnable(){
			public void run() {
				IBMData.this.connect();
			}}, TIME_DELAY_CONNECTION_RETRY*1000);
	}

	private void connectionTimerStop() {
		if (mConnectedTimer != null) {
			mConnectedTimer.cancel();
			mConnectedTimer.purge();
			mConnectedTimer = null;
		}
	}

	/**
	 * Replaces any running timer with one that ticks every 1000 ms from now. Each tick adds a
	 * second while connected and stops the timer once the session or the connection is gone.
	 */
	private void connectionTimerStart() {
		if (mSessionId != null && mConnected) {
			connectionTimerStop();
			mConnectedTimer = new Timer();
			mConnectedTimer.schedule(new TimerTask(){
				@Override
				public void run() {
					if (IBMData.this.mSessionId != null && IBMData.this.mConnected){
						IBMData.this.mConnectedSeconds++;
					} else {
						connectionTimerStop();
					}
				}}, 0, 1000);
		} else {
			connectionTimerStop();
		}
	}


	/**
	 * The whole queue is cleared, including messages already sent and awaiting a reply, but only
	 * unsent messages get an error callback. Replies to the dropped sent messages later count as
	 * unmatched.
	 */
	private void flushAllUnsentEntries(String reason) {
		List<DataServiceMessage> messages = null;
		synchronized (mMessages) {
			messages = new ArrayList<DataServiceMessage>(mMessages.values());
			mMessages.clear();
		}
		JSONCallback cb;
		for (DataServiceMessage msg : messages) {
			if (msg.getTimestampSent() == 0) {
				event("MSG_NO_CONNECTION", MBaaS_Category_FOUNDATION, 1);
				cb = msg.getCallback();
				sendErrorType(IBMDataException.MBISTAT_REQUEST_NOT_SENT_NO_CONNECTION, reason, msg, cb);
			}
		}
	}

	/**
	 * Matches a reply to its request by environment, taken from the header stack or, failing that,
	 * from the header. Status 0 is treated as 200; 200 and 409 both deliver the payload to
	 * onResult. Any other status goes to onError with the remote domain and the status as code.
	 * Replies with no environment, helo replies and replies with no pending entry are only
	 * counted.
	 */
	private void receivedMessage(Message message) {

		Object environment = message.getEnvironmentFromHeaderStack();
		if (environment == null) {
			environment = message.getEnvironmentFromHeader();
		}

		JSONObject payload = message.getPayload();
		event("MSG_RECV", MBaaS_Category_FOUNDATION, 1);


		if (environment == null)
			return;

		event("MSG_RESPONSES", MBaaS_Category_FOUNDATION, 1);

		int status = message.getStatus();
		if (status == 0) {
			status = IBMDataException.MBISTAT_OK;
		}

		// Filter out HELO messages

		if (environment instanceof String)
			if ("helo".equals(environment))
				return;

		// Ignore remaining messages not matching any pending message

		DataServiceMessage m = null;
		synchronized (mMessages) {
			m = mMessages.remove(environment);
		}
		if (m == null) {
			event("MSG_UNMATCHED_RESPONSES", MBaaS_Category_FOUNDATION, 1);
			return;
		}


		if (status != IBMDataException.MBISTAT_OK && status != IBMDataException.MBISTAT_CONFLICT) {
			try {
				throw new IBMDataException(IBMDataException.MBI_FOUNDATION_REMOTE, "", null, status);
			} catch (IBMDataException error) {
				if (m.getCallback() != null) {
					m.getCallback().onError(m, error);
				}
			}
		} else {
			if (m.getCallback() != null) {
				m.getCallback().onResult(m, payload);
			}
		}
	}

	/**
	 * Builds a local-domain exception carrying code and comment and passes it to cb when cb is not
	 * null.
	 */
	private static void sendErrorType(int code, String comment, DataServiceMessage msg, JSONCallback cb) {
		try {
			throw new IBMDataException(IBMDataException.MBI_FOUNDATION, comment, null, code);
		} catch (IBMDataException error) {
			if (cb != null) {
				cb.onError(msg, error);
			}
		}
	}


	/**
	 * Removes every character other than letters, digits and underscore, then keeps at most
	 * truncateLen characters. For example, ab-cd.ef becomes abcdef, and a 20-character result is
	 * cut to its first 16.
	 */
	private String convertAppid(String rawAppId, int truncateLen) {
        String newAppId = rawAppId.replaceAll("[^A-Za-z0-9_]", "");
        int len = newAppId.length();

        if (len > truncateLen)
            newAppId = newAppId.substring(0, truncateLen);

        return newAppId;
    }


}
