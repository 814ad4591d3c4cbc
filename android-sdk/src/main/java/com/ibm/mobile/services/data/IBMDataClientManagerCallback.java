package com.ibm.mobile.services.data;

/**
 * <div>
 * Explanation: Notifications of the client manager, registered with IBMDataClientManager.registerCallback. They are
 * called on the UI thread.
 * </div>
 */
public interface IBMDataClientManagerCallback {

	/**
	 * A background operation (sync, upload, live sync) failed.
	 */
	void onError(IBMDataFileException error);

	/**
	 * Key-values were changed from the cloud.
	 */
	void onKeyValuesChanged(String[] keys);

	/**
	 * Key-values were removed from the cloud.
	 */
	void onKeyValuesRemoved(String[] keys);

	/**
	 * Files were created on the device from the cloud.
	 */
	void onFilesCreated(String[] paths);

	/**
	 * Files were updated on the device from the cloud.
	 */
	void onFilesUpdated(String[] paths);

	/**
	 * Files were removed from the device as they were removed in the cloud.
	 */
	void onFilesRemoved(String[] paths);
}
