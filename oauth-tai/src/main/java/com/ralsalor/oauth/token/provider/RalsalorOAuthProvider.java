/*
 * The default provider, registered under its fixed name with no options set.
 */
package com.ralsalor.oauth.token.provider;

public class RalsalorOAuthProvider extends OAuthProvider {

    private final String providerName = "ralsalor";

    public RalsalorOAuthProvider() {
        super.setName(providerName);
    }
}
