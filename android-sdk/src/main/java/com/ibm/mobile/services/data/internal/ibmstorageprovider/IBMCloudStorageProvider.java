package com.ibm.mobile.services.data.internal.ibmstorageprovider;

import com.ibm.mobile.services.data.IBMDataFileException;
import com.ibm.mobile.services.data.IBMDataStorageProvider;

import java.util.Map;

/** The IBM Cloud Storage provider: the default storage provider of the client manager, connected with the user's
 * parameters (IBMCloudParams). */
public final class IBMCloudStorageProvider implements IBMDataStorageProvider
	{
	/** The storage type, as the server's storage servlet names it. */
	static final String TYPE = "IBMCloudStorage";

	private final IBMCloudParams mParams = new IBMCloudParams();
	private boolean mConnected;

	@Override
	public String getType()
		{ return TYPE; }

	@Override
	public synchronized void connect(Map<String,Object> parameters) throws IBMDataFileException
		{
		mConnected = false;
		mParams.fromDictionary (parameters);
		mConnected = true;
		}

	@Override
	public synchronized boolean connected()
		{ return mConnected; }

	@Override
	public Map<String,Object> getConnectionParameters()
		{ return mParams.toDictionary(); }
	}
