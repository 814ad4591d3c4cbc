package com.ibm.mobile.services.data;

import java.io.File;

/**
 * <div>
 * Explanation: The files of the app directory and of the cloud, from IBMDataClientManager.getFileSystem.
 * </div>
 */
public interface IBMDataFileSystem {

	/**
	 * Synchronizes the app directory with the cloud.
	 */
	void sync(IBMDataFileSynchronizeCallback callback);

	/**
	 * @return The files of the app directory
	 */
	IBMDataFile[] localFiles() throws IBMDataFileException;

	/**
	 * Gets the files in the cloud.
	 */
	void cloudFiles(IBMDataFileCloudCallback callback);

	/**
	 * @param identifier A file's identifier, as IBMDataFile.getIdentifier gives it
	 * @return The file
	 */
	IBMDataFile fileWithIdentifier(String identifier) throws IBMDataFileException;

	/**
	 * @param relativePath A path in the app directory
	 * @return The file
	 */
	IBMDataFile file(String relativePath) throws IBMDataFileException;

	/**
	 * @return The file at the path with the contents
	 */
	IBMDataFile file(String relativePath, byte[] contents) throws IBMDataFileException;

	/**
	 * @return The file at the path with the contents of the given file
	 */
	IBMDataFile file(String relativePath, File file) throws IBMDataFileException;

	/**
	 * Callback of sync.
	 */
	public interface IBMDataFileSynchronizeCallback {
		void onResult(IBMDataFileSystem fileSystem);

		void onError(IBMDataFileSystem fileSystem, IBMDataFileException error);
	}

	/**
	 * Callback of cloudFiles.
	 */
	public interface IBMDataFileCloudCallback {
		void onResult(IBMDataFileSystem fileSystem, IBMDataFile[] files);

		void onError(IBMDataFileSystem fileSystem, IBMDataFileException error);
	}
}
