package com.ibm.mobile.services.data;

import java.io.File;
import java.util.Map;

/**
 * <div>
 * Explanation: This interface is used so that users can access setup and some data operations of a datamanager. It offers the services 
 * of getting app directory, reading/writing/deleting files in the app directory, connecting to a provider, storageProvider.
 * </div>
 * 
 */
public interface IBMDataClientManager {
	
    /**
     * <div>
     * Explanation: Use this object to perform attribute queries on objects in the store that have attached files. The target of a query can either be 
     * meta data or the attached file contents.
     * </div>
     * 
     * @return An instance of IBMDataFileSystem.
     */
    public IBMDataFileSystem getFileSystem();
	
    /**
     * <div>
     * Explanation: This method gives app an instance of File object which represents the directory of the app.
     * </div>
     *  
     * <div>
     * Details: The app directory is used to store files that are meant to be sync'd or uploaded to cloud.
     * </div>
     *
     * @return appdir instance to IBMData
     */
    public File getAppDirectory();
    
    /**
     * <div>
     * Explanation: This method returns the storageProvider instance which was used to connect by the Client Manager.
     * </div>
     *
     * @return The storage provider used by the CloudSync provider
     */
    public IBMDataStorageProvider getStorageProvider();
    
    /**
     * <div>
     * Explanation: Use this method to register for notifications of specific IBMData related events such as Sync status and connectivity 
     * status to IBMData cloud.
     * </div>
     * 
     * @param callback a delegate registered to receive notifications.
     */
	public void registerCallback(IBMDataClientManagerCallback callback);
	
    /**
     * <div>
     * Explanation: Use this method to unregister for notifications of specific IBMData related events such as Sync status and 
     * connectivity status to IBMData cloud.
     * </div>
     * 
     * @param callback The delegate registered previously to receive notifications.
     */
	public void unregisterCallback(IBMDataClientManagerCallback callback);
	
    /**
     * <div>
     * Explanation: This method is used by a client object to connect to a cloud provider that specifies the how the data can be 
     * synced or pushed to cloud. 
     * </div>
     * <div>
     * Details: For example, to enable live sync, the following code can be added in userInfo map.
     * final Map<String, Object> UserInfo= new HashMap<String, Object>() {{
     *         put(IBMDataClient.CL_USERID_KEY, IBMDataClient.HARD_CODE_PUBLIC_USERID);
     *         // Not passing the below entry or passing true for below entry will enable live sync
     *		   put(IBMDataClient.CL_LIVE_SYNC_ENABLE_KEY, false);
     * }};
     * </div>
     * 
     * @param userInfo User defined info that provides account credentials to connect to a cloudsync provider.
     * @param storageProvider Provider type of the internal storage
     * @param connectionCallback Provides a callback block to asynchronously perform the connection
     */
    public void connect(Map<String,Object> userInfo, IBMDataStorageProvider storageProvider, final IBMDataClientManagerConnectionCallback connectionCallback);
	
    /**
     * <div>
     * Explanation: This method disconnects a client object from a cloud provider.
     * </div>
     * 
     * @param connectionCallback Provides a callback block to asynchronously perform the disconnection
     */
    public void disconnect(IBMDataClientManagerConnectionCallback connectionCallback);
	
	/**
	 * <div>
	 * Explanation: Return whether the connection manager is connected or disconnected.
	 * </div> 
	 * @return Connection status of the client manager
	 * 		 TRUE - if connected otherwise FALSE
	 */
	public boolean connected();

    /**
     * <div>
     * Explanation: IBMDataClientManagerConnectionCallback is a callback method to be used to handle asynchronous calls made using connect and disconnect.
     * </div>
     *
     */
    public interface IBMDataClientManagerConnectionCallback {
    	
    	/**
    	 * onResult
    	 * <p>
    	 * This protocol is called from connect and disconnect methods to handle asynchronous calls.
    	 * 
    	 * @param manager The client manager
    	 */
        public void onResult(IBMDataClientManager manager);
    	
    	/**
    	 * onError
    	 * <p>
    	 * This protocol is called in case there are errors during asynchronous calls to connect and disconnect methods
    	 * 
    	 * @param manager The client manager
    	 * @param exception Exception encountered
    	 */
        public void onError(IBMDataClientManager manager, IBMDataFileException exception);
    }
}
