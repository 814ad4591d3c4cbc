/*
 * Reads, writes, hashes and deletes files under an app directory, serializing work on each path
 * through one shared lock object per absolute path. getFileSync hands every caller asking for the
 * same path the same FileSync, held only weakly, so threads touching one file block each other
 * while different files proceed in parallel. writeFile and removeFile pause the directory observer
 * found through CLClientManager while they change the disk, then restart it only if it was
 * running, which keeps the observer from uploading or removing the manager's own changes.
 * getLocalFiles walks the app directory recursively and builds CLFile records carrying contents,
 * MD5 hash and MIME type, keyed by relative path. Nothing is returned until setAppDirectory has
 * supplied a directory.
 */
package com.ibm.mobile.services.data.internal;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.ibm.mobile.services.data.IBMDataFile;
import com.ibm.mobile.services.data.IBMDataFileException;
import com.ibm.mobile.services.data.internal.nls.ResBundle;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Whole bunch of useful methods for dealing with files...
 *
 */

final class CLFileManager {
    /**
     * This class is used for synchronizing on a file *contents* in local Java
     * memory.  Distinct file descriptors in the file system will reference the same
     * FileSync object so that the multiple threads can synchronize on access.
     */
    private final static class FileSync {
        /**
         * The absolute path of the file; equality and hashing rest on it alone, so two FileSync
         * objects built for the same path are equal map keys.
         */
        private final String mId;

        FileSync(final String id) {
            mId = id;
        }

        /* (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(final Object other) {
            if ( other == null ) {
                return false;
            }

            // Exact class comparison, not instanceof, so only FileSync instances with the same
            // path are equal.
            if ( getClass().equals(other.getClass()) == true ) {
                return mId.equals(((FileSync) other).mId);
            }

            return false;
        }

        /* (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            return mId.hashCode();
        }

        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return mId;
        }
    }

    private MessageDigest mMD5;
    /**
     * Maps a FileSync key to a weak reference to the shared instance for that path. The
     * WeakHashMap drops an entry once no thread holds its FileSync, so unused paths do not pile
     * up; the value is itself weak because a strong value referring to its own key would keep the
     * key reachable and the entry alive.
     */
    private final WeakHashMap<FileSync, WeakReference<FileSync>> mFileSyncMap = new WeakHashMap<FileSync, WeakReference<FileSync>>();

    private final static String CACHE_NAME = "CLCloudCache";	// Directory in apps private directory where cache files are stored by MQTT layer...
    private final File mMQTTPersistenceDirectory;
    private File mAppDirectory;

    CLFileManager(final Context ctx) {
        // Context.getDir with MODE_PRIVATE returns the app-private directory and creates it if
        // needed; the exists check below is a further guard.
        mMQTTPersistenceDirectory = ctx.getDir(CACHE_NAME, Context.MODE_PRIVATE);

        if ( mMQTTPersistenceDirectory.exists() != true ) {
            mMQTTPersistenceDirectory.mkdirs();
        }
    }

    File getMQTTPersistenceDirectory() {
        return mMQTTPersistenceDirectory;
    }

    /**
     * Returns null until setAppDirectory has been called; otherwise recreates the directory if it
     * has been deleted, without checking whether mkdirs succeeded.
     */
    File getAppDirectory() {
        if ( mAppDirectory != null ) {
            if ( mAppDirectory.exists() != true ) {
                mAppDirectory.mkdirs();
            }
        }

        return mAppDirectory;
    }

    void setAppDirectory(final File fileSystemDirectory) {
        mAppDirectory = fileSystemDirectory;
    }

    /**
     * An empty map comes back when no app directory is set, so callers never get null.
     */
    Map<String, IBMDataFile> getLocalFiles() throws IBMDataFileException {
        final HashMap<String, IBMDataFile> localFiles = new HashMap<String, IBMDataFile>();
        final File appDirectory = getAppDirectory();

        if ( appDirectory == null ) {
            return localFiles;
        }

        getLocalFiles(localFiles, appDirectory.getAbsolutePath(), appDirectory);

        return localFiles;
    }

