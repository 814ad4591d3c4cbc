/*
 * Describes a key-value entry: its key, value, created, modified and deleted times, value equality
 * with another entry, and JSON form.
 */
package com.ibm.mobile.services.data.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client data key-value interface
 */

public interface IBMDataKeyValue {

    String getKey();

    Object getValue();

    long getCreated();

    long getModified();

    long getDeleted();

    boolean isEqualValue(IBMDataKeyValue other);

    JSONObject toJSON() throws JSONException;
}
