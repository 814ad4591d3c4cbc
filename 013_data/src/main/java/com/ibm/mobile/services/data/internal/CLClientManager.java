/*
 * Process-wide singleton that holds the data client's shared parts (connection parameters,
 * dispatchers, file system, file and database managers, preferences, files directory and HTTP
 * transport) and hands them to package code through static getters. getManager(Context) must run
 * first, because it builds the instance and its context-dependent members once. Every static
 * getter reads through getManager(), which returns null until then. Connect and disconnect
 * requests are forwarded to the ServerConnectionManager, and their callbacks are turned into bolts
 * Tasks.
 */
package com.ibm.mobile.services.data.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import bolts.Task;

import com.ibm.mobile.services.data.IBMDataClientManager;
import com.ibm.mobile.services.data.IBMDataClientManagerCallback;
import com.ibm.mobile.services.data.IBMDataFileException;
import com.ibm.mobile.services.data.IBMDataFileSystem;
import com.ibm.mobile.services.data.IBMDataStorageProvider;
import com.ibm.mobile.services.data.file.internal.CLBaaSHttpTransport;
import com.ibm.mobile.services.data.file.internal.ICLHttpTransport;

import java.io.File;
import java.util.Map;

public final class CLClientManager implements IBMDataClientManager
    {
    /**
     * The single instance, set only inside getManager(Context); both getManager variants are
     * synchronized static methods, so they share the class lock.
     */
    private static CLClientManager gMgr;

    private final ConnectionParams mConnectionParams = new ConnectionParams();
    private final CLConnectionDispatcher mConnectionDispatcher = new CLConnectionDispatcher();
    private final CLStorageDispatcher mStorageDispatcher = new CLStorageDispatcher();
    private final CLKeyValueDispatcher mKeyValueDispatcher = new CLKeyValueDispatcher();
    private final ServerConnectionManager mServerConnectionManager = new ServerConnectionManager();

    private final CLFileSystem mFileSystem = new CLFileSystem();

    private CLFileObserverManager mFileObserverManager = new CLFileObserverManager();
    private CLFileManager mFileManager;
    private SharedPreferences mPreferences;

    private IBMDataStorageProvider mStorageProvider;

    private CLDBManager mDBManager;
    private File mFilesDir;
    private ICLHttpTransport mTransport;

    /**
     * Later calls ignore ctx and return the existing instance, so the first caller's context fixes
     * the file manager, preferences, database manager and files directory for the whole process.
     */
    public static synchronized IBMDataClientManager getManager(Context ctx)
	{
		if (null == gMgr) {
			gMgr = new CLClientManager();
			gMgr.mFileManager = new CLFileManager(ctx);
			gMgr.mPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
            gMgr.mDBManager = new CLDBManager(ctx);
            gMgr.mFilesDir = ctx.getFilesDir();
            gMgr.mTransport = new CLBaaSHttpTransport();
		}
		return gMgr;
	 }

	 /**
	  * Returns null until getManager(Context) has run; the package getters below dereference the
	  * result, so they throw NullPointerException if called before that.
	  */
	 static synchronized CLClientManager getManager() { return gMgr; }

    /**
     * Handler.post queues the runnable on the main looper, so it runs later even when this is
     * called from the main thread; a new Handler is created on each call.
     */
    public static void runOnUiThread(Runnable runnable)
        {
        final Handler UIHandler = new Handler(Looper.getMainLooper());
        UIHandler.post(runnable);
        }

    static ConnectionParams getParams() { CLClientManager mgr = getManager(); return mgr.mConnectionParams; } // returns the real instance
    static SharedPreferences getPreferences() { CLClientManager mgr = getManager(); return mgr.mPreferences; }
    static CLFileManager getFileManager() { CLClientManager mgr = getManager(); return mgr.mFileManager; }

    static CLStorageDispatcher getStorageDispatcher() { CLClientManager mgr = getManager(); return mgr.mStorageDispatcher; }

    static CLConnectionDispatcher getConnectionDispatcher() { CLClientManager mgr = getManager(); return mgr.mConnectionDispatcher; }
    static CLKeyValueDispatcher getKeyValueDispatcher() { CLClientManager mgr = getManager(); return mgr.mKeyValueDispatcher; }

    static ServerConnectionManager getServerConnectionManager() { CLClientManager mgr = getManager(); return mgr.mServerConnectionManager; }

    // provides instance access to the CLFileObserverManager.
    static CLFileObserverManager getFileObserverManager()
        {
        CLClientManager mgr = getManager();
        return mgr.mFileObserverManager;
        }

    static CLDBManager getDBManager()
        {
        CLClientManager mgr = getManager();
        return mgr.mDBManager;
        }

    static File getFilesDir()
        {
        CLClientManager mgr = getManager();
        return mgr.mFilesDir;
        }

    static ICLHttpTransport getHttpTransport()
        {
            CLClientManager mgr = getManager();
            return mgr.mTransport;
        }

    private CLClientManager()  // prevent direct instantiation
		{
		}

    /**
     * Sets the delegate which get notified when connect/disconnect states change.
     *
     * @param callback
     *            - the IBMData state callback.
     * */
    public void registerCallback(IBMDataClientManagerCallback callback)
        {
        // Only one delegate is kept, so registering replaces any earlier callback.
        mServerConnectionManager.setDelegate(callback);
        }

    /**
     * Removes the delegate so it will no receive more notifications when connect/disconnect states change.
     *
     * @param callback
     *            - the IBMData state callback.
     * */
    public void unregisterCallback(IBMDataClientManagerCallback callback)
        {
        IBMDataClientManagerCallback delegate = mServerConnectionManager.getDelegate();
        // Clears the delegate only when the given callback is the current one, by identity or
        // equals; passing any other callback leaves the current delegate in place.
        if (delegate == callback || (delegate != null && delegate.equals(callback)))
            mServerConnectionManager.setDelegate(null);
        }

    /**
     * Returns null until setProvider has been called; CLDBManager calls getType() on this provider
     * for every query it runs.
     */
    public IBMDataStorageProvider getStorageProvider()
	    {
	    return mStorageProvider;
	    }

    void setProvider(IBMDataStorageProvider storageProvider)
        {
        mStorageProvider = storageProvider;
        }

    public File getAppDirectory()
        {
        return mFileManager.getAppDirectory();
        }

    public IBMDataFileSystem getFileSystem()
        {
        return mFileSystem;
        }

    /**
     * Adds the userid default to the caller's own map before passing it on, so the caller sees the
     * added entry afterwards.
     */
    private void connect(Map<String, Object> parameters, IBMDataStorageProvider storageProvider, final IBMDataClientManagerConnectionCallback callback)
        {
      // default to the public user when no user id is given
      if (!parameters.containsKey("userid"))
        parameters.put("userid", "publicuser");
        mServerConnectionManager.connect(parameters, storageProvider, callback);
        }

    private void disconnect(final IBMDataClientManagerConnectionCallback callback)
        {
        mServerConnectionManager.disconnect(callback);
        }

    public boolean connected()
        {
        return mServerConnectionManager.connected();
        }

    public Task<IBMDataClientManager> connect(Map<String, Object> parameters, IBMDataStorageProvider storageProvider)
    {
        // Adapts the callback API to a bolts Task: onResult completes the task with the manager,
        // and onError faults it with the exception, so callers can chain continuations.
        final Task.TaskCompletionSource tcs = Task.create();
        connect(parameters, storageProvider, new IBMDataClientManagerConnectionCallback() {
                @Override
                public void onResult(IBMDataClientManager manager) {
                   tcs.setResult(manager);
                }
                @Override
                public void onError(IBMDataClientManager manager, IBMDataFileException e) {
                    tcs.setError(e);

                }
            });
        return tcs.getTask();
    }

    public Task<IBMDataClientManager> disconnect() {
        // Same callback-to-Task adaptation as connect, applied to the disconnect request.
        final Task.TaskCompletionSource tcs = Task.create();
        disconnect(new IBMDataClientManagerConnectionCallback() {
                @Override
                public void onResult(IBMDataClientManager manager) {
                   tcs.setResult(manager);
                }
                @Override
                public void onError(IBMDataClientManager manager, IBMDataFileException e) {
                    tcs.setError(e);

                }
            });
        return tcs.getTask();
    }
}
