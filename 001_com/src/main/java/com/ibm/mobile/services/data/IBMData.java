/*
 * Holds the process-wide data service object. initializeService builds one instance, fills in its
 * base URL, application id and client id, and passes them to the shared PelmeRixImpl. Outgoing
 * DataServiceMessage entries wait in a queue keyed by an environment value. processQueue sends the
 * unsent ones over a Connection, and receivedMessage matches each reply by that same key, removes
 * the entry and calls its JSONCallback. A session id, a connected flag and a one-second timer
 * drive connect, lostConnection and a retry ten seconds later, while per-category counters record
 * sends, acknowledgements, replies and losses.
 */
package com.ibm.mobile.services.data;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.ibm.mobile.services.core.internal.PelmeRixConfig;
import com.ibm.mobile.services.core.service.PelmeRixService;
import com.ibm.mobile.services.data.internal.Connection;
import com.ibm.mobile.services.data.internal.DataServiceEnvironmentFactory;
import com.ibm.mobile.services.data.internal.DataServiceInstance;
import com.ibm.mobile.services.data.internal.DataServiceInternal;
import com.ibm.mobile.services.data.internal.DataServiceMessage;
import com.ibm.mobile.services.data.internal.DataServiceObjectInternal;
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

public class IBMData extends PelmeRixService {

	/**
	 * Seconds that lostConnection waits before calling connect again; it is multiplied by 1000 for
	 * postDelayed, so 10 becomes 10000 ms.
	 */
	private static final int TIME_DELAY_CONNECTION_RETRY = 10;
	/**
	 * Timeout in milliseconds for every send in processQueue; a timeout resends with the same
	 * value.
	 */
	private static final long DEFAULT_SEND_TIMEOUT = 10000;
	
	private static final String ENDPOINT_URL_PARAM_KEY = "endpoint";
	private static final String CONTEXT_ROOT = "/data";
	private static final String MBaaS_Category_FOUNDATION = "MBaaS_Foundation";
	
	/**
	 * Set once by initializeService and returned by getService, both synchronized on the class.
	 */
	private static IBMData instance = null;
	private static PelmeRixImpl mSingleton = null;
	protected final Map<String,DataServiceInstance> mServices = new HashMap<String,DataServiceInstance>();
	/**
	 * Outgoing messages keyed by the environment value their reply carries; insertion order makes
	 * processQueue walk them in queue order. An entry leaves only when a matching reply arrives or
	 * flushAllUnsentEntries clears the map.
	 */
	protected final LinkedHashMap<Object,DataServiceMessage> mMessages = new LinkedHashMap<Object,DataServiceMessage>();
	protected final DataServiceEnvironmentFactory mEnvironmentFactory = new DataServiceEnvironmentFactory();
	private static final String TAG = "DataServicePlugin";
	/**
	 * Counters per category, then per event name; see event.
	 */
	private final LinkedHashMap<String, Map<String,Long>> mEventCatDict = new LinkedHashMap<String,Map<String,Long>>();	
	private String mSessionId;
	private boolean mConnected;
	/**
	 * Seconds counted by the connection timer, stamped on each message as it is sent.
	 */
	private long mConnectedSeconds;
	private Timer mConnectedTimer;
	private String mLastSessionId;
	private String appId;
	private String baseUrl;
	private String mClientId;
	private Context mAndroidAppContext;
	private BaasSqliteClientAdpater mSqliteJsonAdapter;
	private boolean useLocalStore_ = true;
	private Connection<Message> mConnection;
	
	protected IBMData() {
		// params is inherited; an endpoint value there overrides the configured URL, and a read
		// failure only logs, leaving baseUrl null for initializeService to fill.
		if (params != null) {
			if (params.has(ENDPOINT_URL_PARAM_KEY)) {
	            try {
		    		this.baseUrl = params.getString(ENDPOINT_URL_PARAM_KEY);
				} catch (JSONException e) {
					Log.w(TAG, String.format(Messages.errorReadingEndpointParam, e));
				}
			}
		}
	}

