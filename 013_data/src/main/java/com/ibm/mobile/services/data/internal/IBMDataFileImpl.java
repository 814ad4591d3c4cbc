/*
 * Represents one synced file by its app-relative path plus server metadata (dates, hash, version,
 * size, content type), and optionally holds its bytes in memory. Metadata round-trips through JSON
 * via fromJSON and toJSON, and getIdentifier turns it into a URI. save, fetch and delete each
 * check that the manager is connected and hand the file to the storage dispatcher. Their callbacks
 * copy server metadata into this object, write or remove the local copy, update stored metadata
 * and complete a Bolts task. The client manager's app directory anchors the local paths.
 */
package com.ibm.mobile.services.data.internal;

import android.net.Uri;

import bolts.Task;

import com.ibm.mobile.services.data.IBMDataFile;
import com.ibm.mobile.services.data.IBMDataFileException;
import com.ibm.mobile.services.data.IBMDataStorageProvider;
import com.ibm.mobile.services.data.internal.nls.ResBundle;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

final class IBMDataFileImpl extends IBMDataFile {
    
    final static String IBM_FILE_SCHEME = "omni";       //$NON-NLS-1$
    final static String IBM_FILE_HOST = "IBMSync";      //$NON-NLS-1$
    final static String IBM_FILE_QUERY_VERSION_KEY  = "version";    //$NON-NLS-1$
    final static String IBM_FILE_QUERY_VERSION_VALUE  = "1";    //$NON-NLS-1$
    final static String IBM_FILE_QUERY_PATH_KEY = "path";   //$NON-NLS-1$
    
    private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";  //$NON-NLS-1$
    
    // Compute the path for a given file relative to the app directory
    static String getPath(File appDirectory, File fullPath){
        String appDirectoryPath = appDirectory.getAbsolutePath();
        String path = fullPath.getAbsolutePath();
        
        int index = path.indexOf(appDirectoryPath);
        // With appDirectory /data/app and fullPath /data/app/docs/a.txt this gives docs/a.txt,
        // since the +1 drops the separator. When the directory string is not found, the absolute
        // path comes back unchanged.
        if(index >= 0)
            path = path.substring(appDirectoryPath.length()+1);
        
        return path;
    }
    
