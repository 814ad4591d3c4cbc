/*
 * Runs cloud file storage requests (metadata listing, download, upload, delete), either blocking
 * on the caller's thread or queued on a lazily created pool of four threads that report back
 * through callbacks. Each blocking method builds a fresh ServerConnection from the current
 * CLClientManager parameters and passes it the stored client id. It registers the connection in a
 * shared list while the request runs and unregisters it afterwards, even when the request throws.
 * Every blocking method and every queued task holds the dispatcher's own monitor, so only one
 * request runs at a time despite the pool size.
 */
package com.ibm.mobile.services.data.internal;

import android.net.Uri;

import com.ibm.mobile.services.data.IBMDataFile;
import com.ibm.mobile.services.data.IBMDataFileException;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

final class CLStorageDispatcher {

    /**
     * Callbacks run on a pool thread while the dispatcher monitor is held, so a slow callback
     * delays every queued request, and any other thread calling a blocking method waits until the
     * callback returns.
     */
    public interface IMetadatasCallback {
        void onSuccess(List<IBMDataFileImpl> files);

        void onError(IBMDataFileException error);
    }

    public interface IFileUploadCallback {
        void onSuccess(IBMDataFileImpl file);

        void onError(IBMDataFileException error);
    }

    /**
     * Used by download and delete; onNotFound receives the file the caller passed in, not an
     * object returned by the server.
     */
    public interface IFileCallback {
        void onSuccess(IBMDataFileImpl file);

        void onNotFound(IBMDataFileImpl file);

        void onError(IBMDataFileException error);
    }

    /**
     * Created on the first async call and never replaced; guarded by mFileExecutorSync rather than
     * the dispatcher monitor, so queuing a task does not wait for a running request.
     */
    private ExecutorService mFileExecutor;
    private final Object mFileExecutorSync = new Object();
    /**
     * Connections with a request in flight, guarded by their own lock; createConnection adds to it
     * and removeConnection takes away.
     */
    private final ArrayList<ServerConnection> mConnections = new ArrayList<ServerConnection>();

    /**
     * Blocks until the server returns the metadata list for the current client id; an
     * IBMDataFileException from the connection reaches the caller unchanged.
     */
    synchronized List<IBMDataFileImpl> getMetadatasSync() throws IBMDataFileException {
        ServerConnection connection = createConnection();
        try {
            ConnectionParams params = CLClientManager.getParams();
            return connection.getMetadatas(params.getClientId());
        } finally {
            // Running in finally unregisters the connection after both success and failure.
            removeConnection(connection);
        }
    }

