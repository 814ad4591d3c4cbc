package com.ibm.mobile.services.data;

/**
 * <div>
 * Explanation: This interface is used to access file that have been sync'd or uploaded by the client manager. This 
 * interface helps to set content-type of a file, to get file metadata info, to diagnose errors, to remove files from 
 * cloud and to initiate sync operations with the cloud.
 * </div>
 * 
 */
public interface IBMDataFile {
	
	/**
	 * <div>
	 * Explanation: Enum that helps to specify the request policy while gets.
	 * </div>
	 * 
	 * <div>
	 * Details: Given IBMDataFileRequestReturnCloud policy, gets will return from cloud.
	 * given IBMDataFileRequestReturnCachedIfExists will return from the cache if it exist.
	 * </div>
	 *
	 */
	public static enum IBMDATAFILE_REQUEST_POLICY {
		IBMDataFileRequestReturnCachedIfExists,
		IBMDataFileRequestReturnCloud
	}
	
    /**
     * <div>
     * Explanation: This method gives the identifier for the file. This identifier is unique to that file.
     * </div>
     * @return The file's unique identifier
     */
    String getIdentifier();
    
    /**
     * <div>
     * Explanation: This method returns the uri as a path to the local file.
     * </div>
     * 
     * @return The full OS specific path to the file
     */
    String getFullPath();
    
    /**
     * <div>
     * Explanation: This method returns the uri as a path to the local file.
     * </div>
     * 
     * @return The path to the file on the local device
     */
    String getPath();
    
    /**
     * <div>
     * Explanation: This method returns the creation date and time of the user defined object.
     * </div>
     * @return Creation date and time of the user defined object as a long value
     */
    long getCreated();
    
    /**
     * This method returns the last modified time of this user Object
     * @return Last Modified time of this user object
     */
    long getModified();

    /**
     * <div>
     * Explanation: This method returns the deletion time of this user Object
     * </div>
     * @return Deletion time of this user object.
     */
    long getDeleted();
    
    /**
     * <div>
     * Explanation: This method gives the hash used for the file.
     * </div>
     * @return The hash used for the file
     */
    String getHash();
    
    /**
     * <div>
     * Explanation: This method gives the revision number of the file.
     * </div>
     * @return The revision of the file
     */
    String getVersion();
    
    /**
     * <div>
     * Explanation: This method is used to get content type of the file
     * </div>
     * @return The content type string
     */
    String getContentType();
    
    /**
     * <div>
     * Explanation: This method gives the file size.
     * </div>
     * @return The file size
     */
    double getSize();
    
    /**
     * <div>
     * Explanation: This method gets the contents of the file
     * </div>
     * @return The file content or throw IBMDataFileException
     * 
     */
    public byte[] getContents() throws IBMDataFileException;  
    
    /**
     * <div>
     * Explanation: This method sets the content type of the file.
     * </div>
     */
    public void setContentType(String value);
    
    /**
     * <div>
     * Explanation: This method removes the file and calls callback on success or error.
     * </div>
     *
     * @param callback A callback block to determine the success/failure of the operation
     */
    void remove(IBMDataFileCallback callback);
    
	/**
	 * <div>
	 * Explanation: This method uploads the contents of a file to cloud and returns instance of IBMDataFile on success or an error 
	 * during upload operation to the callback block.
	 * </div>
	 * 
	 * @param callback - a callback block to determine the success or failure of an operation
	 */
    void upload(IBMDataFileCallback callback);
	
	/**
	 * <div>
	 * Explanation: This method downloads the contents of a file from cloud and returns instance of IBMDataFile on success or 
	 * error during download operation to the callback block.
	 * </div>
	 * 
	 * @param policy - Specify the policy for the download
	 * @param callback - A callback block to protocol methods to determine success or failure of an operation.
	 */
    void download(IBMDATAFILE_REQUEST_POLICY policy, IBMDataFileCallback callback);
    
    /**
     * <div>
     * Explanation: Callback used to receive the result of a file operation.
     * </div>
     *
     */
    public interface IBMDataFileCallback {
    	
    	/**
         * This method gives the callback with the instance of the IBMFile on finish of get/upload/download operation
         * @param file An instance of the IBMFile when the operation succeeded
    	 */
        public void onResult(IBMDataFile file);
    	
        /**
         * This method will be called if the file was not found 
         * @param file An instance of the IBMFile when the operation failed
         */
        public void onNotFound(IBMDataFile file);
    	
    	/**
         * This method will be called if there was an error for the sync/get operation
    	 * @param file Get the current file object on error if exist
         * @param error An exception object on error
         */
        public void onError(IBMDataFile file, IBMDataFileException error);
    }
}
