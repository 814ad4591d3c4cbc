package com.ibm.mobile.services.data.internal;

import java.io.File;

/**
 * This class keeps the file observer of the app directory, which observes its sub-directories in turn.
 * @see CLFileObserver
 */
final class CLFileObserverManager {

	/**
	 * The observer of the app directory, made once the manager is connected and forgotten on disconnect...
	 */
	private CLFileObserver mRoot;

	/**
	 * @param file A file or directory in the app directory.
	 * @return The observer of the file's directory, or null outside the app directory or before connecting.
	 */
	synchronized CLFileObserver findObserver(File file) {
		if (mRoot == null) {
			File appDirectory = CLClientManager.getManager().getAppDirectory();
			if (appDirectory == null) {
				return null;
			}
			mRoot = new CLFileObserver(appDirectory);
		}
		return mRoot.findObserver(file);
	}

	/**
	 * Stops watching the app directory and its sub-directories.
	 */
	synchronized void stopAllWatching() {
		if (mRoot != null) {
			mRoot.stopWatching();
			mRoot = null;
		}
	}
}
