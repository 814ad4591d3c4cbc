/*
 * Keeps an app's local SharedPreferences key values and the files under a per-user app directory
 * in step with a cloud storage service, and reports changes and errors to a delegate callback.
 * connect brings up a storage provider and a connection dispatcher. With live sync on, it then
 * runs a first merge of key values and file metadata and starts either a message-queue thread or a
 * 10-second polling timer that repeats the same merges. Both merges sort the local and cloud lists
 * by key or path and walk them side by side, deciding for each entry whether to upload, download,
 * delete locally or delete remotely. A path-keyed cache of cloud file metadata, guarded by its own
 * lock, lets uploads skip files whose hash already matches the cloud copy; disconnect clears the
 * connected flag, stops the timer and thread, and closes the database.
 */
package com.ibm.mobile.services.data.internal;

import android.content.SharedPreferences;

import com.ibm.mobile.services.data.IBMDataClientManager;
import com.ibm.mobile.services.data.IBMDataClientManagerCallback;
import com.ibm.mobile.services.data.IBMDataFile;
import com.ibm.mobile.services.data.IBMDataFileException;
import com.ibm.mobile.services.data.IBMDataStorageProvider;
import com.ibm.mobile.services.data.internal.ibmstorageprovider.IBMCloudStorageProvider;
import com.ibm.mobile.services.data.internal.nls.ResBundle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as a preference listener for local key-value edits; change() unregisters and re-registers
 * it around server-driven writes so those writes are not sent back to the cloud.
 */
