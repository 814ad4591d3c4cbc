package com.ibm.mobile.services.data.internal.ibmstorageprovider;

import com.ibm.mobile.services.data.IBMDataConnectionParams;
import com.ibm.mobile.services.data.IBMDataFileException;
import com.ibm.mobile.services.data.internal.nls.ResBundle;

import java.util.HashMap;
import java.util.Map;

/** Parameters supporting an existing cloud file storage session.
 * <p>
 * This is internal, used by the IBM Cloud Storage provider.
 * </p> */
final class IBMCloudParams implements IBMDataConnectionParams
	{
    /** A user ID. */
	private String mUserId;
	
    /** The URL to validate a Ralsalor server. */
    private String mWLValidateURL;
    /** An adapter to validate on a Ralsalor server. */
    private String mWLValidateAdapter;
    /** A user ID that has already been validated on a Ralsalor server. */
    private String mWLUserId;
    /** A token already validated on a Ralsalor server. */
    private String mWLValidateToken;

    /** An Oauth User ID. */
    private String mTWOauthUserId;
    /** An Oauth user token. */
    private String mTWOauthToken;
    /** An Oauth user token secret. */
    private String mTWOauthSecret;

    /** Return the user ID.
     * 
     * @return A user ID, possibly null. */
    synchronized String getUserId()
        { return mUserId; }

    /** Return the URL to validate a Ralsalor server.
     * 
     * @return A validate server URL, possibly null. */
    synchronized String getWLValidateURL()
        { return mWLValidateURL; }
    /** Return an adapter to validate on a Ralsalor server.
     *
     * @return A validate adapter, possibly null. */
    synchronized String getWLValidateAdapter()
        { return mWLValidateAdapter; }
    /** Return a user ID that has already been validated on a Ralsalor server.
     *
     * @return A validated user ID, possibly null. */
    synchronized String getWLValidateUserId()
        { return mWLUserId; }
    /** Return a token already validated on a Ralsalor server.
     *  
     * @return A validate token, possibly null. */
    synchronized String getWLValidateToken()
        { return mWLValidateToken; }

    
    /** Return an Oauth User ID.
     *
     * @return An Oauth user ID, possibly null. */
    synchronized String getTWOauthUserId()
        { return mTWOauthUserId; }
    /** Return an Oauth user token.
     *
     * @return An Oauth user token, possibly null. */
    synchronized String getTWOauthToken()
        { return mTWOauthToken; }
    /** Return an Oauth user token secret.
     *
     * @return An Oauth user token secret, possibly null. */
    synchronized String getTWOauthSecret()
        { return mTWOauthSecret; }

    
    /** Set connectivity params from a list of parameters.
     * 
     * @param parameters Connectivity parameters to use in setting connectivity parameters.
     * 
     * @throws IBMDataFileException If the connectivity parameters are invalid. */
    synchronized void fromDictionary(Map<String,Object> parameters) throws IBMDataFileException
        {
        if (null == parameters)
            throw new IBMDataFileException ("com.ibm.cloud.storage", ResBundle.getString (4));

        // check for essential parameters
        String userId = (String)parameters.get("userid");
        if (null == userId || userId.isEmpty())
            throw new IBMDataFileException ("com.ibm.cloud.storage", ResBundle.getString (4));

        // get parameter dictionary items
        mUserId = userId;
        
        mWLValidateURL = (String)parameters.get("wlvalidateurl");
        mWLValidateAdapter = (String)parameters.get("wlvalidateadapter");
        mWLUserId = (String)parameters.get("wluserid");
        mWLValidateToken = (String)parameters.get("wlvalidatetoken");
        
        mTWOauthUserId = (String)parameters.get("twoauthuserid");
        mTWOauthToken = (String)parameters.get("twoauthtoken");
        mTWOauthSecret = (String)parameters.get("twoauthtokensecret");
        }

    
    /** Translate connectivity parameters to a list of parameters.
     * 
     * @return A list of connectivity parameters, possibly empty but not null. */
    @Override
    public synchronized Map<String,Object> toDictionary()
        {
        Map<String,Object> dict = new HashMap<String,Object>();
        
        // store parameters
        if (null != getUserId())
            dict.put ("userid", getUserId());

        if (null != getWLValidateURL())
            dict.put ("wlvalidateurl", getWLValidateURL());
        if (null != getWLValidateAdapter())
            dict.put ("wlvalidateadapter", getWLValidateAdapter());
        if (null != getWLValidateUserId())
            dict.put ("wluserid", getWLValidateUserId());
        if (null != getWLValidateToken())
            dict.put ("wlvalidatetoken", getWLValidateToken());
        
        if (null != getTWOauthUserId())
            dict.put ("twoauthuserid", getTWOauthUserId());
        if (null != getTWOauthToken())
            dict.put ("twoauthtoken", getTWOauthToken());
        if (null != getTWOauthSecret())
            dict.put ("twoauthtokensecret", getTWOauthSecret());

        return dict;
        }
	}
