/*
 * Holds one process-wide instance that owns the data service's dispatchers, connection state,
 * file-metadata database, file manager, preferences and HTTP transport. The package-private static
 * getters hand those parts to the rest of the package. getManager(Context) must run first: until
 * then gMgr is null and every static getter throws NullPointerException. Public connect,
 * disconnect and callback calls pass through to the ServerConnectionManager built in the
 * constructor. That same object is registered to receive changes to the default shared
 * preferences.
 */
package com.ibm.mobile.services.data.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ibm.mobile.services.data.IBMDataClientManager;
import com.ibm.mobile.services.data.IBMDataClientManagerCallback;
import com.ibm.mobile.services.data.IBMDataFileSystem;
import com.ibm.mobile.services.data.IBMDataStorageProvider;
import com.ibm.mobile.services.data.file.internal.CLBaaSHttpTransport;
import com.ibm.mobile.services.data.file.internal.ICLHttpTransport;

import java.io.File;
import java.util.Map;

public final class CLClientManager implements IBMDataClientManager {

	private final ConnectionParams					mConnectionParams;
	private final CLConnectionDispatcher	mConnectionDispatcher;
	private final CLStorageDispatcher			mStorageDispatcher;
	private final CLKeyValueDispatcher			mKeyValueDispatcher;
	private final ServerConnectionManager		mServerConnectionManager;
	private final CLFileSystem						mFileSystem;

	/**
	 * Set once under the class lock by getManager(Context), and never reset afterwards.
	 */
	private static CLClientManager				gMgr;
	private IBMDataStorageProvider						mStorageProvider;
	private CLFileManager							mFileManager;
	private SharedPreferences					mPreferences;
	private CLFileObserverManager					mFileObserverManager;
	private CLDBManager								mDBManager;
	private File											mFilesDir;
	private ICLHttpTransport						mTransport;

	/**
	 * Later calls ignore ctx and return the existing instance, so the Context-backed parts are
	 * built from the first Context only.
	 */
	public synchronized static IBMDataClientManager getManager(Context ctx) {
		if (null == gMgr) {
			gMgr = new CLClientManager();
			gMgr.mFileManager = new CLFileManager(ctx);
			gMgr.mPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
			// This relies on the private constructor having already created
			// mServerConnectionManager. The strong reference held in that final field keeps the
			// listener alive, since SharedPreferences holds listeners weakly.
			gMgr.mPreferences.registerOnSharedPreferenceChangeListener(gMgr.mServerConnectionManager);
			gMgr.mDBManager = new CLDBManager(ctx);
			gMgr.mFilesDir = ctx.getFilesDir();
			gMgr.mTransport = new CLBaaSHttpTransport();
		}
		return gMgr;
	}

	/**
	 * Returns null until getManager(Context) has run. The getters below dereference the result
	 * without checking it.
	 */
	synchronized static CLClientManager getManager() {
		return gMgr;
	}

	/**
	 * Always queues the task on the main looper, even when called from the main thread, so it runs
	 * after the current message finishes.
	 */
	public static void runOnUiThread(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}

	static ConnectionParams getParams() {
		CLClientManager mgr = getManager();
		return mgr.mConnectionParams;
	}

	static SharedPreferences getPreferences() {
		CLClientManager mgr = getManager();
		return mgr.mPreferences;
	}

	static CLFileManager getFileManager() {
		CLClientManager mgr = getManager();
		return mgr.mFileManager;
	}

	static CLStorageDispatcher getStorageDispatcher() {
		CLClientManager mgr = getManager();
		return mgr.mStorageDispatcher;
	}

	static CLConnectionDispatcher getConnectionDispatcher() {
		CLClientManager mgr = getManager();
		return mgr.mConnectionDispatcher;
	}

	static CLKeyValueDispatcher getKeyValueDispatcher() {
		CLClientManager mgr = getManager();
		return mgr.mKeyValueDispatcher;
	}

	static ServerConnectionManager getServerConnectionManager() {
		CLClientManager mgr = getManager();
		return mgr.mServerConnectionManager;
	}

	static CLFileObserverManager getFileObserverManager() {
		CLClientManager mgr = getManager();
		return mgr.mFileObserverManager;
	}

	static CLDBManager getDBManager() {
		CLClientManager mgr = getManager();
		return mgr.mDBManager;
	}

	static File getFilesDir() {
		CLClientManager mgr = getManager();
		return mgr.mFilesDir;
	}

	static ICLHttpTransport getHttpTransport() {
		CLClientManager mgr = getManager();
		return mgr.mTransport;
	}

	/**
	 * Builds only the Context-free parts. The Context-dependent fields stay null until
	 * getManager(Context) fills them in.
	 */
	private CLClientManager() {
		mConnectionParams = new ConnectionParams();
		mConnectionDispatcher = new CLConnectionDispatcher();
		mStorageDispatcher = new CLStorageDispatcher();
		mKeyValueDispatcher = new CLKeyValueDispatcher();
		mServerConnectionManager = new ServerConnectionManager();
		mFileSystem = new CLFileSystem();
		mFileObserverManager = new CLFileObserverManager();
	}

	public void registerCallback(IBMDataClientManagerCallback callback) {
		mServerConnectionManager.setDelegate(callback);
	}

	/**
	 * Clears the delegate only when the given callback is the one held, by reference or by equals.
	 * Passing any other callback leaves the current delegate in place.
	 */
	public void unregisterCallback(IBMDataClientManagerCallback callback) {
		IBMDataClientManagerCallback delegate = mServerConnectionManager.getDelegate();
		if (delegate == callback || (null != delegate && delegate.equals(callback)))
		mServerConnectionManager.setDelegate(null);
	}

	/**
	 * Null until setProvider is called. CLDBManager reads its type on every metadata call, so that
	 * must happen before any database access.
	 */
	public IBMDataStorageProvider getStorageProvider() {
		return mStorageProvider;
	}

	void setProvider(IBMDataStorageProvider storageProvider) {
		mStorageProvider = storageProvider;
	}

	public File getAppDirectory() {
		return mFileManager.getAppDirectory();
	}

	public IBMDataFileSystem getFileSystem() {
		return mFileSystem;
	}

	/**
	 * Changes the caller's map: if "userid" is absent it is added as "publicuser" before the map
	 * is forwarded.
	 */
	public void connect(Map<String, Object> parameters, IBMDataStorageProvider storageProvider, IBMDataClientManagerConnectionCallback callback) {
		if (!parameters.containsKey("userid")) {
			parameters.put("userid", "publicuser");
		}
		mServerConnectionManager.connect(parameters, storageProvider, callback);
	}

	public void disconnect(IBMDataClientManagerConnectionCallback callback) {
		mServerConnectionManager.disconnect(callback);
	}

	public boolean connected() {
		return mServerConnectionManager.connected();
	}
}
