package com.ibm.mobile.services.data;

import java.util.Map;

/**
 * <div>
 * Explanation: A storage provider that the client manager connects through. Its type names the storage on the server
 * and on the device; its connection parameters are sent to the server when the client manager connects.
 * </div>
 */
public interface IBMDataStorageProvider {

	/**
	 * @return The type of storage, the same on the device and on the server
	 */
	String getType();

	/**
	 * Connects the provider with the user's parameters.
	 * 
	 * @param parameters The user info given to the client manager's connect
	 * @throws IBMDataFileException If the parameters are missing or invalid
	 */
	void connect(Map<String, Object> parameters) throws IBMDataFileException;

	/**
	 * @return true once the provider is connected
	 */
	boolean connected();

	/**
	 * @return The parameters sent to the server on connect
	 */
	Map<String, Object> getConnectionParameters();
}