    void getMetadatasAsync(final IMetadatasCallback callback) {
        // If the pool rejects the task, the catch below swallows the exception and the callback is
        // never invoked.
        try {
            getFileExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // Locking the dispatcher here as well as inside getMetadatasSync is reentrant
                    // on the same thread and keeps the request and its callback under one lock.
                    synchronized (CLStorageDispatcher.this) {
                        try {
                            List<IBMDataFileImpl> files = getMetadatasSync();
                            // A null callback still runs the request; its result or error is
                            // simply discarded.
                            if (callback != null) {
                                callback.onSuccess(files);
                            }
                        } catch (IBMDataFileException e) {
                            if (callback != null) {
                                callback.onError(e);
                            }
                        }
                    }
                }
            });
        } catch (RejectedExecutionException error) {
            // Ignore
        }
    }

    /**
     * Returns whatever ServerConnection.downloadFile produces for this file and the current client
     * id.
     */
    synchronized IBMDataFileImpl downloadFileSync(IBMDataFileImpl file)
            throws IBMDataFileException {
        ServerConnection connection = createConnection();
        try {
            ConnectionParams params = CLClientManager.getParams();
            return connection.downloadFile(params.getClientId(), file);
        } finally {
            removeConnection(connection);
        }
    }

    void downloadFileAsync(final IBMDataFileImpl file, final IFileCallback callback) {
        try {
            getFileExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (CLStorageDispatcher.this) {
                        try {
                            IBMDataFileImpl retFile = downloadFileSync(file);

                            if (callback != null) {
                                callback.onSuccess(retFile);
                            }
                        } catch (IBMDataFileException e) {

                            if (callback != null) {
                                // An exception with code 404, or one whose cause is a
                                // FileNotFoundException, goes to onNotFound with the original file
                                // argument; any other code, for example 500, goes to onError.
                                if ((e.getCause() instanceof FileNotFoundException)
                                        || (e.getCode() == 404)) {
                                    callback.onNotFound(file);
                                } else {
                                    callback.onError(e);
                                }
                            }
                        }
                    }
                }
            });
        } catch (RejectedExecutionException error) {
            // Ignore
        }
    }

    /**
     * Takes the public IBMDataFile type but returns the internal implementation produced by the
     * connection.
     */
    synchronized IBMDataFileImpl uploadFileSync(IBMDataFile file) throws IBMDataFileException {
        ServerConnection connection = createConnection();
        try {
            ConnectionParams params = CLClientManager.getParams();
            return connection.uploadFile(params.getClientId(), file);
        } finally {
            removeConnection(connection);

        }
    }

    /**
     * Unlike download and delete there is no not-found branch: every IBMDataFileException goes to
     * onError.
     */
    void uploadFileAsync(final IBMDataFile file, final IFileUploadCallback callback) {
        try {
            getFileExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (CLStorageDispatcher.this) {
                        try {
                            IBMDataFileImpl retFile = uploadFileSync(file);

                            if (callback != null) {
                                callback.onSuccess(retFile);
                            }

                        } catch (IBMDataFileException e) {

                            if (callback != null) {
                                callback.onError(e);
                            }
                        }
                    }
                }
            });
        } catch (RejectedExecutionException error) {
            // Ignore
        }
    }

    /**
     * Same connection lifecycle as the other blocking methods; the returned object comes from
     * ServerConnection.deleteFile.
     */
    synchronized IBMDataFileImpl deleteFileSync(IBMDataFile file) throws IBMDataFileException {
        ServerConnection connection = createConnection();
        try {
            ConnectionParams params = CLClientManager.getParams();
            return connection.deleteFile(params.getClientId(), file);

        } finally {
            removeConnection(connection);

        }
    }

    void deleteFileAsync(final IBMDataFileImpl file, final IFileCallback callback) {
        try {
            getFileExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (CLStorageDispatcher.this) {
                        try {
                            IBMDataFileImpl retFile = deleteFileSync(file);

                            if (callback != null) {
                                callback.onSuccess(retFile);
                            }

                        } catch (IBMDataFileException e) {

                            if (callback != null) {
                                // Same mapping as in downloadFileAsync, so deleting a file the
                                // server does not have is reported through onNotFound.
                                if ((e.getCause() instanceof FileNotFoundException)
                                        || (e.getCode() == 404)) {
                                    callback.onNotFound(file);
                                } else {
                                    callback.onError(e);
                                }
                            }
                        }
                    }
                }
            });
        } catch (RejectedExecutionException error) {
            // Ignore
        }
    }

    /**
     * The lock makes concurrent first calls share one pool instead of each creating one.
     */
    private ExecutorService getFileExecutor() {
        synchronized (mFileExecutorSync) {
            if (mFileExecutor == null) {
                mFileExecutor = Executors.newFixedThreadPool(4, Executors.defaultThreadFactory());
            }
            return mFileExecutor;
        }
    }

    /**
     * appendPath adds one encoded segment to the host URL's path, so a host URL whose path is /app
     * yields /app/ServletIBMCloudStorage; the host URL may already have had its loopback host
     * rewritten by ConnectionParams.
     */
    private ServerConnection createConnection() {
        ConnectionParams params = CLClientManager.getParams();
        Uri.Builder builder = Uri.parse(params.getHostURL()).buildUpon();
        builder.appendPath("ServletIBMCloudStorage");
        ServerConnection connection = new ServerConnection(builder.build().toString(),
                60000);
        synchronized (mConnections) {
            mConnections.add(connection);
        }
        return connection;
    }

    private void removeConnection(ServerConnection connection) {
        // A null argument is ignored, and removing a connection that is not in the list leaves it
        // unchanged.
        if (connection != null) {
            synchronized (mConnections) {
                mConnections.remove(connection);
            }
        }
    }
}
