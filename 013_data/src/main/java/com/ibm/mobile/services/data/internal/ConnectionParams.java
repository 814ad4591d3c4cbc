/*
 * Holds the data service connection settings: user id and live-sync flag from a caller map, app id
 * and base URL from the HTTP transport, plus client id, host and port set separately.
 * fromDictionary validates everything before assigning any field, so a failed call leaves the
 * earlier values in place. On an emulator, loopback hosts are redirected to 10.0.2.2. toDictionary
 * writes back only the two caller-supplied values.
 */
package com.ibm.mobile.services.data.internal;

import android.os.Build;

import com.ibm.mobile.services.data.IBMDataConnectionParams;
import com.ibm.mobile.services.data.IBMDataFileException;
import com.ibm.mobile.services.data.file.internal.ICLHttpTransport;
import com.ibm.mobile.services.data.internal.nls.ResBundle;

import java.util.HashMap;
import java.util.Map;

final class ConnectionParams implements IBMDataConnectionParams {

    private String mUserId;
    private String mAppId;
    private String mClientId;
    private String mHost;
    private int mPort;
    private boolean mLiveSync;
    private String mHostURL;

    String getUserId() {
        return mUserId;
    }

    String getAppId() {
        return mAppId;
    }

    String getClientId() {
        return mClientId;
    }

    void setClientId(String value) {
        mClientId = value;
    }

    String getHost() {
        return mHost;
    }

    void setHost(String value) {
        if (value != null) {
            if (value.equalsIgnoreCase("localhost") || value.equals("127.0.0.1")) {
                if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) {
                    mHost = "10.0.2.2";
                    return;
                }
            }
        }
        mHost = value;
    }

    int getPort() {
        return mPort;
    }

    void setPort(int value) {
        mPort = value;
    }

    String getHostURL() {
        return mHostURL;
    }

    boolean getLiveSync() {
        return mLiveSync;
    }

    /**
     * Each validation failure throws the same message; a userid that is not a String or a livesync
     * that is not a Boolean fails the cast with a ClassCastException instead.
     */
    synchronized void fromDictionary(Map<String, Object> parameters) throws IBMDataFileException {
        if (null == parameters) {
            throw new IBMDataFileException("com.ibm.cloud.storage", ResBundle.getString(4));
        }

        // This userid property is required one.
        String userId = (String) parameters.get("userid");
        if (null == userId || userId.equals("")) {
            throw new IBMDataFileException("com.ibm.cloud.storage", ResBundle.getString(4));
        }

        final ICLHttpTransport httpTransport = CLClientManager.getHttpTransport();

        String appId = httpTransport.getAppId();
        if (null == appId || appId.equals("")) {
            throw new IBMDataFileException("com.ibm.cloud.storage", ResBundle.getString(4));
        }

        // The host URL always comes from the HTTP transport.
        String hostURL = httpTransport.getBaseURL();
        if (null == hostURL || hostURL.equals("")) {
            throw new IBMDataFileException("com.ibm.cloud.storage", ResBundle.getString(4));
        }

        // Saves the params.
        mLiveSync = true; // default
        // Absent key or null value keeps the default of true; otherwise the supplied Boolean wins.
        Boolean val = (Boolean) parameters.get("livesync");
        if (val != null) {
            mLiveSync = val.booleanValue();
        }
        mUserId = userId;
        mAppId = appId;
        mHostURL = hostURL;

        // If the Android in use is "Generic" (which means that the Android
        // running on the emulator),
        // the "localhost" in the host URL must be replaced by "10.0.2.2" so
        // that it can be accessed
        // locally.

        if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) {
            if (mHostURL.contains("localhost")) {
                mHostURL = mHostURL.replace("localhost", "10.0.2.2");
            } else if (mHostURL.contains("127.0.0.1")) {
                mHostURL = mHostURL.replace("127.0.0.1", "10.0.2.2");
            }
        }
    }

    @Override
    public synchronized Map<String, Object> toDictionary() {
        HashMap<String, Object> dict = new HashMap<String, Object>();

        dict.put("userid", getUserId());
        dict.put("livesync", getLiveSync());
        return dict;
    }
}
