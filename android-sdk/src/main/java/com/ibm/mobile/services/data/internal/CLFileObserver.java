package com.ibm.mobile.services.data.internal;

import android.os.FileObserver;

import com.ibm.mobile.services.data.IBMDataFileException;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This class handles events on a file (or directory of files).  When a file is written
 * its contents are sent up to the server, in the case of a folder all sub-files are
 * uploaded to the server.  Delete events are propagated
 * back up to the server so there is parity between what is on the device and elsewhere
 * in the cloud.
 *
 */
final class CLFileObserver extends FileObserver {

    /**
     * The root directory to observe...
     */
    private final File mMainDirectory;

    /**
     * The key value is the absolute path of the directory.
     */
    private final Map<String, CLFileObserver> m_Directories = new HashMap<String, CLFileObserver>();

    /**
     * A flag to determine if watching is turned on or off.
     */
    private boolean mWatching;

    /**
     * @param directory The directory to observe.
     */
    CLFileObserver(File directory) {
        super(directory.getAbsolutePath());

        mMainDirectory = directory;
    }

    /**
     * A method used to find the file observer associated with the file passed into
     * the function.
     *
     * @param f The file to find the observer for.
     *
     * @return The file observer.  Can be null in the case where there is no associated observer.
     */
    CLFileObserver findObserver(final File f) {
        if ( null == f ) {
            return null;
        }

        File file = f;

        // a file that is about to be written may not exist yet: its directory's observer watches it
        if ( file.isDirectory() != true ) {
            file = file.getParentFile();
        }

        if ( file.equals(mMainDirectory) ) {
            return this;
        }

        synchronized ( m_Directories ) {
            CLFileObserver obs = m_Directories.get(file);

            if ( obs != null ) {
                return obs;
            }

            final Collection<CLFileObserver> observers = m_Directories.values();

            for ( CLFileObserver observer : observers ) {
                obs = observer.findObserver(file);

                if ( obs != null ) {
                    return obs;
                }
            }

            return null;
        }
    }

    /**
     * Returns true of the file observer is running...
     *
     * @return Returns true of the file observer is running...
     */
    synchronized boolean isWatching() {
        return mWatching;
    }

    /* (non-Javadoc)
     * @see android.os.FileObserver#startWatching()
     */
    @Override
    public synchronized void startWatching() {
        if ( isWatching() ) {
            return;
        }

        if ( mMainDirectory.exists() != true ) {
            return;
        }

        final CLFileManager mgr = CLClientManager.getFileManager();

        synchronized ( m_Directories ) {
            final File[] children = mMainDirectory.listFiles();

            if ( children != null ) {
                for ( File child : children ) {
                    if ( child.isDirectory() ) {
                        if ( (child.equals(mgr.getMQTTPersistenceDirectory()) != true) ) {
                            m_Directories.put(child.getAbsolutePath(), new CLFileObserver(child));
                        }
                    }
                }
            }
        }

        super.startWatching();

        synchronized ( m_Directories ) {
            final Collection<CLFileObserver> observers = m_Directories.values();

            for ( CLFileObserver observer : observers ) {
                observer.startWatching();
            }
        }

        mWatching = true;
    }

    /* (non-Javadoc)
     * @see android.os.FileObserver#stopWatching()
     */
    @Override
    public synchronized void stopWatching() {
        synchronized ( m_Directories ) {
            for ( CLFileObserver observer : m_Directories.values() ) {
                observer.stopWatching();
            }

            m_Directories.clear();
        }

        super.stopWatching();

        mWatching = false;
    }

    /* (non-Javadoc)
     * @see android.os.FileObserver#onEvent(int, java.lang.String)
     */
    @Override
    public void onEvent(int event, final String path) {
        final ServerConnectionManager connManager = CLClientManager.getServerConnectionManager();

        if ( (path == null) || (connManager.connected() != true) ) {
            return;
        }

        final CLFileManager mgr = CLClientManager.getFileManager();
        final File file = new File(mMainDirectory, path);

        // Ignore the MQTT persistence directory...
        if ( file.equals(mgr.getMQTTPersistenceDirectory()) ) {
            return;
        }

        /*
         * Handle when a file is open and closed we must upload it...
         */
        if ( (event & CLOSE_WRITE) != 0 ) {
            if ( (file.isDirectory() != true) && (file.isFile() == true) ) {
                connManager.uploadFile(file);
            }

            return;
        }

        /*
         * If a file is created we must upload it and if a directory is created we have to watch it for changes...
         */
        else if ( (event & CREATE) != 0 ) {
            if ( file.isDirectory() == true ) {
                synchronized ( m_Directories ) {
                    final String key = file.getAbsolutePath();
                    final CLFileObserver observer = m_Directories.get(key);

                    if ( observer == null ) {
                        final CLFileObserver newObserver = new CLFileObserver(file);
                        m_Directories.put(key, newObserver);
                        newObserver.startWatching();
                    }
                }
            } else if ( (file.isFile() == true) && (file.length() > 0) ) {
                connManager.uploadFile(file);
            }

            return;
        }

        /*
         * When the file or directory is deleted or moved away we have to remove the file from the cloud.
         */
        else if ( ((event & DELETE) != 0) || ((event & MOVED_FROM) != 0) ) {
            synchronized ( m_Directories ) {
                final String key = file.getAbsolutePath();
                final CLFileObserver observer = m_Directories.get(key);

                if ( observer != null ) {
                    observer.stopWatching();
                    m_Directories.remove(key);
                }
            }

            try {
                connManager.removeCloudFile(CLFile.getPath(mgr.getAppDirectory(), file.getAbsoluteFile()));
            } catch ( final IBMDataFileException error ) {
                // An error has occurred notify the delegate...
                CLClientManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                            if ( connManager.getDelegate() != null ) {
                                connManager.getDelegate().onError(error);
                            }
                    }
                });
            }

            return;
        }

        /*
         * When a file or directory is moved in we want to upload it to the cloud
         */
        else if ( (event & MOVED_TO) != 0 ) {
            if ( file.isDirectory() == true ) {
                synchronized ( m_Directories ) {
                    final String key = file.getAbsolutePath();
                    final CLFileObserver observer = m_Directories.get(key);

                    // Remove and reset the watcher on the directory...
                    if ( observer != null ) {
                        observer.stopWatching();
                        m_Directories.remove(key);
                    }

                    final CLFileObserver newObserver = new CLFileObserver(file);
                    m_Directories.put(key, newObserver);
                    newObserver.startWatching();
                }

                uploadFiles(file);
            } else if ( file.isFile() == true ) {
                connManager.uploadFile(file);
            }

            return;
        }
    }

    /**
     * For each file in the folder and its sub-folders upload the file.
     *
     * @param directory The folder to have the files uploaded from...
     */
    private void uploadFiles(final File directory) {
        final ServerConnectionManager connManager = CLClientManager.getServerConnectionManager();

        final File[] children = directory.listFiles();

        for ( File child : children ) {
            if ( child.isDirectory() ) {
                uploadFiles(child);
            } else if ( child.isFile() == true ) {
                connManager.uploadFile(child);
            }
        }
    }
}