    /**
     * Runs under the file's path lock and returns null for a missing path, a directory, anything
     * that is not a regular file, or when no app directory is set. The recorded size is the byte
     * count of the contents read, and an empty file gets an empty hash from getHash.
     */
    CLFile getFileMetaDataAndContents(final File file) throws IBMDataFileException {
        final FileSync sync = getFileSync(file);

        synchronized ( sync )  {
            if ( (file.exists() != true) || (file.isDirectory() == true) || (file.isFile() != true) ) {
                return null;
            }

            final byte[] contents = getFileContents(file);
            final String hash = getHash(contents);
            final File appDirectoryFile = getAppDirectory();

            if ( appDirectoryFile == null ) {
                return null;
            }

            String contentType = null;
            // The MIME type comes from the file extension: for "notes/photo.png" the extension
            // "png" is looked up in MimeTypeMap; when no type is known for the extension,
            // contentType stays null.
            final Uri uri = Uri.fromFile(file);

            if ( uri != null ) {
                final String url = uri.toString();
                final String extension = MimeTypeMap.getFileExtensionFromUrl(url);

                if ( extension != null ) {
                    final MimeTypeMap mime = MimeTypeMap.getSingleton();

                    contentType = mime.getMimeTypeFromExtension(extension);
                }
            }

            // The stored path is relative to the app directory, which is what getLocalFiles uses
            // as the map key.
            final String path = CLFile.getPath(appDirectoryFile, file);
            final CLFile clFile = new CLFile(path, 0L, 0L, 0L, hash, "", contentType, contents != null ? contents.length : 0);

            clFile.setContents(contents);

            return clFile;
        }
    }

    /**
     * Replaces the whole file with buf (buf must not be null), creating the file and any missing
     * parent directories first; any IOException is wrapped in IBMDataFileException.
     */
    void writeFile(final byte[] buf, final File file) throws IBMDataFileException {
        final FileSync sync = getFileSync(file);

        synchronized ( sync )  {
            boolean isWatching = false;
            final CLFileObserverManager fileObserverManager = CLClientManager.getFileObserverManager();
            // findObserver maps a non-directory to its parent directory, so a file that does not
            // exist yet still finds the observer that would see the write.
            final CLFileObserver observer = fileObserverManager.findObserver(file);

            try {
                if ( observer != null ) {
                    // The earlier state is saved so the finally block restarts the observer only
                    // if it had been running.
                    isWatching = observer.isWatching();

                    observer.stopWatching();
                }

                if ( file.exists() != true ) {
                    final File directory = file.getParentFile();

                    // A parent directory that cannot be created aborts the write with an exception
                    // naming that directory.
                    if ( (directory != null) && (directory.exists() != true) && (directory.mkdirs() != true) ) {
                        throw new IBMDataFileException("com.ibm.cloud.file", directory.getName());
                    }

                    if ( file.createNewFile() != true ) {	// Create the file on disk so zero byte files can be handled...
                        throw new IBMDataFileException("com.ibm.cloud.file", file.getName());
                    }
                }

                BufferedInputStream bis = null;
                BufferedOutputStream bos = null;

                try {
                    // buf is copied to the file in 4096-byte chunks; FileOutputStream truncates
                    // any existing contents first.
                    final ByteArrayInputStream buffer = new ByteArrayInputStream(buf);

                    bis = new BufferedInputStream(buffer);
                    bos = new BufferedOutputStream(new FileOutputStream(file));

                    final byte[] data = new byte[4096];
                    int count = 0;

                    while ((count = bis.read(data)) != -1) {
                        bos.write(data, 0, count);
                    }
                } finally {
                    // The nested finally blocks make sure the flush, the output close and the
                    // input close each run even if the step before them throws.
                    try {
                        if ( bos != null ) {
                            bos.flush();
                        }
                    } finally {
                        try {
                            if ( bos != null ) {
                                bos.close();
                            }
                        } finally {
                            if ( bis != null ) {
                                bis.close();
                            }
                        }
                    }
                }
            } catch ( final IOException error ) {
                throw new IBMDataFileException("com.ibm.cloud.file", error);
            } finally {
                // Runs on success and on failure, so a failed write still brings the observer
                // back; startWatching rebuilds its child observers.
                if ( (observer != null) && isWatching ) {
                    observer.startWatching();
                }
            }
        }
    }

    /**
     * Deletes a file, or a directory tree depth-first, appending each deleted absolute path to
     * removeFiles with children before their parent. A parent's lock is held while each child's
     * lock is taken. A path that is already gone is skipped without error.
     */
    void removeFile(final ArrayList<String> removeFiles, final File file) throws IBMDataFileException {
        final FileSync sync = getFileSync(file);

        synchronized ( sync )  {
            if ( file.exists() != true ) {
                return;
            }

            if ( file.isDirectory() == true ) {
                final File[] files = file.listFiles();

                // Children go first because File.delete fails on a directory that is not empty.
                for ( final File childFile : files ) {
                    removeFile(removeFiles, childFile);
                }
            }

            boolean isWatching = false;
            boolean rc = true;
            final CLFileObserverManager fileObserverManager = CLClientManager.getFileObserverManager();
            final CLFileObserver observer = fileObserverManager.findObserver(file);

            try {
                if ( observer != null ) {
                    isWatching = observer.isWatching();

                    observer.stopWatching();
                }

                rc = file.delete();
            } finally {
                if ( (observer != null) && isWatching ) {
                    observer.startWatching();
                }
            }

            // A failed delete throws only after the observer has been restarted; paths already
            // deleted stay in removeFiles.
            if ( rc != true ) {
                throw new IBMDataFileException("com.ibm.cloud.file", file.getName());
            }

            removeFiles.add(file.getAbsolutePath());
        }
    }