final class ServerConnectionManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Receiver of change, removal and error notifications; every use checks it for null inside the
     * posted runnable, so leaving it unset drops notifications without error.
     */
    private IBMDataClientManagerCallback mDelegate;
    /**
     * Lock guarding mSyncTimer and mMQThread, which are replaced from the connect callback, the
     * message-queue connect-error callback, syncQueue and disconnect.
     */
    private final Object mThreadSynch = new Object();
    private Timer mSyncTimer;
    /**
     * Message-queue worker, started only when a host is configured; it is set to null on its
     * connect error, and polling takes over.
     */
    private CLMessageQueueThread mMQThread;
    /**
     * Volatile because it is read from timer tasks and async callbacks; the sync loops re-check
     * it, so a disconnect stops work between files.
     */
    private volatile boolean mConnected;
    /**
     * Last known cloud metadata keyed by path, used by fileIsInCloud to skip redundant uploads;
     * rebuilt at each file sync and patched by setMetadatas and removeMetadatas, always under its
     * own monitor.
     */
    private final HashMap<String, IBMDataFile> mCloudFiles = new HashMap<String, IBMDataFile>();

    // milliseconds
    private static final long SYNC_INTERVAL = 10000;

    /**
     * Pushes a single local edit to the cloud, but only while connected with live sync on; the
     * manager and params come from CLClientManager rather than from this instance. A key still
     * present in getAll() is uploaded, and a key missing from it is treated as removed and deleted
     * remotely. Failures reach the delegate through CLClientManager.runOnUiThread; successes need
     * no action.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {

        final ServerConnectionManager connManager = CLClientManager.getServerConnectionManager();
        final ConnectionParams params = CLClientManager.getParams();

        if ((!connManager.connected()) || (!params.getLiveSync())) {
            return;
        }

        // The whole map is read because the listener receives only the key; whether the key is
        // present separates an edit from a removal.
        final Map<String, ?> keyValues = sharedPreferences.getAll();
        CLKeyValueDispatcher dispatcher = CLClientManager.getKeyValueDispatcher();

        if (null != keyValues && keyValues.containsKey(key)) {
            // keyValue returns null for values it cannot represent, and such edits are not
            // uploaded at all.
            final CLKeyValue keyValue = CLKeyValue.keyValue(key, keyValues.get(key));
            if (keyValue != null) {
                dispatcher.uploadKeyValueAsync(keyValue, new CLKeyValueDispatcher.IKeyValueUploadCallback() {

                    @Override
                    public void onSuccess(IBMDataKeyValue keyValue) { 
                    	// Empty method, nothing to be done here.
                    }

                    @Override
                    public void onError(final IBMDataFileException error) {              
                        CLClientManager.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (connManager.getDelegate() != null) {
                                    connManager.getDelegate().onError(error);
                                }
                            }
                        });
                    }
                });
            }
        }
        else {
            // Also reached when getAll() returns null. Not-found is ignored, since the cloud
            // already lacks the key.
            dispatcher.deleteKeyValueAsync(new CLKeyValue(key), new CLKeyValueDispatcher.IKeyValueCallback() {

                @Override
                public void onSuccess(IBMDataKeyValue keyValue) {
                	// Empty method, nothing to be done here.
                }

                @Override
                public void onNotFound(IBMDataKeyValue keyValue) {
                	// Empty method, nothing to be done here.
                }

                @Override
                public void onError(final IBMDataFileException error) {
                    CLClientManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {            
                            if (connManager.getDelegate() != null) {
                                connManager.getDelegate().onError(error);
                            }
                        }
                    });
                }
            });
        }
    }

    IBMDataClientManagerCallback getDelegate() {
        return mDelegate;
    }

    void setDelegate(IBMDataClientManagerCallback delegate) {
        mDelegate = delegate;
    }

    /**
     * Builds the local side of the key-value merge: every preference entry that
     * CLKeyValue.keyValue can convert, sorted ascending by key. The sort must match the one
     * applied to the cloud entries, or the two-index walk in synchronizeKeyValuesWithServer would
     * misclassify keys.
     */
    private List<IBMDataKeyValue> getLocalKeyValues() {
        SharedPreferences preferences = CLClientManager.getPreferences();
        ArrayList<IBMDataKeyValue> keyValues = new ArrayList<IBMDataKeyValue>();
        Map<String, ?> localKeyValues = preferences.getAll();
        Set<String> keys = localKeyValues.keySet();
        for (String key : keys) {
            CLKeyValue keyValue = CLKeyValue.keyValue(key, localKeyValues.get(key));
            if (keyValue != null) {
                keyValues.add(keyValue);
            }
        }
        Collections.sort(keyValues, new Comparator<IBMDataKeyValue>() {
            @Override
            public int compare(IBMDataKeyValue lhs, IBMDataKeyValue rhs) {
                return lhs.getKey().compareTo(rhs.getKey());
            }
        });

        return keyValues;
    }

    /**
     * Merges cloud key values into preferences under the key-value dispatcher's monitor, so the
     * first-connect merge and the timer merge cannot interleave. Both lists are sorted by key and
     * walked with two indexes: the side with the smaller key advances alone, and equal keys
     * advance together. The cloud list passed in is sorted in place.
     */
    void synchronizeKeyValuesWithServer(List<IBMDataKeyValue> cloudKeyValues) throws IBMDataFileException {

        CLKeyValueDispatcher dispatcher = CLClientManager.getKeyValueDispatcher();
        synchronized (dispatcher) {

            Collections.sort(cloudKeyValues, new Comparator<IBMDataKeyValue>() {
                @Override
                public int compare(IBMDataKeyValue lhs, IBMDataKeyValue rhs) {
                    return lhs.getKey().compareTo(rhs.getKey());
                }
            });
            List<IBMDataKeyValue> localKeyValues = getLocalKeyValues();
            ArrayList<IBMDataKeyValue> uploadKeyValues = new ArrayList<IBMDataKeyValue>();
            ArrayList<IBMDataKeyValue> setKeyValues = new ArrayList<IBMDataKeyValue>();
            ArrayList<IBMDataKeyValue> removeKeyValues = new ArrayList<IBMDataKeyValue>();
            // Example: local [a, b, d], cloud [b deleted, c, d with another value]. a < b, so a is
            // uploaded. b matches and the cloud copy is deleted, so b is removed locally. d > c,
            // so c is set. d then matches with a different value, so the cloud value is set.
            for (int i = 0, j = 0; i < localKeyValues.size() || j < cloudKeyValues.size();) {
                IBMDataKeyValue localKeyValue = i < localKeyValues.size() ? localKeyValues.get(i) : null;
                IBMDataKeyValue cloudKeyValue = j < cloudKeyValues.size() ? cloudKeyValues.get(j) : null;
                // A missing side sorts after the other: an exhausted local list gives 1
                // (cloud-only) and an exhausted cloud list gives -1 (local-only), so the loop ends
                // only when both lists are used up.
                int result = localKeyValue == null ? 1
                        : cloudKeyValue == null ? -1 : localKeyValue.getKey().compareTo(cloudKeyValue.getKey());
                // Local-only keys are always uploaded, since preferences carry no deletion marker
                // of their own.
                if (result < 0) {
                    uploadKeyValues.add(localKeyValue);
                    ++i;
                }
                else if (result == 0) {
                    // On a match, a cloud tombstone wins and removes the local key; otherwise a
                    // differing cloud value overwrites the local one. Equal live values need no
                    // work, and the local value is never pushed when the two conflict.
                    if (cloudKeyValue.getDeleted() != 0 || !localKeyValue.isEqualValue(cloudKeyValue)) {
                        if (cloudKeyValue.getDeleted() != 0) {
                            removeKeyValues.add(localKeyValue);
                        }
                        else {
                            setKeyValues.add(cloudKeyValue);
                        }
                    }
                    ++i;
                    ++j;
                }
                else if (result > 0) {
                    // Cloud-only entries are written locally unless they are tombstones, which
                    // have nothing local to remove.
                    if (cloudKeyValue.getDeleted() == 0) {
                        setKeyValues.add(cloudKeyValue);
                    }
                    ++j;
                }
            }
            // Server values are applied first, then local-only keys are uploaded synchronously one
            // by one, then removals run; an upload failure throws, and the removals are skipped.
            if (!setKeyValues.isEmpty()) {
                change(setKeyValues, CLKeyValueStore.CLKeyValueStoreServerChange);
            }
            for (IBMDataKeyValue keyValue : uploadKeyValues) {
                dispatcher.uploadKeyValueSync(keyValue);
            }
            if (!removeKeyValues.isEmpty()) {
                change(removeKeyValues, CLKeyValueStore.CLKeyValueStoreServerRemove);
            }
        }
    }

    /**
     * Tells change() whether to write or delete the given entries, and which delegate callback to
     * fire afterwards.
     */
    enum CLKeyValueStore {
        CLKeyValueStoreServerChange, CLKeyValueStoreServerRemove
    }

    /**
     * Applies server-side key values to preferences in one editor commit. The listener is removed
     * for the duration so that these writes are not uploaded back by onSharedPreferenceChanged.
     * The finally block restores it even if a value has an unsupported type, commits whatever was
     * put before a failure, and posts the changed or removed key names to the delegate.
     */
    void change(List<IBMDataKeyValue> keyValues, CLKeyValueStore reason) throws IBMDataFileException {
        SharedPreferences preferences = CLClientManager.getPreferences();

        synchronized (preferences) {

            final ServerConnectionManager connManager = CLClientManager.getServerConnectionManager();

            preferences.unregisterOnSharedPreferenceChangeListener(this);
            final ArrayList<String> keys = new ArrayList<String>();
            SharedPreferences.Editor editor = preferences.edit();

            try {
                if (CLKeyValueStore.CLKeyValueStoreServerRemove == reason) {
                    for (IBMDataKeyValue keyValue : keyValues) {
                        String key = keyValue.getKey();
                        // Null or empty keys are skipped; keys absent locally are still reported,
                        // so the delegate sees every key the server removed.
                        if (key != null && !key.isEmpty()) {
                            if (preferences.contains(key)) {
                                editor.remove(key);
                            }
                            keys.add(key);
                        }
                    }
                }
                else {
                    for (IBMDataKeyValue keyValue : keyValues) {
                        // setKeyValue ignores null or empty keys, but the key is still added to
                        // the reported list.
                        setKeyValue(editor, keyValue.getKey(), keyValue.getValue());
                        keys.add(keyValue.getKey());
                    }
                }
            }
            finally {
                editor.commit();
                preferences.registerOnSharedPreferenceChangeListener(this);
                // The key list is captured by the posted runnables; it is not modified after this
                // point.
                switch (reason) {
                case CLKeyValueStoreServerChange:
                    CLClientManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (connManager.getDelegate() != null) {
                                connManager.getDelegate()
                                        .onKeyValuesChanged(keys.toArray(new String[keys.size()]));
                            }
                        }
                    });
                    break;
                case CLKeyValueStoreServerRemove:
                    CLClientManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (connManager.getDelegate() != null) {
                                connManager.getDelegate()
                                        .onKeyValuesRemoved(keys.toArray(new String[keys.size()]));
                            }
                        }
                    });
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Maps a JSON-derived value to the matching typed editor put. A JSONArray becomes a string
     * set, with each element read through getString and duplicates collapsed. A Double is stored
     * with putFloat and a Short with putInt. Any other type, including Byte and other Number
     * subclasses, throws with the class name. Null or empty keys are ignored without error.
     */
    private void setKeyValue(SharedPreferences.Editor editor, String key, Object obj) throws IBMDataFileException {
        if (null != key && !key.isEmpty()) {
            if (obj instanceof String) {
                editor.putString(key, (String) obj);
                return;
            }
            else if (obj instanceof Boolean) {
                editor.putBoolean(key, (Boolean) obj);
                return;
            }
            else if (obj instanceof JSONArray) {
                // A HashSet keeps no element order, so the array's order is not stored.
                HashSet<String> set = new HashSet<String>();
                JSONArray array = (JSONArray) obj;
                try {
                    for (int i = 0; i < array.length(); ++i) {
                        String str = array.getString(i);
                        set.add(str);
                    }
                }
                catch (JSONException e) {
                    // A getString failure on any element aborts the whole value.
                    throw new IBMDataFileException("com.ibm.cloud.keyvalue", e);
                }
                editor.putStringSet(key, set);
                return;
            }
            else if (obj instanceof Number) {
                Number number = (Number) obj;
                if (number instanceof Float) {
                    editor.putFloat(key, (Float) number);
                    return;
                }
                if (number instanceof Double) {
                    editor.putFloat(key, (float) ((Double) number).doubleValue());
                    return;
                }
                if (number instanceof Long) {
                    editor.putLong(key, (Long) number);
                    return;
                }
                if (number instanceof Integer) {
                    editor.putInt(key, (Integer) number);
                    return;
                }
                if (number instanceof Short) {
                    editor.putInt(key, (Short) number);
                    return;
                }
            }
            throw new IBMDataFileException("com.ibm.cloud.keyvalue", obj.getClass().getName());
        }
    }

    /**
     * Merges cloud file metadata with the files under the app directory and the local metadata
     * database, under the storage dispatcher's monitor. It rebuilds the cloud cache, builds a
     * sorted local list and classifies each path. It then works through downloads, uploads, remote
     * deletes and local deletes, in that order. Each of the first three loops returns if the
     * connection drops, and a non-not-found error throws out and skips whatever remains.
     */
    void synchronizeFilesWithServer(List<IBMDataFile> cloudFiles) throws IBMDataFileException {

        CLStorageDispatcher dispatcher = CLClientManager.getStorageDispatcher();
        synchronized (dispatcher) {

            Collections.sort(cloudFiles, new Comparator<IBMDataFile>() {
                @Override
                public int compare(IBMDataFile lhs, IBMDataFile rhs) {
                    return lhs.getPath().compareTo(rhs.getPath());
                }
            });
            // The cache is replaced before any transfer, so fileIsInCloud in the upload loop
            // compares against this fetch.
            synchronized (mCloudFiles) {
                mCloudFiles.clear();
                for (IBMDataFile file : cloudFiles) {
                    mCloudFiles.put(file.getPath(), file);
                }
            }
            CLFileManager mgr = CLClientManager.getFileManager();
            Map<String, IBMDataFile> dict = mgr.getLocalFiles();
            ArrayList<IBMDataFile> localFiles = new ArrayList<IBMDataFile>(dict.values());
            CLDBManager dbManager = CLClientManager.getDBManager();
            // Local entries drop their contents and take version and timestamps from the stored
            // metadata when it exists, so the modified times compared below are the database
            // values rather than those from getLocalFiles.
            for (IBMDataFile file : localFiles) {
                ((CLFile) file).setContents(null);
                IBMDataFile metadata = dbManager.fetchMetadata(file.getPath());
                if (metadata != null) {
                    ((CLFile) file).setVersion(metadata.getVersion());
                    ((CLFile) file).setCreated(metadata.getCreated());
                    ((CLFile) file).setModified(metadata.getModified());
                }
            }
            // Tombstones for locally deleted files are added only when no file exists at that
            // path, so a recreated file takes precedence over its old deletion record.
            IBMDataFile[] removedFiles = dbManager.fetchRemovedMetadatas();
            for (IBMDataFile file : removedFiles) {
                if (!dict.containsKey(file.getPath())) {
                    localFiles.add(file);
                }
            }
            Collections.sort(localFiles, new Comparator<IBMDataFile>() {
                @Override
                public int compare(IBMDataFile lhs, IBMDataFile rhs) {
                    return lhs.getPath().compareTo(rhs.getPath());
                }
            });
            ArrayList<IBMDataFile> uploadFiles = new ArrayList<IBMDataFile>();
            ArrayList<IBMDataFile> setFiles = new ArrayList<IBMDataFile>();
            ArrayList<IBMDataFile> removeFiles = new ArrayList<IBMDataFile>();
            ArrayList<IBMDataFile> removeCloudFiles = new ArrayList<IBMDataFile>();
            for (int i = 0, j = 0; i < localFiles.size() || j < cloudFiles.size();) {
                IBMDataFile localFile = i < localFiles.size() ? localFiles.get(i) : null;
                IBMDataFile cloudFile = j < cloudFiles.size() ? cloudFiles.get(j) : null;
                // Same end-of-list convention as the key-value merge: a missing side compares
                // after the other.
                int result = localFile == null ? 1
                        : cloudFile == null ? -1 : localFile.getPath().compareTo(cloudFile.getPath());
                // Local-only: a tombstone with nothing in the cloud is just dropped from the
                // database, and a live file is queued for upload.
                if (result < 0) {
                    if (localFile.getDeleted() != 0) {
                        dbManager.deleteMetadata(localFile.getPath());
                    }
                    else {
                        uploadFiles.add(localFile);
                    }
                    ++i;
                }
                else if (result == 0) {
                    // Both sides present. Deleted on both: forget the metadata. Deleted only in
                    // the cloud: delete locally. Deleted only locally: delete in the cloud. Hashes
                    // differ: the local file wins when its modified time is 0 or later than the
                    // cloud's, e.g. local 200 against cloud 150 uploads; 150 against 200
                    // downloads, and equal times also download.
                    if (cloudFile.getDeleted() != 0) {
                        if (localFile.getDeleted() != 0) {
                            dbManager.deleteMetadata(localFile.getPath());
                        }
                        else {
                            removeFiles.add(cloudFile);
                        }
                    }
                    else if (localFile.getDeleted() != 0) {
                        removeCloudFiles.add(localFile);
                    }
                    else if (!localFile.getHash().equals(cloudFile.getHash())) {
                        if (localFile.getModified() == 0) {
                            uploadFiles.add(localFile);
                        }
                        else if (localFile.getModified() > cloudFile.getModified()) {
                            uploadFiles.add(localFile);
                        }
                        else {
                            setFiles.add(cloudFile);
                        }
                    }
                    ++i;
                    ++j;
                }
                else if (result > 0) {
                    // Cloud-only live files are downloaded; cloud-only tombstones need nothing.
                    if (cloudFile.getDeleted() == 0) {
                        setFiles.add(cloudFile);
                    }
                    ++j;
                }
            }
            // Downloads run synchronously. Each written file gets its metadata stored and is
            // reported as created or updated, depending on whether it existed before writing.
            for (IBMDataFile file : setFiles) {
                if (!connected()) {
                    return;
                }
                try {
                    IBMDataFile returnedFile = dispatcher.downloadFileSync(file);
                    // Single-element arrays let the final runnable see which notification applies;
                    // the unused one stays null.
                    final String[] createFiles = new String[1];
                    final String[] updateFiles = new String[1];
                    {
                        byte[] contents = returnedFile.getContents();
                        // resolveAppFile rejects a cloud path that resolves outside the app
                        // directory.
                        File f = resolveAppFile(mgr, file.getPath());
                        boolean exists = f.exists();
                        mgr.writeFile(contents, f);
                        setMetadatas(Arrays.asList(returnedFile));
                        if (exists) {
                            updateFiles[0] = f.getAbsolutePath();
                        }
                        else {
                            createFiles[0] = f.getAbsolutePath();
                        }
                    }
                    CLClientManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {                
                            if (getDelegate() != null) {
                                if (createFiles[0] != null) {
                                    getDelegate().onFilesCreated(createFiles);
                                }
                                if (updateFiles[0] != null) {
                                    getDelegate().onFilesUpdated(updateFiles);
                                }
                            }
                        }
                    });
                }
                catch (IBMDataFileException error) {
                    // Only not-found is tolerated: the file is removed locally if a regular file
                    // exists there, otherwise only its metadata is dropped. Any other error aborts
                    // the sync.
                    if (!(error.getCause() instanceof FileNotFoundException) && error.getCode() != 404) {
                        throw error;
                    }
                    File f = resolveAppFile(mgr, file.getPath());
                    if (f.exists() && (!f.isDirectory())) {
                        removeLocalFiles(Arrays.asList(file));
                    }
                    else {
                        removeMetadatas(Arrays.asList(file));
                    }
                }
            }
            // Each upload re-reads the file from disk, since contents were cleared above; files
            // with no contents, or whose hash already matches a live cloud entry, are skipped.
            for (IBMDataFile file : uploadFiles) {
                if (!connected()) {
                    return;
                }
                CLFile f = mgr.getFileMetaDataAndContents(new File(mgr.getAppDirectory(), file.getPath()));
                if (f != null && f.getContents() != null && !fileIsInCloud(f)) {
                    IBMDataFile newFile = dispatcher.uploadFileSync(f);
                    setMetadatas(Arrays.asList(newFile));
                }
            }
            // Remote deletes forget the metadata using the returned record, or the local record
            // when the cloud already lacks the file.
            for (IBMDataFile file : removeCloudFiles) {
                if (!connected()) {
                    return;
                }
                try {
                    IBMDataFile f = dispatcher.deleteFileSync(file);
                    removeMetadatas(Arrays.asList(f));
                }
                catch (IBMDataFileException error) {
                    if (!(error.getCause() instanceof FileNotFoundException) && error.getCode() != 404) {
                        throw error;
                    }
                    removeMetadatas(Arrays.asList(file));
                }
            }
            // Local deletions run last and stop on their own if the connection drops.
            if (!removeFiles.isEmpty()) {
                removeLocalFiles(removeFiles);
            }
        }
    }

    /**
     * Uploads one changed local file asynchronously. Its metadata is saved to the database first,
     * so a later sync has the local record even if the upload fails. The transfer is skipped when
     * the cache shows the same hash live in the cloud. On success, the returned metadata updates
     * both the database and the cache; errors go to the delegate, and nothing happens while
     * disconnected.
     */
    void uploadFile(final File file) {
        if (!connected()) {
            return;
        }
        final CLStorageDispatcher dispatcher = CLClientManager.getStorageDispatcher();
        try {
            CLFileManager mgr = CLClientManager.getFileManager();
            final CLFile f = mgr.getFileMetaDataAndContents(file);
            if (f != null) {
                CLDBManager dbManager = CLClientManager.getDBManager();
                dbManager.setMetadata(f);
                if (!fileIsInCloud(f)) {
                    dispatcher.uploadFileAsync(f, new CLStorageDispatcher.IFileUploadCallback() {
                        @Override
                        public void onSuccess(IBMDataFile file) {
                            setMetadatas(Arrays.asList(file));
                        }

                        @Override
                        public void onError(final IBMDataFileException error) {                          
                            CLClientManager.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {                                   
                                    if (getDelegate() != null) {
                                        getDelegate().onError(error);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }
        catch (final IBMDataFileException error) {            
            CLClientManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	
                    if (getDelegate() != null) {
                        getDelegate().onError(error);
                    }
                }
            });
        }
    }

    /**
     * Starts one async download per file and stops the loop if the connection drops. Each
     * completed download is written, its metadata stored and its path reported as created or
     * updated. A not-found result removes the local file, or only its metadata, as
     * synchronizeFilesWithServer does.
     */
    void downloadFiles(List<IBMDataFile> files) {
        CLStorageDispatcher dispatcher = CLClientManager.getStorageDispatcher();
        for (IBMDataFile file : files) {
            if (!connected()) {
                return;
            }
            dispatcher.downloadFileAsync(file, new CLStorageDispatcher.IFileCallback() {

                @Override
                public void onSuccess(final IBMDataFile file) {
                    try {
                        final String[] createFiles = new String[1];
                        final String[] updateFiles = new String[1];
                        {
                            byte[] contents = file.getContents();
                            // Re-checked because the download completes later; a disconnect in
                            // between discards the contents without writing them.
                            if (!connected()) {
                                return;
                            }
                            CLFileManager mgr = CLClientManager.getFileManager();
                            File f = resolveAppFile(mgr, file.getPath());
                            boolean exists = f.exists();
                            mgr.writeFile(contents, f);
                            setMetadatas(Arrays.asList(file));
                            if (exists) {
                                updateFiles[0] = f.getAbsolutePath();
                            }
                            else {
                                createFiles[0] = f.getAbsolutePath();
                            }
                        }
                        CLClientManager.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getDelegate() != null) {
                                    if (createFiles[0] != null) {
                                        getDelegate().onFilesCreated(createFiles);
                                    }
                                    if (updateFiles[0] != null) {
                                        getDelegate().onFilesUpdated(updateFiles);
                                    }
                                }
                            }
                        });
                    }
                    catch (final IBMDataFileException error) {                       
                        CLClientManager.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                
                                if (getDelegate() != null) {
                                    getDelegate().onError(error);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onNotFound(IBMDataFile file) {
                    try {
                        CLFileManager mgr = CLClientManager.getFileManager();
                        File f = resolveAppFile(mgr, file.getPath());
                        if (f.exists() && (!f.isDirectory())) {
                            removeLocalFiles(Arrays.asList(file));
                        }
                        else {
                            removeMetadatas(Arrays.asList(file));
                        }
                    }
                    catch (final IBMDataFileException error) {
                        CLClientManager.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {                                
                                if (getDelegate() != null) {
                                    getDelegate().onError(error);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onError(final IBMDataFileException error) {                  
                    CLClientManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {                          
                            if (getDelegate() != null) {
                                getDelegate().onError(error);
                            }
                        }
                    });
                }
            });
        }

    }

    /**
     * Deletes a file from the cloud after first recording a tombstone: the stored metadata, or a
     * blank record for an unknown path, gets the current time as its deleted value. If the async
     * delete never succeeds, the next file sync finds a local tombstone against a live cloud file
     * and deletes it then. Success or not-found forgets the metadata.
     */
    void removeCloudFile(String path) throws IBMDataFileException {

        final IBMDataFile file;

        CLDBManager dbManager = CLClientManager.getDBManager();
        IBMDataFile tempFile = null;
        try {
            tempFile = dbManager.fetchMetadata(path);
            if (null == tempFile) {
                tempFile = new CLFile(path,
                        0,
                        0,
                        0,
                        "",
                        "",
                        null,
                        0);
            }
            ((CLFile) tempFile).setDeleted(new Date().getTime());
            dbManager.setMetadata(tempFile);
        }
        catch (final IBMDataFileException error) {
            CLClientManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                                        if (getDelegate() != null) {
                        getDelegate().onError(error);
                    }
                }
            });
        }
        // Only a failure before tempFile is assigned, that is in fetchMetadata, stops here; a
        // failed setMetadata still goes on to the remote delete.
        if (null == tempFile) {
            return;
        }
        file = tempFile;
        CLStorageDispatcher dispatcher = CLClientManager.getStorageDispatcher();
        dispatcher.deleteFileAsync(file, new CLStorageDispatcher.IFileCallback() {

            @Override
            public void onSuccess(IBMDataFile file) {
                removeMetadatas(Arrays.asList(file));
            }

            @Override
            public void onNotFound(IBMDataFile file) {
                removeMetadatas(Arrays.asList(file));
            }

            @Override
            public void onError(final IBMDataFileException error) {                
                CLClientManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {                     
                        if (getDelegate() != null) {
                            getDelegate().onError(error);
                        }
                    }
                });
            }
        });
    }

    /**
     * Deletes the given files under the app directory, collecting the removed paths through
     * mgr.removeFile. A disconnect stops the loop, and subList then forgets metadata only for
     * processed entries; e.g. with 5 files and a disconnect before the third, metadata for the
     * first 2 is removed. The delegate hears only the paths actually collected.
     */
    void removeLocalFiles(List<IBMDataFile> files) throws IBMDataFileException {
        final ArrayList<String> removeFiles = new ArrayList<String>();
        int processed = 0;
        for (IBMDataFile clFile : files) {
            if (!connected()) {
                break;
            }
            CLFileManager mgr = CLClientManager.getFileManager();
            // resolveAppFile throws for a path outside the app directory, which leaves this method
            // before any metadata is removed.
            File f = resolveAppFile(mgr, clFile.getPath());
            mgr.removeFile(removeFiles, f);
            ++processed;
        }

        removeMetadatas(files.subList(0, processed));
        if (!removeFiles.isEmpty()) {
            CLClientManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                                        if (getDelegate() != null) {
                    	getDelegate().onFilesRemoved(removeFiles.toArray(new String[removeFiles.size()]));
                    }
                }
            });
        }
    }

    /**
     * Subscribes the message-queue thread to a topic. It does nothing without a host or with live
     * sync off, the same conditions under which connectInternal starts no thread; otherwise a
     * missing or dead thread throws. The lock keeps the thread from being replaced or set to null
     * during the call.
     */
    void subscribe(String topicName) throws IBMDataFileException {
        ConnectionParams params = CLClientManager.getParams();
        if ((params.getHost() == null || params.getHost().isEmpty() || params.getLiveSync() == false)) {
            return;
        }
        synchronized (mThreadSynch) {
            if (mMQThread == null || !mMQThread.isAlive()) {
                throw new IBMDataFileException("com.ibm.cloud.mqtt", ResBundle.getString(2));
            }
            mMQThread.subscribe(topicName);
        }
    }

    /**
     * When already connected, this disconnects first and reconnects from the disconnect callback,
     * so connectInternal starts from the state disconnect leaves. A failed disconnect is reported
     * to the caller, and no connection is attempted.
     */
    void connect(final Map<String, Object> parameters,
            final IBMDataStorageProvider storageProvider,
            final IBMDataClientManager.IBMDataClientManagerConnectionCallback callback) {
        if (!connected()) {
            connectInternal(parameters, storageProvider, callback);
        }
        else {
            disconnect(new IBMDataClientManager.IBMDataClientManagerConnectionCallback() {

                @Override
                public void onResult(IBMDataClientManager mgr) {
                    connectInternal(parameters, storageProvider, callback);
                }

                @Override
                public void onError(final IBMDataClientManager mgr, final IBMDataFileException error) {
                    CLClientManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            
                            if (callback != null) {
                                callback.onError(mgr, error);
                            }
                        }
                    });
                }
            });
        }
    }

	/**
	 * Sets up the provider and parameters, then opens the connection dispatcher. With no provider
	 * given, a default IBMCloudStorageProvider is created and connected with the parameters; a
	 * given provider must already be connected. Provider or parameter errors go to
	 * callback.onError and end the method.
	 */
	private void connectInternal(Map<String, Object> parameters,
                                 IBMDataStorageProvider storageProvider,
                                 final IBMDataClientManager.IBMDataClientManagerConnectionCallback callback) {
		final CLClientManager mgr = CLClientManager.getManager();
		ConnectionParams params = CLClientManager.getParams();
		try {
			if (storageProvider == null) {
                storageProvider = new IBMCloudStorageProvider();
                storageProvider.connect(parameters);
            }
			if (!storageProvider.connected()) {
                throw new IBMDataFileException("com.ibm.cloud.storage",
                        ResBundle.getString(5));
            }
			params.fromDictionary(parameters);
		} catch (final IBMDataFileException error) {
            CLClientManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onError(mgr, error);
                    }
                }
            });
			return;
		}
		mgr.setProvider(storageProvider);
		// Files live under filesDir/<userId lowercased>/<provider type>, e.g. user UserA with type
		// cloud maps to filesDir/usera/cloud, so each user and provider get separate trees;
		// getUserId must be non-null here.
		CLClientManager
				.getFileManager()
				.setAppDirectory(
						new File(new File(CLClientManager.getFilesDir(), params
								.getUserId().toLowerCase()), storageProvider
								.getType()));
		CLConnectionDispatcher connectionDispatcher = CLClientManager
				.getConnectionDispatcher();
		connectionDispatcher
				.connect(new CLConnectionDispatcher.IConnectionCallback() {

					// The flag is set first so that the sync paths checking connected() can run.
					// The caller gets its result before any syncing starts, and without live sync
					// nothing more happens.
					@Override
					public void onSuccess() {
						mConnected = true;
						final ConnectionParams params = CLClientManager
								.getParams();	
						
						CLClientManager.runOnUiThread(new Runnable() {
		                    @Override
		                    public void run() {
		                        if (callback != null) {
                                    callback.onResult(mgr);
                                }
		                    }
		                });

						if (!params.getLiveSync()) {
                            return;
                        }
						// The first key-value and file merges run from separate async fetches, so
						// they may finish in either order; each merge locks only its own
						// dispatcher.
						CLKeyValueDispatcher keyValueDispatcher = CLClientManager
								.getKeyValueDispatcher();
						keyValueDispatcher
								.getKeyValuesAsync(new CLKeyValueDispatcher.IKeyValuesCallback() {
									@Override
									public void onSuccess(
											List<IBMDataKeyValue> keyValues) {
										try {
											synchronizeKeyValuesWithServer(keyValues);
										} catch (final IBMDataFileException error) {
											CLClientManager.runOnUiThread(new Runnable() {
							                    @Override
							                    public void run() {
							                        if (callback != null) {
                                                        callback.onError(mgr, error);
                                                    }
							                    }
							                });
										}
									}

									@Override
									public void onError(
											final IBMDataFileException error) {		
										CLClientManager.runOnUiThread(new Runnable() {
						                    @Override
						                    public void run() {
		                        				if (callback != null) {
								                    callback.onError(mgr, error);
								                }
						                    }
						                });
									}
								});
						CLStorageDispatcher storageDispatcher = CLClientManager
								.getStorageDispatcher();
						storageDispatcher
								.getMetadatasAsync(new CLStorageDispatcher.IMetadatasCallback() {
									@Override
									public void onSuccess(
											List<IBMDataFile> files) {
										try {
											synchronizeFilesWithServer(files);
										} catch (final IBMDataFileException error) {
											CLClientManager.runOnUiThread(new Runnable() {
						                        @Override
						                        public void run() {		                           
		                        					if (callback != null) {
                                                        callback.onError(mgr, error);
                                                    }
						                        }
						                    });
										}
									}

									@Override
									public void onError(
											final IBMDataFileException error) {                  
										CLClientManager.runOnUiThread(new Runnable() {
				                            @Override
				                            public void run() {
         										if (callback != null) {
                                                    callback.onError(mgr, error);
                                                }
				                            }
				                        });
									}
								});
						// File watching starts only in live sync mode, and only if an observer
						// exists for the app directory.
						CLFileObserver observer = CLClientManager
								.getFileObserverManager()
								.findObserver(
										CLClientManager.getManager()
												.getAppDirectory());
						if (observer != null) {
                            observer.startWatching();
                        }
						// With no host there is no message queue, so changes are picked up by
						// polling every SYNC_INTERVAL.
						if ((params.getHost() == null)
								|| (params.getHost().isEmpty())) {
							syncQueue();
							return;
						}
						synchronized (mThreadSynch) {
							CLFileManager fileMgr = CLClientManager
									.getFileManager();
							// The thread keeps its persistence under the file manager's MQTT
							// directory. A connect failure clears mMQThread and falls back to
							// polling, while a disconnect failure is only reported.
							mMQThread = new CLMessageQueueThread(
									params,
									fileMgr.getMQTTPersistenceDirectory()
											.getAbsolutePath(),
									new CLMessageQueueThread.ICLMQCallback() {

										@Override
										public void onConnectError(
												IBMDataFileException error) {
											synchronized (mThreadSynch) {
												mMQThread = null;
											}
											syncQueue();
										}

										@Override
										public void onDisconnectError(
												final IBMDataFileException error) {				
											CLClientManager.runOnUiThread(new Runnable() {
							                    @Override
							                    public void run() {							                  	
							                        if (callback != null) {
                                                        callback.onError(mgr, error);
                                                    }
							                    }
							                });
										}
									});
							mMQThread.start();
						}
					}

					@Override
					public void onError(final IBMDataFileException error) {					
						CLClientManager.runOnUiThread(new Runnable() {
		                    @Override
		                    public void run() {
		                       	if (callback != null) {
                                    callback.onError(mgr, error);
                                }
		                    }
		                });
					}
				});
	}

    boolean connected() {
        return mConnected;
    }

    /**
     * Starts periodic polling and cancels any earlier timer. Every SYNC_INTERVAL (10000 ms, first
     * run after the same delay) the task fetches cloud key values and merges them, then fetches
     * file metadata and merges it, re-checking connected() before and after each fetch. A
     * key-value failure is reported but does not skip the file step. Timer.schedule with a period
     * uses fixed delay, so a slow sync pushes back the next run.
     */
    private void syncQueue() {

        synchronized (mThreadSynch) {
            if (mSyncTimer != null) {
                mSyncTimer.cancel();
            }
            mSyncTimer = new Timer();
        }

        mSyncTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!connected()) {
                    return;
                }
                try {
                    CLKeyValueDispatcher dispatcher = CLClientManager.getKeyValueDispatcher();
                    final List<IBMDataKeyValue> keyValues = dispatcher.getKeyValuesSync();
                    if (connected()) {
                        synchronizeKeyValuesWithServer(keyValues);
                    }
                }
                catch (final IBMDataFileException error) {                                      
                    CLClientManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {                            
                            if (getDelegate() != null) {
                                getDelegate().onError(error);
                            }
                        }
                    });
                }
                if (!connected()) {
                    return;
                }
                try {
                    CLStorageDispatcher dispatcher = CLClientManager.getStorageDispatcher();
                    List<IBMDataFile> files = dispatcher.getMetadatasSync();
                    if (connected()) {
                        synchronizeFilesWithServer(files);
                    }
                }
                catch (final IBMDataFileException error) {
                    CLClientManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() { 
                            
                            if (getDelegate() != null) {
                                getDelegate().onError(error);
                            }
                        }
                    });
                }
            }
        }, SYNC_INTERVAL, SYNC_INTERVAL);
    }

    /**
     * When not connected, success is reported at once. Otherwise the dispatcher disconnects, and
     * on success the flag is cleared first so running loops stop at their next check; then
     * watchers, the timer and the message-queue thread are stopped and the database is closed. Any
     * throwable from close is wrapped and reported. App directory, client id, host and port are
     * reset either way, but a close failure suppresses onResult, so the caller gets one callback.
     */
    void disconnect(final IBMDataClientManager.IBMDataClientManagerConnectionCallback callback) {
        if (!connected()) {
            CLClientManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    
                    if (callback != null) {
                        callback.onResult(CLClientManager.getManager());
                    }
                }
            });
            return;
        }
        CLConnectionDispatcher connectionDispatcher = CLClientManager.getConnectionDispatcher();
        connectionDispatcher.disconnect(new CLConnectionDispatcher.IConnectionCallback() {

            @Override
            public void onSuccess() {
                mConnected = false;
                CLClientManager.getFileObserverManager().stopAllWatching();

                synchronized (mThreadSynch) {
                    if (mSyncTimer != null) {
                        mSyncTimer.cancel();
                        mSyncTimer = null;
                    }
                    if (mMQThread != null) {               
                        mMQThread.stopExecution();
                        mMQThread = null;
                    }
                }
                boolean closeFailed = false;
                try {
                    try {
                        CLClientManager.getDBManager().close();
                    }
                    catch (Throwable error) {

                        throw new IBMDataFileException("com.ibm.cloud.database", error);
                    }
                }
                catch (final IBMDataFileException error) {                 
                    CLClientManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            
                            if (callback != null) {
                                callback.onError(CLClientManager.getManager(), error);
                            }
                        }
                    });
                    closeFailed = true;
                }
                CLClientManager.getFileManager().setAppDirectory(null);
                CLClientManager.getParams().setClientId(null);
                CLClientManager.getParams().setHost(null);
                CLClientManager.getParams().setPort(0);
                if (closeFailed) {
                    return;
                }

                CLClientManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {                        
                        if (callback != null) {
                            callback.onResult(CLClientManager.getManager());                        }
                    }
                });
            }

            @Override
            public void onError(final IBMDataFileException error) {
                CLClientManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        
                        if (callback != null) {
                            callback.onError(CLClientManager.getManager(), error);
                        }
                    }
                });
            }
        });
    }

    /**
     * Maps a stored path to a File under the app directory and rejects any path whose canonical
     * form leaves it. E.g. base /x/app and path ../other resolve to /x/other, which neither equals
     * nor starts with /x/app/, so it throws. Appending the separator also rejects a sibling such
     * as /x/app2. With no app directory set, the path is returned unchecked.
     */
    private File resolveAppFile(CLFileManager mgr, String path) throws IBMDataFileException {
        File base = mgr.getAppDirectory();
        File f = new File(base, path);
        if (base == null) {
            return f;
        }
        try {
            String basePath = base.getCanonicalPath();
            String filePath = f.getCanonicalPath();
            if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
                throw new IBMDataFileException("com.ibm.cloud.storage", path);
            }
        }
        catch (IOException e) {
            throw new IBMDataFileException("com.ibm.cloud.storage", e);
        }
        return f;
    }

    /**
     * True only when the cache holds a live, not deleted, entry for the path with an identical
     * hash; a null file or an unknown path gives false, so the caller uploads.
     */
    private boolean fileIsInCloud(CLFile localFile) {
        synchronized (mCloudFiles) {
            if (localFile != null) {
                IBMDataFile cloudFile = mCloudFiles.get(localFile.getPath());
                if (cloudFile != null) {
                    return cloudFile.getDeleted() == 0 && localFile.getHash().equals(cloudFile.getHash());
                }
            }
            return false;
        }
    }

    /**
     * Stores each file's metadata in the database and then in the cache, under the cache lock. A
     * database failure for one file is reported and skips only that file's cache update; the
     * remaining files continue.
     */
    void setMetadatas(List<IBMDataFile> files) {
        CLDBManager dbManager = CLClientManager.getDBManager();
        synchronized (mCloudFiles) {
            for (IBMDataFile file : files) {
                try {
                    dbManager.setMetadata(file);
                    mCloudFiles.put(file.getPath(), file);
                }
                catch (final IBMDataFileException error) {
                    CLClientManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {                         
                            if (getDelegate() != null) {
                                getDelegate().onError(error);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Drops each path from the cache before deleting its database row, so the cache is cleared
     * even when the database delete fails; failures are reported per file and do not stop the
     * loop.
     */
    void removeMetadatas(List<IBMDataFile> files) {
        CLDBManager dbManager = CLClientManager.getDBManager();
        synchronized (mCloudFiles) {
            for (IBMDataFile file : files) {
                mCloudFiles.remove(file.getPath());
                try {
                    dbManager.deleteMetadata(file.getPath());
                }
                catch (final IBMDataFileException error) {
                    CLClientManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {                         
                       		if (getDelegate() != null) {
                                getDelegate().onError(error);
                            }
                        }
                    });
                }
            }
        }
    }

}
