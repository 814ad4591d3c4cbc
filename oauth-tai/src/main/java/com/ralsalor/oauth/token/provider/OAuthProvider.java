/*
 * Holds a provider's name, by which TokenDecoder registers and finds it, plus two optional JSON
 * option sets. Token options supply the expected aud and iss values; header options are never read
 * by the decoder. All three fields start null until set.
 */
package com.ralsalor.oauth.token.provider;

import com.ibm.json.java.JSONObject;

public abstract class OAuthProvider {

    private String name;

    private JSONObject tokenOptions;

    private JSONObject headerOptions;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public JSONObject getTokenOptions() {
        return tokenOptions;
    }

    public void setTokenOptions(JSONObject tokenOptionalArgs) {
        this.tokenOptions = tokenOptionalArgs;
    }

    public JSONObject getHeaderOptions() {
        return headerOptions;
    }

    public void setHeaderOptions(JSONObject headerOptionalArgs) {
        this.headerOptions = headerOptionalArgs;
    }
}