	public synchronized static IBMData initializeService() {
		if (instance == null) {
			instance = new IBMData();
			PelmeRixConfig config = PelmeRixConfig.getInstance();
			// Without an endpoint parameter the URL is the configured BaaS URL followed by /data.
			if (instance.baseUrl == null) {
				instance.baseUrl = config.getBaaSUrl() + CONTEXT_ROOT;
			}
			try {
				instance.appId = config.getApplicationId();
			} catch (RuntimeException ex) {
				//Generate a UUID with no bracket characters
				instance.appId = java.util.UUID.randomUUID().toString();
				Log.e(TAG, Messages.errorNoAppId);
			}
			// The shared PelmeRixImpl, not this instance, is initialized with the context, URL,
			// app id and client id.
			PelmeRixImpl mgr = IBMData.getSingleton();
			mgr.init(config.getContext(), instance.getBaseUrl(),
					     instance.appId, instance.getAppKey());
			
			instance.logInitSuccess();
			
		}
		return instance;
	}
	
	public synchronized static PelmeRixImpl getSingleton()
	{
	    if (mSingleton == null)
	    {
	        mSingleton = new PelmeRixImpl();
	    }
	    return mSingleton;
	}	

	public synchronized static IBMData getService() {
		if (instance != null) {
			return instance;
		}
		// Callers must run initializeService first; nothing is created lazily here.
		throw new RuntimeException("IBMData was not initialized.  Please call IBMData.initializeService().");
	}
	
	private String getBaseUrl() {
		return this.baseUrl;
	}

	private String getAppId() {
		return this.appId;
	}

	private String getAppKey(){
		// The client id is generated once and cached, so later calls return the same value.
		if (this.mClientId==null) {	    
		    long start = 100000000;
		    long end = 999999999;
		    java.util.Random rd = new java.util.Random();
		    // range is 900000000 and nextDouble lies in [0,1), so fraction is 0 to 899999999 and
		    // the result is 100000000 to 999999999: always nine digits and within int range, e.g.
		    // abc-123456789.
		    long range = end - start + 1;
		    long fraction = (long) (range * rd.nextDouble());
		    int randomNumber =  (int) (fraction + start);
			mClientId = getAppId() + "-" + Integer.toString(randomNumber);
		}
		return this.mClientId;
	}

	public DataServiceInstance serviceByName(String name) {
		DataServiceInstance obj = null;
		synchronized(mServices) {
			obj = mServices.get(name);
		}
		return obj;
	}
	
	public Context getAndroidContext() {
		return this.mAndroidAppContext;
	}

	public synchronized void saveSDKState() 
	{
		if (useLocalStore_ && mSqliteJsonAdapter != null)
		{
			DataServiceInternal dsInternal = DataServiceInternal.getSingleton();
			
			try
			{
				// A failed clear is only logged at debug level, and the write below still runs.
				DataServiceObjectInternal.clearLocalPersistence();
			}
			catch(IBMDataException ex)
			{
				Log.d("PelmeRixImpl->savePendingObjects(ctx)", ex.getMessage());
			}
			
			dsInternal.writePendingObjectsToLocalStore(this, false);
			
		}
		
	}
	
	/**
	 * After this, mConnection is null again, so a later init creates a fresh Connection.
	 */
	public synchronized void stop() {
		if (mSqliteJsonAdapter != null)
			mSqliteJsonAdapter.stop();
		
		if (null != mConnection)
		{
			mConnection.stop();
			mConnection = null;
		}
		mConnected = false;
		mSessionId = null;
		connectionTimerStop();
		mAndroidAppContext = null;
	}

	public synchronized void init( Context appContext, String baseUrl, String appId, String appKey) {
	
		this.mAndroidAppContext = appContext;
		
		// The connection is created only once; repeated calls only refresh the context and the
		// local store.
		if (null == mConnection)
		{
			mConnection = new Connection<Message>(baseUrl, appId, appKey, new MessageAdapter())
			{ 
				@Override
				protected void handle(Message message) {
					// Every incoming message goes to receivedMessage for matching against
					// mMessages.
					IBMData.this.receivedMessage(message);
				}
			};
			mConnection.start();
		}
		
		if (useLocalStore_)
		{
			// The adapter is created before pending objects are read back from the store.
			initSqliteAdapter(appContext);
			DataServiceInternal dsInternal = DataServiceInternal.getSingleton();
			dsInternal.readPendingObjectsFromLocalStore(this, false);
		}	
	}
	
	public BaasSqliteClientAdpater getSQLiteAdapter()
	{
		return mSqliteJsonAdapter;
	}
	
