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
	 * Callback interfaces.
	 */
	public interface IMetadatasCallback {
		void onSuccess(List<IBMDataFile> files);
		
		void onError(IBMDataFileException error);
	}
	
	public interface IFileCallback {
		void onSuccess(IBMDataFile file);

		void onNotFound(IBMDataFile file);

		void onError(IBMDataFileException error);
	}
	
	public interface IFileUploadCallback {
		void onSuccess(IBMDataFile file);

		void onError(IBMDataFileException error);
	}
	
	/**
	 * Constructor
	 */
	public CLStorageDispatcher() {
		mConnections = new ArrayList<ServerConnection>();
	}
	
	/**
	 * Returns metadatas synchronously.
	 *
	 * @return Returns the metadatas.
	 * @throws IBMDataFileException Thrown if server error or IO error.
	 */	 
	synchronized List<IBMDataFile> getMetadatasSync() throws IBMDataFileException {
		// Create server connection and configure
		ServerConnection connection = createConnection();

		try {
			// Return the file metadata array
			ConnectionParams params = CLClientManager.getParams();
			return connection.getMetadatas(params.getClientId());
		} finally {
			removeConnection(connection);
		}
	}
	
	/**
	 * Returns metadatas asynchronously.
	 *
	 * @param callback Callback specifier.
	 */	 
	void getMetadatasAsync(final IMetadatasCallback callback) {
		try {
			
			getFileExecutor().execute(  new Runnable() {
	
				@Override
				public void run() {
					synchronized (CLStorageDispatcher.this) {
						try {
							List<IBMDataFile> files = getMetadatasSync();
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
			return;
		}
	}
	
	/**
	 * Download the file from the cloud store synchronously.
	 *
	 * @param file. The file metadata to download.
	 * @return IBMDataFile instance updated.
	 * @throws IBMDataFileException Thrown if server error or IO error.
	 */
	synchronized IBMDataFile downloadFileSync(IBMDataFile file) throws IBMDataFileException {
		// Create server connection and configure
		ServerConnection connection = createConnection();

		try {
			// Download the file
			ConnectionParams params = CLClientManager.getParams();
			return connection.downloadFile(params.getClientId(), file);
		} finally {
			removeConnection(connection);
		}
	}
	
	/**
	 * Download the file from the cloud store asynchronously.
	 * @param file The file metadata to download.
	 * @param callback Callback specifier.
	 */
	void downloadFileAsync(final IBMDataFile file,
			final IFileCallback callback) {
		try {
			getFileExecutor().execute(
					new Runnable() {

						@Override
						public void run() {
							synchronized (CLStorageDispatcher.this) {
								try {
									IBMDataFile retFile = downloadFileSync(file);
									if (callback != null) {
										callback.onSuccess(retFile);
									}
								} catch (IBMDataFileException e) {
									if (callback != null) {
										if (e.getCause() instanceof FileNotFoundException
												|| e.getCode() == 404) {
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
			return;
		}
	}
	
	/**
	 * Upload the file to the cloud store synchronously.
	 * @param file. The file metadata to upload.
	 * @return IBMDataFile instance updated.
	 * @throws IBMDataFileException Thrown if server error or IO error.
	 */
	synchronized IBMDataFile uploadFileSync(IBMDataFile file) throws IBMDataFileException {
		// Create server connection and configure
		ServerConnection connection = createConnection();

		try {
			// Upload the file
			ConnectionParams params = CLClientManager.getParams();
			return connection.uploadFile(params.getClientId(), file);
		} finally {
			removeConnection(connection);
		}
	}
	
	/**
	 * Upload the file to the cloud store asynchronously.
	 * @param file The file metadata to upload.
	 * @param callback Callback specifier.
	 */
	void uploadFileAsync(final IBMDataFile file,
			final IFileUploadCallback callback) {
		try {
			getFileExecutor().execute(new Runnable() {

				@Override
				public void run(){
					synchronized (CLStorageDispatcher.this) {
						try {
							IBMDataFile retFile = uploadFileSync(file);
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
		}  catch (RejectedExecutionException error) {
			return;
		}
	}

	/**
	 * Delete the file from the cloud store synchronously.
	 * @param file. The file metadata to delete.
	 * @return IBMDataFile instance updated.
	 * @throws IBMDataFileException Thrown if server error or IO error.
	 */
	synchronized IBMDataFile deleteFileSync(IBMDataFile file) throws IBMDataFileException {
		// Create server connection and configure
		ServerConnection connection = createConnection();

		try {
			// Delete the file
			ConnectionParams params = CLClientManager.getParams();
			return connection.deleteFile(params.getClientId(), file);
		} finally {
			removeConnection(connection);
		}
	}
	
	/**
	 * Delete the file from the cloud store asynchronously.
	 * @param file The file metadata to delete.
	 * @param callback Callback specifier.
	 */
	void deleteFileAsync(final IBMDataFile file,
			final IFileCallback callback) {
		try {
			getFileExecutor().execute(new Runnable() {

				@Override
				public void run() {
					synchronized (CLStorageDispatcher.this) {
						try {
							IBMDataFile retFile = deleteFileSync(file);
							if (callback != null) {
								callback.onSuccess(retFile);
							}
						} catch (IBMDataFileException e) {
							if (callback != null) {
								if (e.getCause() instanceof FileNotFoundException
										|| e.getCode() == 404) {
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
			return;
		}
	}
	
	 /** <u:p>
		 * Returns the file executor.
		 * @return The file executor.
		 *  @</u:p> */
		private ExecutorService getFileExecutor() {
			// Sync on executor
			synchronized (mFileExecutorSync) {
				// Create executor if necessary
				if (mFileExecutor == null) {
					mFileExecutor = Executors.newFixedThreadPool(
							EXECUTOR_SIZE, Executors.defaultThreadFactory());
				}

				// Return the executor
				return mFileExecutor;
			}
		}
		
		/**
		 * Creates and prepares a server connection to the file storage servlet.
		 *
		 * @return The server connection.
		 */
		private ServerConnection createConnection() {
			// Create client file storage URL
			ConnectionParams params = CLClientManager.getParams();
			Uri.Builder builder = Uri.parse(params.getHostURL())
					.buildUpon();
			builder.appendPath("ServletIBMCloudStorage");

			// Create new server connection
			ServerConnection connection = new ServerConnection(builder.build()
					.toString(), 60000);

			// Add the connection to the connections array
			synchronized (mConnections) {
				mConnections.add(connection);
			}

			// Return the connection
			return connection;
		}
		
		/**
		 * Removes the specified server connection from the connections array.
		 *
		 * @param connection The server connection.
		 */
		private void removeConnection(ServerConnection connection) {
			// Remove the connection reference from the connections array
			if (connection != null) {
				synchronized (mConnections) {
					mConnections.remove(connection);
				}
			}
		}
		
	/**
	 * Size of the file executor: one thread, which runs the requests in the order they are made.
	 */
	private static final int EXECUTOR_SIZE = 1;

	/**
	 * The file executor.
	 */
	private ExecutorService mFileExecutor;

	/**
	 * The synchronization object of the execute.
	 */
	private final Object mFileExecutorSync = new Object();
	
	/**
	 * Server connections.
	 */
	private final ArrayList<ServerConnection> mConnections;
	
}