    // Check that a relative path resolves to a location inside the app directory
    private static boolean isWithinAppDirectory(String path) {
        try {
            // Both sides are canonicalized, so .. segments and symlinks are resolved before the
            // comparison. An I/O error during resolution counts as outside.
            File base = new File(CLClientManager.getManager().getAppDirectory(), ".").getCanonicalFile();
            String basePath = base.getPath();
            String target = new File(base, path).getCanonicalPath();
            // The trailing separator keeps a sibling such as /data/app2 from matching base
            // /data/app. A path of ../x resolves to /data/x and is rejected, while the base itself
            // is accepted.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return target.equals(basePath) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Raw bytes held only in memory. They are set by setContents or by fetch, read by save, and
     * never written by toJSON.
     */
    private byte[] mContents;
    
    // params
    private final String mPath;
    /**
     * Absolute location fixed at construction by resolving mPath against the client manager's app
     * directory.
     */
    private final String mFullPath;
    private Date mCreated;
    private Date mModified;
    private Date mDeleted;
    private String mHash;
    private String mVersion;
    /**
     * Length in bytes, kept as a double because the JSON size field is read with optDouble.
     */
    private double mSize;
    private String mContentType;
    
    IBMDataFileImpl(String path, Date created, Date modified, Date deleted, String hash, String version, String contentType, double size ) {
        mPath = path;
        mFullPath = new File(CLClientManager.getManager().getAppDirectory(), mPath).getAbsolutePath();
        mCreated = created;
        mModified = modified;
        mDeleted = deleted;
        mHash = hash;
        mVersion = version;
        // A null or empty content type falls back to application/octet-stream.
        mContentType = ((contentType == null) || ("".equals(contentType))) ? DEFAULT_CONTENT_TYPE : contentType;
        mSize = size;
    }
    
    // Factory building a file from its JSON metadata; returns null when no path is present
    // or when the path does not stay inside the app directory
    static IBMDataFileImpl fromJSON(JSONObject jsonObj){
        
        // optString with a null fallback yields null for a missing key, which the next check turns
        // into a null result.
        String path = jsonObj.optString("path", null);
        if(path==null)return null;
        // Rejects paths such as ../other that would resolve outside the app directory, before any
        // file object is built.
        if(!isWithinAppDirectory(path))return null;
        
        // Missing timestamps become 0, the epoch. Missing hash and version become empty strings
        // and a missing size becomes NaN. An empty contenttype is replaced by the default in the
        // constructor.
        Date created = new Date(jsonObj.optLong("created"));
        Date modified = new Date(jsonObj.optLong("modified"));
        Date deleted = new Date(jsonObj.optLong("deleted"));
        String hash = jsonObj.optString("hash");
        String version = jsonObj.optString("version");
        double size = jsonObj.optDouble("size");
        String contentType = jsonObj.optString("contenttype");
        
        return new IBMDataFileImpl(path, created, modified, deleted, hash, version, contentType, size);
    }
    
    @Override
    public String getIdentifier() {
        String userId = null;
        ConnectionParams params = CLClientManager.getParams();
		// UTF-8 is a charset every Java runtime must support, so the fallback to the raw user id
		// is only a formality.
		try {
			userId = java.net.URLEncoder.encode(params.getUserId(), "UTF-8");  //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			userId = params.getUserId();
		}

        String host = null;
		try {
			host = java.net.URLEncoder.encode(IBM_FILE_HOST, "UTF-8");  //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			host = IBM_FILE_HOST;
		}

        IBMDataStorageProvider storage = CLClientManager.getManager().getStorageProvider();
        
        Uri.Builder builder = Uri.EMPTY.buildUpon();
        builder.scheme(IBM_FILE_SCHEME);
        // encodedAuthority takes the already-encoded user and host as they are, so the @ separator
        // is not escaped. appendPath and appendQueryParameter encode their own arguments.
        builder.encodedAuthority(new StringBuffer(userId).append("@").append(host).toString());  //$NON-NLS-1$
        builder.appendPath(params.getAppId());
        builder.appendPath(storage.getType());
        builder.appendQueryParameter(IBM_FILE_QUERY_VERSION_KEY, IBM_FILE_QUERY_VERSION_VALUE);
        // The app-relative path goes in the query, so slashes in it are percent-encoded rather
        // than adding path segments.
        builder.appendQueryParameter(IBM_FILE_QUERY_PATH_KEY, getPath());
        
        return builder.build().toString();
    }
    
    @Override
    public String getFullPath() {
        return mFullPath;
    }
    
    @Override
    public String getPath() {
        return mPath;
    }
    
    @Override
    public Date getCreatedAt() {
        return mCreated;
    }
    
    void setCreated(Date created) {
        mCreated = created;
    }
    
    @Override
    public Date getModifiedAt() {
        return mModified;
    }
    
    void setModified(Date modified) {
        mModified = modified;
    }
    
    public Date getDeletedAt() {
        return mDeleted;
    }
    
    void setDeleted(Date deleted) {
        mDeleted = deleted;
    }
    
    public String getHash() {
        return mHash;
    }
    
    void setHash(String hash) {
        mHash = hash;
    }
    
    public String getVersion() {
        return mVersion;
    }
    
    void setVersion(String version) {
        mVersion = version;
    }
    
    @Override
    public double getLength() {
        return mSize;
    }
    
    void setSize(double size) {
        mSize = size;
    }
    
    @Override
    public String getContentType() {
        return mContentType;
    }
    
    @Override
    public void setContentType(String contentType) {
        // Unlike the constructor, this rejects null instead of defaulting it, and stores an empty
        // string as given.
        if(contentType == null)
            throw new IllegalArgumentException("contentType=null"); //$NON-NLS-1$
        mContentType = contentType;
    }
    
    @Override
    public byte[] getContents() throws IBMDataFileException {
        // Returns the held array itself, which is null until contents are set or fetched. No I/O
        // happens here despite the declared exception.
        return mContents;
    }
    
    void setContents(byte[] contents) {
        mContents = contents;
    }
    
    /**
     * Writes the same keys that fromJSON reads, with dates as millisecond times. The in-memory
     * contents are not included.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("path",getPath());              //$NON-NLS-1$
        jsonObj.put("created",getCreatedAt().getTime());              //$NON-NLS-1$
        jsonObj.put("modified",getModifiedAt().getTime());              //$NON-NLS-1$
        jsonObj.put("deleted",getDeletedAt().getTime());              //$NON-NLS-1$
        jsonObj.put("hash",getHash());              //$NON-NLS-1$
        jsonObj.put("version",getVersion());              //$NON-NLS-1$
        jsonObj.put("size",getLength());              //$NON-NLS-1$
        jsonObj.put("contenttype",getContentType());              //$NON-NLS-1$
        return jsonObj;
    }
    
    @Override
    public Task<IBMDataFile> save() {

    	// The method returns at once and the upload runs asynchronously. Its outcomes are reported
    	// through this completion source.
    	final Task.TaskCompletionSource task = Task.create();
    	
    	try {
            CLClientManager mgr = CLClientManager.getManager();
            // When not connected, the task ends with an error before any upload is tried.
            if (!mgr.connected()) {
    				throw new IBMDataFileException("com.ibm.cloud.file", ResBundle.getString(1)); //$NON-NLS-1$
    		}
    		
    		// Null or zero-length contents complete with a null result, and nothing is uploaded.
    		if((mContents == null) || (mContents.length ==0)){
    			task.setResult(null);
    			return task.getTask();
    		}

    		CLStorageDispatcher dispatcher = CLClientManager.getStorageDispatcher();
			dispatcher.uploadFileAsync(this, new CLStorageDispatcher.IFileUploadCallback(){
				@Override
				public void onSuccess(IBMDataFileImpl file) {
					try{
    				// Update locally
    				mCreated = file.getCreatedAt();
    				mModified = file.getModifiedAt();
    				mDeleted = file.getDeletedAt();
    				mHash = file.getHash();
    				mVersion = file.getVersion();
    				mSize = file.getLength();
    				mContentType = file.getContentType();

    				// One-element arrays let the UI runnable read values chosen here. At most one
    				// of the two gets filled.
    				final String[] createFiles = new String[1];
    				final String[] updateFiles = new String[1];

    				// cache the contents
    				byte[] contents = getContents();
    				final CLFileManager mgr = CLClientManager.getFileManager();
    				
		    		final File f = new File(mgr.getAppDirectory(), file.getPath());
		    		// A file that already existed is reported to the delegate as updated, and a
		    		// new one as created.
		    		final boolean exists = f.exists();  // Check before writing possibly changed contents

		    		mgr.writeFile(contents, f);

    				// Update metadata
    				final ServerConnectionManager scm = CLClientManager.getServerConnectionManager();
    				scm.setMetadatas(Arrays.asList(file));  // Update file metadata

    				// Notification: check if existing file to assign to create or update delegate function
    				if(exists)
    					updateFiles[0] = f.getAbsolutePath();
    				else
    					createFiles[0] = f.getAbsolutePath();

    				// Notify delegate and complete task
    				CLClientManager.runOnUiThread(new Runnable() {
    					@Override
    					public void run(){
    						// Delegate calls and task completion run on the UI thread, so the task
    						// finishes only after the delegate has been told.
    						if(scm.getDelegate() != null) {
    							if(createFiles[0] != null)
    								scm.getDelegate().onFilesCreated(createFiles);
    							if(updateFiles[0] != null)
    								scm.getDelegate().onFilesUpdated(updateFiles);
    						}
    						
    						// Completes with this object, which now carries the uploaded metadata.
    						task.setResult(IBMDataFileImpl.this);
    					}
    				});
					} catch(IBMDataFileException e) {
						// A failure while caching the bytes or recording metadata fails the task,
						// even though the upload reported success.
						task.setError(e);
					}
				}

				@Override
				public void onError(IBMDataFileException e) {
					task.setError(e);
				}
    		});
		} catch (IBMDataFileException e) {
			task.setError(e);
		}
		
		return task.getTask();
    }
    
    @Override
    public Task<IBMDataFile> fetch(IBMDATAFILE_REQUEST_POLICY policy) {
    	
    	final Task.TaskCompletionSource task = Task.create();
    
    	try {
            CLClientManager mgr = CLClientManager.getManager();
            if (!mgr.connected()) {
        		throw new IBMDataFileException("com.ibm.cloud.file", ResBundle.getString(1)); //$NON-NLS-1$
        	}
		
    		// With the cached policy, a local copy short-circuits the download. Only hash,
    		// contents, size and content type are refreshed; dates and version stay as they were.
    		if(IBMDATAFILE_REQUEST_POLICY.IBMDataFileRequestReturnCachedIfExists == policy) {
    			final CLFileManager fileManager = CLClientManager.getFileManager();
    			IBMDataFileImpl file = fileManager.getFileMetaDataAndContents(new File(getFullPath()));
    			if (file!=null){
    				mHash = file.getHash();
    				mContents = file.getContents();
    				// Size is recomputed from the cached bytes, so 2048 bytes gives 2048.0 and no
    				// contents gives 0.
    				mSize = (mContents != null) ? mContents.length : 0;
    				mContentType = file.getContentType();
    				task.setResult(this);
    				return task.getTask();
    			}
    		}

    		final CLStorageDispatcher dispatcher = CLClientManager.getStorageDispatcher();
			dispatcher.downloadFileAsync(this, new CLStorageDispatcher.IFileCallback(){
				@Override
				public void onSuccess(IBMDataFileImpl file) {
						try{
    				// Update locally
    				mCreated = file.getCreatedAt();
    				mModified = file.getModifiedAt();
    				mDeleted = file.getDeletedAt();
    				mHash = file.getHash();
    				// Unlike save, the downloaded bytes replace this object's contents and are
    				// also what gets written to disk.
    				mContents = file.getContents();
    				mVersion = file.getVersion();
    				mSize = file.getLength();
    				mContentType = file.getContentType();
    				
    				final String[] createFiles = new String[1];
    				final String[] updateFiles = new String[1];

    				// write out contents to disk
    				byte[] contents = file.getContents();
    				final CLFileManager mgr = CLClientManager.getFileManager();
		    		final File f = new File(mgr.getAppDirectory(), file.getPath());
		    		
		    		final boolean exists = f.exists();  // Check before writing possibly changed contents

		    		mgr.writeFile(contents, f);

    				// Update metadata
    				final ServerConnectionManager scm = CLClientManager.getServerConnectionManager();
    				scm.setMetadatas(Arrays.asList(file));  // Update file metadata

    				// Notification: check if existing file to assign to create or update delegate function
    				if(exists)
    					updateFiles[0] = f.getAbsolutePath();
    				else
    					createFiles[0] = f.getAbsolutePath();

    				// Notify delegate and complete task
    				CLClientManager.runOnUiThread(new Runnable() {
    					@Override
    					public void run(){
    						if(scm.getDelegate() != null) {
    							if(createFiles[0] != null)
    								scm.getDelegate().onFilesCreated(createFiles);
    							if(updateFiles[0] != null)
    								scm.getDelegate().onFilesUpdated(updateFiles);
    						}
    						
    						// Completes with this object once the delegate has been notified on
    						// the UI thread.
    						task.setResult(IBMDataFileImpl.this);
    					}
    				});
					} catch(IBMDataFileException e) {
						task.setError(e);
					}
				}

				@Override
				public void onNotFound(IBMDataFileImpl file) {
					// The server has no such file. A regular local file goes through
					// removeLocalFiles; otherwise only removeMetadatas is called.
					try {
						// Update metadata
						ServerConnectionManager scm = CLClientManager.getServerConnectionManager();
						CLFileManager mgr = CLClientManager.getFileManager();
						File f = new File(mgr.getAppDirectory(), file.getPath());
						if(f.exists() && !f.isDirectory()) {
							scm.removeLocalFiles(Arrays.asList(file));
						} else {
							scm.removeMetadatas(Arrays.asList(file));
						}
						// A null result tells the caller that the file was not found on the
						// server.
						task.setResult(null);
					} catch(IBMDataFileException e) {
						task.setError(e);
					}
				}

				@Override
				public void onError(IBMDataFileException e) {
					task.setError(e);
				}
    		});
		} catch (IBMDataFileException e) {
			task.setError(e);
		}
	
		return task.getTask();
    }
    
    @Override
    public Task<IBMDataFile> delete() {
    	final Task.TaskCompletionSource task = Task.create();
    	
    	try {
    		CLClientManager mgr = CLClientManager.getManager();
	        if(!mgr.connected()) {
	    			throw new IBMDataFileException("com.ibm.cloud.file", ResBundle.getString(1));   //$NON-NLS-1$
		}
    		CLStorageDispatcher dispatcher = CLClientManager.getStorageDispatcher();
    		// Local cleanup happens only after the server answers, so an error leaves the local
    		// copy and metadata in place.
    		dispatcher.deleteFileAsync(this, new CLStorageDispatcher.IFileCallback(){
				@Override
				public void onSuccess(IBMDataFileImpl file) {
					try {
    				// Update metadata
    				ServerConnectionManager scm = CLClientManager.getServerConnectionManager();
    				CLFileManager mgr = CLClientManager.getFileManager();
		    		File f = new File(mgr.getAppDirectory(), file.getPath());
		    		// file exists, and its a file, remove file; otherwise remove metadata
		    		if(f.exists() && !f.isDirectory()) {
		    			scm.removeLocalFiles(Arrays.asList(file));
		    		} else {
		    			scm.removeMetadatas(Arrays.asList(file));
		    		}
    				
    				// Success completes with this object, while not-found below completes with
    				// null after the same cleanup.
    				task.setResult(IBMDataFileImpl.this);
					} catch(IBMDataFileException e) {
						task.setError(e);
					}
				}

				@Override
				public void onNotFound(IBMDataFileImpl file) {
					try {
						// Update metadata
						ServerConnectionManager scm = CLClientManager.getServerConnectionManager();
						CLFileManager mgr = CLClientManager.getFileManager();
						File f = new File(mgr.getAppDirectory(), file.getPath());
						if(f.exists() && !f.isDirectory()) {
							scm.removeLocalFiles(Arrays.asList(file));
						} else {
							scm.removeMetadatas(Arrays.asList(file));
						}
						task.setResult(null);
					} catch(IBMDataFileException e) {
						task.setError(e);
					}
				}

				@Override
				public void onError(IBMDataFileException e) {
					task.setError(e);
				}
    		});
    
		} catch (IBMDataFileException error) {
			task.setError(error);
		}
		return task.getTask();
    }
}