	private void initSqliteAdapter(Context context)
	{
		PelmeRixConfig config = PelmeRixConfig.getInstance();
		// Uses the configured application id, not the appId passed to init.
		String appId = config.getApplicationId();		
		final int MaxAppIdChars = 16;
		String convertedAppId = convertAppid(appId, MaxAppIdChars);
		String databaseName = "LS_" + convertedAppId;
		
		mSqliteJsonAdapter = BaasSqliteClientAdpater.getInstance(context, databaseName, appId);
		
	}
	
	private String convertAppid(String appId, int maxChars) {
		
		// Strips every character other than letters, digits and underscore, then caps the length:
		// my-app.v2 becomes myappv2, and a 20-character cleaned id keeps its first 16.
		String convertedAppId = appId.replaceAll("[^A-Za-z0-9_]", "");
		int convertedAppIdLen = convertedAppId.length();
		
		if (convertedAppIdLen <= maxChars)
		{
			return convertedAppId;
		}
		else 
		{
			return convertedAppId.substring(0, maxChars);
		}

	}	


	/**
	 * Adds increment to the counter for event within cat, creating both levels on first use; the
	 * first MSG_SENT under MBaaS_Foundation gives 1, the next gives 2.
	 */
	protected void event(String event,String cat,int increment) {
		synchronized(mEventCatDict) {
			Map<String,Long> dict = mEventCatDict.get(cat);
			if (dict==null) {
				dict = new LinkedHashMap<String,Long>();
				mEventCatDict.put(cat,dict);
			}
			
			Long eventNumber = dict.get(event);
			if (eventNumber==null) eventNumber = 0L;
			eventNumber += increment;
			dict.put(event,eventNumber);
		}
	}
	
	protected void processQueue() {
		long now = System.currentTimeMillis();
		
		// Without a session or connection, connect runs instead; it sets both and calls back here.
		if (mSessionId==null || !mConnected) {
			connect();
			return;
		}
		
		List<Object> keys = null;
		// A key snapshot lets sends run without holding the lock; each entry is re-read and
		// skipped if a reply or flush removed it meanwhile.
		synchronized(mMessages) {
			keys = new ArrayList<Object>(mMessages.keySet());
		}
		for (Object key : keys) {
			final DataServiceMessage msg;
			synchronized(mMessages) {
				msg = mMessages.get(key);
				if (msg==null) continue;
			}
			// A zero send time marks an unsent entry; once stamped, it is skipped on later passes
			// while it awaits its reply.
			if (msg.getTimestampSent()==0) {
				msg.setTimestampSent(now);
				msg.setConnectedTimestamp(mConnectedSeconds);
				event("MSG_SENT",MBaaS_Category_FOUNDATION,1);
				if (mConnection != null)
				{
					mConnection.send(msg.getMessage(), DEFAULT_SEND_TIMEOUT, new SendCallbacks <Message>() { 
	
						@Override
						public void onSent(Message message) {
							// Records the acknowledgement only; the reply itself arrives
							// separately through receivedMessage.
							long then = System.currentTimeMillis();
							event("MSG_ACK",MBaaS_Category_FOUNDATION,1);
							msg.setTimestampAck(then);
						}
	
						@Override
						public void onError(Message message, Throwable error) {
							
							// Errors that are not IBMDataException are wrapped and routed through
							// the catch, so a non-null callback gets an IBMDataException either
							// way.
							try {
								if (! (error instanceof IBMDataException) )
								{
									throw new IBMDataException(error);
								}
								else if (msg.getCallback() != null)
									msg.getCallback().onError(msg, (IBMDataException)error);
								
							} catch (IBMDataException ex) {
								if (msg.getCallback() != null)
									msg.getCallback().onError(msg, ex);
							}
						}
	
						@Override
						public void onTimeout(Message message, long timeout) {
							// On timeout the same message is resent with the same timeout and
							// these same callbacks.
							mConnection.send(message, timeout, this);
						}
						
					} );
				}
			}
			
		}
	}

	// message related routines ///////////////////////////////////////////////
	protected void connect() {
		// Returns at once if already connected; a session that is no longer connected is torn down
		// through lostConnection, which also schedules a retry.
		if (mSessionId!=null) {
			if (mConnected) return;
			lostConnection();
		}
		if (!mConnected) {
			mConnected = true;

			// fixed placeholder session id
			mSessionId = "12345";
			connectionTimerStart();
			processQueue();
		}
	}
	
