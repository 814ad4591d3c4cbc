/*
 * Implements IBMDataFileSystem on top of the singletons in CLClientManager. Each public method
 * first checks that the client is connected: the synchronous ones throw, and the callback-based
 * ones report the error on the UI thread. sync and cloudFiles fetch server metadata asynchronously
 * through CLStorageDispatcher, while the local lookups read the disk through CLFileManager and
 * overlay metadata stored by CLDBManager. fileWithIdentifier checks an "omni" URI against the
 * current connection and then resolves its path query parameter through file.
 */
package com.ibm.mobile.services.data.internal;

import android.net.Uri;

import com.ibm.mobile.services.data.IBMDataFile;
import com.ibm.mobile.services.data.IBMDataFileException;
import com.ibm.mobile.services.data.IBMDataFileSystem;
import com.ibm.mobile.services.data.IBMDataStorageProvider;
import com.ibm.mobile.services.data.internal.nls.ResBundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * This class is used to manage a defined directory and supporting directories...
 * @see CLFile
 *
 */

final class CLFileSystem implements IBMDataFileSystem {

    /**
     * Synchronizes the whole file system directory and its supporting sub-directories with the server
     */
    @Override
    public void sync(final IBMDataFileSynchronizeCallback callback) {
    	
    	final CLClientManager mgr = CLClientManager.getManager();
    	// When not connected, the exception is thrown and caught at once so it goes through the
    	// same UI-thread error path as later failures, and the server is never contacted.
    	if(!mgr.connected()){
    		try {
    			throw new IBMDataFileException("com.ibm.cloud.file",
    					ResBundle.getString(1));
    		} catch (final IBMDataFileException error) {
    			CLClientManager.runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					if ( callback != null ) {
    						callback.onError(CLFileSystem.this, error);
    					}
    				}
    			});
    			return;
    		}
    	}

    	final CLStorageDispatcher storageDispatcher = CLClientManager.getStorageDispatcher();
    	// The dispatcher's callbacks may run on another thread, so every result is posted with
    	// runOnUiThread. A null callback still lets the sync run; it only means nothing is
    	// reported.
    	storageDispatcher.getMetadatasAsync(new CLStorageDispatcher.IMetadatasCallback() {

    		public void onSuccess(final List<IBMDataFile> files){
    			try {
    				final ServerConnectionManager scm = CLClientManager.getServerConnectionManager();    		
    				// The full server metadata list is handed over; if synchronizing throws, the
    				// callback gets onError instead of onResult.
    				scm.synchronizeFilesWithServer(files);

    				CLClientManager.runOnUiThread(new Runnable() {
    					@Override
    					public void run() {
    						if ( callback != null ) {
    							callback.onResult(CLFileSystem.this);
    						}
    					}
    				});

    			} catch (final IBMDataFileException error) {
    				CLClientManager.runOnUiThread(new Runnable() {
    					@Override
    					public void run() {
    						if ( callback != null ) {
    							callback.onError(CLFileSystem.this, error);
    						}
    					}
    				});
    			}
    		}

    		public void onError(final IBMDataFileException error){
    			CLClientManager.runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					if ( callback != null ) {
    						callback.onError(CLFileSystem.this, error);
    					}
    				}
    			});
    		}
    	});
    }

    @Override
    public IBMDataFile[] localFiles() throws IBMDataFileException {
        final CLClientManager mgr = CLClientManager.getManager();
        if(!mgr.connected()){
        	throw new IBMDataFileException("com.ibm.cloud.file",
					ResBundle.getString(1));
        }
        
        final Map<String, IBMDataFile> dict = CLClientManager.getFileManager().getLocalFiles();
        final ArrayList<IBMDataFile> localFiles = new ArrayList<IBMDataFile>(dict.values());
        final CLDBManager dbManager = CLClientManager.getDBManager();

        // Add metadata if record exists...
        for ( final IBMDataFile file : localFiles ) {
            // The cast to CLFile holds because CLFileManager.getLocalFiles builds CLFile values.
            final IBMDataFile metadata = dbManager.fetchMetadata(file.getPath());

            if ( metadata != null ) {
                ((CLFile) file).setCreated(metadata.getCreated());
                ((CLFile) file).setModified(metadata.getModified());
                ((CLFile) file).setDeleted(metadata.getDeleted());
                ((CLFile) file).setVersion(metadata.getVersion());
                ((CLFile) file).setContentType(metadata.getContentType());
            }
        }

        // String.compareTo orders by UTF-16 code units, so "B.txt" sorts before "a.txt" and "dir"
        // before "dir/x".
        Collections.sort(localFiles, new Comparator<IBMDataFile>() {
            public int compare(final IBMDataFile f1, final IBMDataFile f2) {
                return f1.getPath().compareTo(f2.getPath());
            }
        });

        return localFiles.toArray(new IBMDataFile[localFiles.size()]);
    }

    /**
     * If the user want to know what files are in the cloud this method will get the information about those files.
     *
     * @param callback  A callback for handling the async nature of the method.
     */
    @Override
    public void cloudFiles(final IBMDataFileCloudCallback callback) {
    	
    	final CLClientManager mgr = CLClientManager.getManager();
    	if(!mgr.connected()){
    		try {
    			throw new IBMDataFileException("com.ibm.cloud.file",
    					ResBundle.getString(1));
    		} catch (final IBMDataFileException error) {
    			CLClientManager.runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					if ( callback != null ) {
    						callback.onError(CLFileSystem.this, error);
    					}
    				}
    			});
    			return;
    		}
    	}

    	final CLStorageDispatcher storageDispatcher = CLClientManager.getStorageDispatcher();
    	storageDispatcher.getMetadatasAsync(new CLStorageDispatcher.IMetadatasCallback() {

    		public void onSuccess(final List<IBMDataFile> files){
    			
    			// With no callback the result would go nowhere, so filtering and sorting are
    			// skipped.
    			if ( callback == null ) {
    				return;
    			}

    			final ArrayList<IBMDataFile> array = new ArrayList<IBMDataFile>();
    			for ( final IBMDataFile fi : files ) {
    				// Only entries whose deleted value is 0 are kept: for three entries with
    				// deleted 0, 0 and a nonzero value, two are returned.
    				if ( fi.getDeleted() == 0L ) {
    					array.add(fi);
    				}
    			}

    			Collections.sort(array, new Comparator<IBMDataFile>() {
    				public int compare(final IBMDataFile f1, final IBMDataFile f2) {
    					return f1.getPath().compareTo(f2.getPath());
    				}
    			});

				CLClientManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if ( callback != null ) {
							callback.onResult(CLFileSystem.this, array.toArray(new IBMDataFile[array.size()]));
						}
					}
				});
    		}

    		public void onError(final IBMDataFileException error){
    			CLClientManager.runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					if ( callback != null ) {
    						callback.onError(CLFileSystem.this, error);
    					}
    				}
    			});
    		}
    	});
    	
    }

    @Override
    public IBMDataFile fileWithIdentifier(final String identifier) throws IBMDataFileException {
    	final CLClientManager mgr = CLClientManager.getManager();
    	if(!mgr.connected()){
    		throw new IBMDataFileException("com.ibm.cloud.file",
    				ResBundle.getString(1));
    	}

    	final Uri uri = Uri.parse(identifier);

    	// scheme
    	final String scheme = uri.getScheme();
    	if(!"omni".equalsIgnoreCase(scheme)){
    		throw new IBMDataFileException("com.ibm.cloud.file",
    				ResBundle.getString(10));
    	}

    	final ConnectionParams params = CLClientManager.getParams();

    	// userId
    	final String userInfo = uri.getUserInfo();
    	// A URI with no user info gives null here, which never equals the user id, so the message
    	// ends in "null".
    	if(!params.getUserId().equals(userInfo)){
    		throw new IBMDataFileException("com.ibm.cloud.file",
    				new StringBuffer(ResBundle.getString(11))
    					.append(" ")
    					.append(userInfo)
    					.toString());
    	}

    	// host
    	final String host = uri.getHost();
    	if(!"IBMSync".equalsIgnoreCase(host)){
    		throw new IBMDataFileException("com.ibm.cloud.file",
    				ResBundle.getString(10));
    	}

    	// pathComponents
    	final List<String> pathComponents = uri.getPathSegments();
    	// At least the app id and provider type segments must be present; segments after the
    	// second are not checked.
    	if(pathComponents.size() < 2){
    		throw new IBMDataFileException("com.ibm.cloud.file",
    				ResBundle.getString(10));
    	}

    	// appId
    	String urlPath = pathComponents.get(0);
    	if(!params.getAppId().equals(urlPath)){
    		throw new IBMDataFileException("com.ibm.cloud.file",
    				new StringBuffer(ResBundle.getString(12))
    					.append(" ")
    					.append(urlPath)
    					.toString());
    	}

    	// storageProvider_type
    	final IBMDataStorageProvider storage = mgr.getStorageProvider();
    	urlPath = pathComponents.get(1);
    	if(!storage.getType().equals(urlPath)){
    		throw new IBMDataFileException("com.ibm.cloud.file",
    				new StringBuffer(ResBundle.getString(13))
    					.append(" ")
    					.append(urlPath)
    					.toString());
    	}

    	// path
    	final String path = uri.getQueryParameter("path");
    	// A missing or empty path parameter is rejected before any disk access.
    	if(path == null || path.isEmpty()){
    		throw new IBMDataFileException("com.ibm.cloud.file",
    				ResBundle.getString(14));
    	}

    	return file(path);
    }

    @Override
    public IBMDataFile file(final String relativePath) throws IBMDataFileException {
    	final CLClientManager mgr = CLClientManager.getManager();
    	if(!mgr.connected()){
    		throw new IBMDataFileException("com.ibm.cloud.file",
    				ResBundle.getString(1));
    	}

    	final CLFile file = CLClientManager.getFileManager().getFileMetaDataAndContents(
    			new File(mgr.getAppDirectory(), relativePath));
    	CLFile result = file;
    	if(result == null){
    		/*
    		 * In case of checking for file existence.
    		 */
    		result = new CLFile(relativePath, 0L, 0L, 0L, "", "", null, 0.0);
    	}

    	final IBMDataFile metadata = CLClientManager.getDBManager().fetchMetadata(relativePath);
    	if(metadata!=null){
    		result.setCreated(metadata.getCreated());
    		result.setModified(metadata.getModified());
    		result.setDeleted(metadata.getDeleted());
    		result.setVersion(metadata.getVersion());
    		result.setContentType(metadata.getContentType());
    	}
    	return result;
    }
    
    @Override
    public IBMDataFile file(final String relativePath, final byte[] contents) throws IBMDataFileException{
    	// Starts from the record for relativePath, then replaces contents, hash and size with the
    	// supplied bytes without writing anything to disk; an empty array hashes to "" just as
    	// null does.
    	final CLFile result = (CLFile) file(relativePath);
    	final CLFileManager fileMgr = CLClientManager.getFileManager();
    	result.setHash(contents!=null ? fileMgr.getHash(contents) : "");
    	result.setContents(contents);
    	result.setSize(contents!=null ? contents.length : 0.0);

    	return result;
    }

    @Override
    public IBMDataFile file(final String relativePath, final File origFile) throws IBMDataFileException{
    	final CLFile result = (CLFile) file(relativePath);
    	// A null origFile leaves the record from file(relativePath) unchanged; otherwise
    	// getFileContents throws if origFile is not an existing regular file.
    	if(origFile != null){
    		final byte[] contents = CLFileManager.getFileContents(origFile);
    		final CLFileManager fileMgr = CLClientManager.getFileManager();
    		result.setHash(contents!=null ? fileMgr.getHash(contents) : "");
    		result.setContents(contents);
    		result.setSize(contents!=null ? contents.length : 0.0);
    	}
    	return result;
    }
}
