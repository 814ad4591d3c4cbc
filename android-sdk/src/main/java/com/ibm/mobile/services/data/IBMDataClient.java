package com.ibm.mobile.services.data;

import android.content.Context;

import com.ibm.mobile.services.data.internal.CLClientManager;

/**
 * <div>
 * Explanation: This class offers services on client data layer. These services include getting a manager used for connecting to a 
 * cloud sync provider, retrieving app directory and managing files in that directory, storing files in cloud and querying for the files in 
 * cloud.</div>
 * 
 */

public final class IBMDataClient {

    public static final String HARD_CODE_PUBLIC_USERID = "publicuser";

    /**
     * <div>
     * Explanation: Start here! Use this method as an entry point. It will give you an instance of IBMDataClientManager where various
     * methods to connect with cloud are available.
     * </div>
     * 
     * @param context The context used to obtain the client manager
     */
    public static IBMDataClientManager getManager(Context context){
    	return CLClientManager.getManager(context);
    }
    
    /*
     * Used as key to indicate what store user tags should be associated with.
     * This should only be set as userinfo param key in IBMDataClientManager#connect api
     */
    public static final String CL_USERID_KEY = "userid";
    
    /*
     * Used as key to indicate whether LiveSync should be enabled.
     * This should only be set as userinfo param key in IBMDataClientManager#connect api
     */
    public static final String CL_LIVE_SYNC_ENABLE_KEY = "livesync";
    
    /*This class is not to be initiated, hence this constructor*/
    private IBMDataClient(){ }
}