	private void lostConnection() {
		if (mSessionId!=null) {
			// The old id is kept and the loss counted only when a session existed.
			mLastSessionId = mSessionId;
			mSessionId = null;
			event("LOST_CONNECTION",MBaaS_Category_FOUNDATION,1);
		}
		
		mConnected = false;
		connectionTimerStop();
		
		flushAllUnsentEntries("Lost connection to server");
		
		// new Handler() binds to the calling thread's Looper, so the retried connect runs on that
		// thread.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				connect();
			}
		}, TIME_DELAY_CONNECTION_RETRY * 1000);
	}

	private void connectionTimerStop() {
		if (mConnectedTimer!=null) {
			mConnectedTimer.cancel();
			mConnectedTimer.purge();
			mConnectedTimer = null;
		}
	}
	
	private void connectionTimerStart() {
		// The timer runs only while a session is connected, and any earlier timer is stopped
		// first, so at most one runs.
		if (mSessionId==null || !mConnected)
		{
			connectionTimerStop();
		}
		else
		{
			connectionTimerStop();
			
			mConnectedTimer = new Timer();
			mConnectedTimer.schedule(new TimerTask() {  
			    @Override  
			    public void run() {
			    	// Ticks every 1000 ms starting now, and the task stops its own timer once the
			    	// session ends.
			    	if (mSessionId==null || !mConnected) connectionTimerStop();
			    	else mConnectedSeconds++;
			    }
			}, 0, 1000);  
	    	
		}
	}

	private void flushAllUnsentEntries(String reason) {
		List<DataServiceMessage> messages = null;
		synchronized(mMessages) {
			// Copying and clearing under the lock keeps entries added afterwards.
			messages = new ArrayList<DataServiceMessage>(mMessages.values());
			mMessages.clear();
		}
		
		for (DataServiceMessage msg : messages) {
			// Entries already sent are dropped without a callback; only unsent ones fail with code
			// MBISTAT_REQUEST_NOT_SENT_NO_CONNECTION.
			if (msg.getTimestampSent()==0) {
				event("MSG_NO_CONNECTION",MBaaS_Category_FOUNDATION,1);
				sendErrorType(IBMDataException.MBISTAT_REQUEST_NOT_SENT_NO_CONNECTION, reason,msg,msg.getCallback());
			}
		}
	}

	private void receivedMessage(Message message) {
		DataServiceMessage m = null;
		// Tries the header stack first, then the plain header; the result is the key matching the
		// reply to its queued message.
		Object environment = message.getEnvironmentFromHeaderStack();
		if (environment==null)
			environment = message.getEnvironmentFromHeader();
		JSONObject payload = message.getPayload();
		event("MSG_RECV",MBaaS_Category_FOUNDATION,1);

		// Messages without an environment are counted as received and otherwise ignored.
		if (environment==null) return;
		event("MSG_RESPONSES",MBaaS_Category_FOUNDATION,1);
		
		int status = message.getStatus();
		
		// A status of 0 is treated as 200.
		if (status == 0)
		{
			status = 200;
		}
		// ignore helo messages
		if (environment instanceof String && "helo".equals(environment)) return;
		// The entry is removed here, so a second reply with the same key counts as unmatched; helo
		// replies were already counted as responses above.
		synchronized(mMessages) {
			m = mMessages.remove(environment);
		}
		
		if (m==null) {
			event("MSG_UNMATCHED_RESPONSES",MBaaS_Category_FOUNDATION,1);
			return;
		}
		
		try {
			// Only 200 and 409 reach onResult; any other status, e.g. 404, reaches onError as a
			// remote-domain exception carrying that code.
			if ((status != 200) && (status != 409))
			{
				throw new IBMDataException(IBMDataException.MBI_FOUNDATION_REMOTE, "", null, status);
			}
			
			if (m.getCallback()!=null) m.getCallback().onResult(m,payload);

		} catch (IBMDataException ex) {
			if (m.getCallback()!=null) m.getCallback().onError(m, ex);
		}

	}

	/**
	 * Builds a local-domain IBMDataException with the given code and description and passes it,
	 * with msg, to cb if cb is non-null.
	 */
	private static void sendErrorType( int code, String description, DataServiceMessage msg, JSONCallback cb) {
		
			try {
				throw new IBMDataException(IBMDataException.MBI_FOUNDATION, description, null, code);
			} catch (IBMDataException ex) {
				if (cb!=null) cb.onError(msg,ex);
			}
		
	}	
	
}
