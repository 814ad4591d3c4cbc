/*
 * Pairs an access token with an ID token, either of which may be null, as a value object whose
 * equality and hash depend on both strings.
 */
package com.ralsalor.oauth.tai;

public class TokenHolder {

    public TokenHolder(String accessToken, String idToken) {
        this.accessToken = accessToken;
        this.idToken = idToken;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof TokenHolder) {
            TokenHolder anotherTC = (TokenHolder) o;

            boolean accessTokenEqual = false;
            // Compares each field null-safely: two nulls count as equal, and a null against a
            // non-null is unequal.
            if (this.accessToken != null) {
                accessTokenEqual = this.accessToken.equals(anotherTC.accessToken);
            } else if (anotherTC.accessToken != null) {
                accessTokenEqual = anotherTC.accessToken.equals(this.accessToken);
            } else {
                accessTokenEqual = true;
            }


            boolean idTokenEqual = false;
            if (this.idToken != null) {
                idTokenEqual = this.idToken.equals(anotherTC.idToken);
            } else if (anotherTC.idToken != null) {
                idTokenEqual = anotherTC.idToken.equals(this.idToken);
            } else {
                idTokenEqual = true;
            }

            return accessTokenEqual && idTokenEqual;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Sums the field hashes with 0 for null, which keeps equal holders equal in hash; swapping
        // the two tokens gives the same hash but not equality.
        return (accessToken != null ? accessToken.hashCode() : 0) + (idToken != null ? idToken.hashCode() : 0);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getIdToken() {
        return idToken;
    }

    private String accessToken;
    private String idToken;
}