    /**
     * Builds a fresh key for the path and returns whichever FileSync is already registered for it.
     * Example: two threads ask for "/data/a.txt"; the first finds no entry, stores its own key and
     * returns it; the second finds that entry and gets the first thread's object, so both
     * synchronize on one monitor.
     */
    private FileSync getFileSync(final File file) {
        if ( file == null ) {
            throw new NullPointerException();
        }

        synchronized ( mFileSyncMap ) {
            final FileSync key = new FileSync(file.getAbsolutePath());
            final WeakReference<FileSync> fileSyncRef = mFileSyncMap.get(key);

            if ( fileSyncRef == null ) {
                mFileSyncMap.put(key, new WeakReference<FileSync>(key));

                return key;
            } else {
                final FileSync fileSync = fileSyncRef.get();

                // The referent has been cleared but the entry not yet purged, so the new key takes
                // its place.
                if ( fileSync == null ) {
                    mFileSyncMap.put(key, new WeakReference<FileSync>(key));

                    return key;
                }

                return fileSync;
            }
        }
    }

    /**
     * Returns the MD5 of bytes as lowercase hex, or "" for null or empty input. The single
     * MessageDigest is reused, so it is reset and used only while holding this manager's lock.
     */
    String getHash( byte[] bytes ) throws IBMDataFileException {
        try {
            if ( (bytes == null) || (bytes.length == 0) ) {
                return "";
            }

            final byte[] hash;

            synchronized ( this ) {
                if ( mMD5 == null ) {
                    mMD5 = MessageDigest.getInstance("MD5");
                }

                mMD5.reset();
                mMD5.update(bytes);

                hash = mMD5.digest();
            }
            final StringBuilder hashAsHexString = new StringBuilder(hash.length * 2);

            for ( byte nextByte : hash ) {
                // "%02x" writes two lowercase digits per byte, sign included: the byte -1 becomes
                // "ff" and 10 becomes "0a".
                hashAsHexString.append(String.format("%02x", nextByte));
            }

            while ( hashAsHexString.length() < 32 ) {
                hashAsHexString.insert(0, "0");
            }

            return hashAsHexString.toString();
        } catch ( final Throwable error ) {
            throw new IBMDataFileException("com.ibm.cloud.file", error);
        }
    }

    /**
     * Recursive worker for getLocalFiles that holds each directory's lock while reading it. Hidden
     * entries are skipped, including hidden directories and everything under them. Files for which
     * getFileMetaDataAndContents returns null are left out, and baseDirectory is passed down
     * unchanged.
     */
    private void getLocalFiles(final HashMap<String, IBMDataFile> localFiles, final String baseDirectory, final File directory) throws IBMDataFileException {
        final FileSync sync = getFileSync(directory);

        synchronized ( sync ) {
            final File[] children = directory.listFiles();

            for ( File child : children ) {
                // do not send hidden files...
                if ( child.isHidden() ) {
                    continue;
                }

                if ( child.isDirectory() ) {
                    getLocalFiles(localFiles, baseDirectory, child);
                } else {
                    final CLFile f = getFileMetaDataAndContents(child);

                    if ( f != null ) {
                        localFiles.put(f.getPath(), f);
                    }
                }
            }
        }
    }

    /**
     * Static and takes no path lock, so callers that need consistency call it under getFileSync.
     * Reads the whole file into memory in 4096-byte chunks and throws if the path is not an
     * existing regular file.
     */
    static byte[] getFileContents(final File file) throws IBMDataFileException {
        if ( (file.isFile() != true) || (file.exists() != true) ) {
            throw new IBMDataFileException("com.ibm.cloud.file", ResBundle.getString(6) + " " + file.getName());
        }

        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            BufferedInputStream bis = null;
            BufferedOutputStream bos = null;

            try {
                bis = new BufferedInputStream(new FileInputStream(file));
                bos = new BufferedOutputStream(out);

                final byte[] data = new byte[4096];
                int count = 0;

                while ((count = bis.read(data)) != -1) {
                    bos.write(data, 0, count);
                }
            } finally {
                try {
                    if ( bos != null ) {
                        bos.flush();
                    }
                } finally {
                    try {
                        if ( bos != null ) {
                            bos.close();
                        }
                    } finally {
                        if ( bis != null ) {
                            bis.close();
                        }
                    }
                }
            }

            return out.toByteArray();
        } catch ( final IOException error ) {
            throw new IBMDataFileException("com.ibm.cloud.file", error);
        }
    }
}
