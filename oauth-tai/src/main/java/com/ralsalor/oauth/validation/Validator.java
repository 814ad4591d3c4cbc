/*
 * Checks an HTTP Authorization header of the form "Bearer <access token> [<id token>]" by decoding
 * the tokens with a caller-supplied public key, turning their claims into a credentials holder and
 * checking the token's scopes against the scopes the caller expects. validate parses the header,
 * looks up the token pair in the subject cache, and on a miss decodes each token through the
 * shared decoded-token cache. That cache's loader first consults a per-token-type negative cache,
 * and buildSubjectHolder and getScopes then build the credentials. Every cache is created by
 * initializeCache, which all constructors call; after cleanCaches, initializeCache must run again
 * before validate.
 */
package com.ralsalor.oauth.validation;

import com.ibm.json.java.JSONObject;
import com.ralsalor.oauth.cache.CommonCache;
import com.ralsalor.oauth.tai.CredentialsHolder;
import com.ralsalor.oauth.tai.TokenHolder;
import com.ralsalor.oauth.tai.WLCredential;
import com.ralsalor.oauth.tai.WLScope;
import com.ralsalor.oauth.token.TokenDecoder;
import com.ralsalor.oauth.token.exception.JWSAuthenticationValidationException;
import com.ralsalor.oauth.token.exception.TokenDecoderException;
import com.ralsalor.oauth.util.JSONWrapper;
import com.ralsalor.oauth.util.StringUtils;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Validator
{
    /**
     * Mutable static used as the logger name and as the source class in every logp call.
     */
    protected static String CLASS_NAME = Validator.class.getName();
    protected Logger logger = Logger.getLogger(CLASS_NAME);
    /**
     * Size used by the no-argument constructor for each cache except the decoded-token cache,
     * which gets twice this.
     */
    protected static final int DEFAULT_CACHE_SIZE = 500;
    protected int cacheSize;

    /**
     * Lifetime handed to the negative caches whenever a token is marked invalid; the constructors
     * without this argument pass 0.
     */
    protected long invalidTokenCacheExpiredSecs = 0;

    /**
     * Negative caches: access tokens and id tokens that failed decoding, keyed by the raw token
     * string, so later requests fail without decoding again.
     */
    protected CommonCache<String, Boolean> invalidAccessTokenCache;    
    protected CommonCache<String, Boolean> invalidIdTokenCache;
    /**
     * Holds decoded access tokens under the raw token and decoded id tokens under
     * ID_TOKEN_CACHE_KEY_PREFIX plus the token, so both kinds share one cache without key clashes.
     */
    protected CommonCache<String, JSONWrapper> decodedTokenCache;
    /**
     * Keyed by the access/id token pair; a hit skips decoding entirely.
     */
    private CommonCache<TokenHolder, CredentialsHolder> subjectCache;
    protected static String AUTHORIZATION_BEARER = "Bearer";
    private static final String ID_TOKEN_CACHE_KEY_PREFIX = "id_token:";

    /**
     * Create a validator with default cache size(DEFAULT_CACHE_SIZE).
     * 
     */
    public Validator() {
        initializeCache(DEFAULT_CACHE_SIZE, 0L);
    }

    /**
     * Create a validator with given cache size.
     * 
     * Note: The internal decoded token cache is twiced as the given cacheSize.
     * 
     * @param cacheSize Size of cache.
     */
    public Validator(int cacheSize) {
        initializeCache(cacheSize, 0L);
    }

    /**
     * Create a validator with given size of cache and the value of invalid token cache expiration.
     * 
     * @param cacheSize Size of cache.
     * @param invalidTokenCacheExpiredSecs Value of invalid token cache expiration.
     */
    public Validator(int cacheSize, long invalidTokenCacheExpiredSecs) {
        initializeCache(cacheSize, invalidTokenCacheExpiredSecs);
    }

    /**
     * Initialize internal cache of validator.
     * 
     * @param cacheSize Size of cache.
     * @param invalidTokenCacheExpiredSecs Value of invalid token cache expiration.
     */
    public void initializeCache(int cacheSize, long invalidTokenCacheExpiredSecs) {
        // Replaces every cache with a new empty one, so calling this again drops all cached
        // decodes, negative entries and credentials.
        this.cacheSize = cacheSize;
        this.invalidTokenCacheExpiredSecs = invalidTokenCacheExpiredSecs;
        invalidAccessTokenCache = new CommonCache<String, Boolean>(cacheSize);
        invalidIdTokenCache = new CommonCache<String, Boolean>(cacheSize);
        // Doubled because this one cache stores both access and id tokens.
        decodedTokenCache = new CommonCache<String, JSONWrapper>(cacheSize * 2);
        subjectCache = new CommonCache<TokenHolder, CredentialsHolder>(cacheSize);
    }

    /**
     * Release the internal caches of the validator.
     * 
     */
    public void cleanCaches(){
        // Each cache is left null, and validate dereferences them without checks, so it cannot be
        // used until initializeCache is called again.
        invalidAccessTokenCache = null;
        invalidIdTokenCache = null;
        decodedTokenCache = null;
        subjectCache = null;
    }

    /**
     * Validate the authorization with given JWS authentication public key and scopes.
     * 
     * @param authorizationHeader Authorization header string.
     * @param publicKey The public key of JWS validator.
     * @param expectedScopes A list of scopes expected.
     * @return A instance of ValidationResult.
     */
    public ValidationResult validate(final String authorizationHeader, final PublicKey publicKey, final List<String> expectedScopes) {
        // Defaults to putting tokens with a bad signature into the negative cache.
        return validate(authorizationHeader, publicKey, expectedScopes, true);
    }

    /**
     * Validate the authorization with given JWS authentication public key and scopes.
     * 
     * @param authorizationHeader Authorization header string.
     * @param publicKey The public key of JWS validator.
     * @param expectedScopes A list of scopes expected.
     * @param cacheToInvalidTokenIfSignatureVerificationFailure Whether to add the token to invalid token cache when the signature verication failure occurs
     * @return A instance of ValidationResult.
     */
    public ValidationResult validate(final String authorizationHeader, final PublicKey publicKey,
            final List<String> expectedScopes, final boolean cacheToInvalidTokenIfSignatureVerificationFailure) {
        logger.entering(CLASS_NAME, "validate");
        // Every failure result carries the expected scopes joined by single spaces, or an empty
        // string when none were given.
        final HashMap<String, String> errorDetails = new HashMap<String, String>();

        if (expectedScopes != null) {
            errorDetails.put("scope", StringUtils.toString(expectedScopes, " "));
        } else {
            errorDetails.put("scope", "");
        }

        if (authorizationHeader == null || authorizationHeader.isEmpty()) {
            if (logger.isLoggable(Level.FINE))
                logger.logp(Level.FINE, CLASS_NAME, "validate", "missing_authorization");
            return new ValidationResult("missing_authorization", errorDetails);
        }

        // Trims and collapses runs of two or more whitespace characters before splitting on a
        // space, e.g. "  Bearer  abc   xyz " becomes ["Bearer", "abc", "xyz"].
        String[] tokens = authorizationHeader.trim().replaceAll("\\s{2,}", " ").split(" ");

        if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASS_NAME, "validate", "tokens length = " + tokens.length);

        // Accepted only with two or three parts, a first part exactly "Bearer" (case-sensitive)
        // and a non-empty second part; anything else ends in invalid_request.
        boolean validLength = (tokens.length == 2) || (tokens.length == 3);
        boolean validPrefix = tokens.length >= 1 && Validator.AUTHORIZATION_BEARER.equals(tokens[0]);
        boolean hasAccessToken = tokens.length >= 2 && !StringUtils.isEmpty(tokens[1]);

        if (validLength && validPrefix && hasAccessToken) {
            final PublicKey pubKey = publicKey;
            final String accessToken = tokens[1];
            final String idToken;
            // The optional third part is taken as the id token; with two parts idToken stays null
            // and the access token is validated alone.
            if ((3 == tokens.length) && (null != tokens[2]) && !tokens[2].isEmpty()) {
                idToken = tokens[2];
            } else {
                idToken = null;
            }

            // A subject-cache hit reuses the credentials built earlier, but the scope checks below
            // still run on every call because scopes carry their own expiry.
            TokenHolder securityContextKey = new TokenHolder(accessToken, idToken);
            CredentialsHolder subjectHolder = subjectCache.get(securityContextKey);
            if (null != subjectHolder) {
                logger.logp(Level.FINE, CLASS_NAME, "validate", "The subject cache contains the credential for the given authorization.");
            } else {
                logger.logp(Level.FINE, CLASS_NAME, "validate",
                        "The subject cache does not contain the credential for the given authorization.");
                JSONWrapper accessTokenJson = null;
                JSONWrapper idTokenJson = null;
                try {
                    // The Callable is the loader for a cache miss; it refuses tokens already in
                    // the negative cache by throwing TokenDecoderException, which the catch below
                    // treats like any decoding failure.
                    accessTokenJson = decodedTokenCache.get(accessToken, new Callable<JSONWrapper>() {
                        public JSONWrapper call() throws Exception {
                            logger.logp(Level.FINE, CLASS_NAME, "validate", "The cache does not contain the decoded access token, create one.");
                            if (null != invalidAccessTokenCache.get(accessToken)) {
                                throw new TokenDecoderException("The access token is in invalidAccessTokenCache.");
                            } else {
                                return TokenDecoder.decode(accessToken, pubKey, true);
                            }
                        }
                    });

                    // The entry is stored again with a lifetime of exp minus now in seconds, e.g.
                    // exp 5000 at now 4940 gives 60; this runs on cache hits too, so each call
                    // resets the entry.
                    long expiredSecs = accessTokenJson.getLong("exp") - (System.currentTimeMillis() / 1000);
                    decodedTokenCache.set(accessToken, accessTokenJson, expiredSecs);
                } catch (Exception e) {
                    // Any exception in the block, including one from reading exp, ends here and
                    // yields invalid_access_token.
                    boolean invalidSignature = false;
                    if (e instanceof JWSAuthenticationValidationException
                            && ((JWSAuthenticationValidationException) e).getCode() == JWSAuthenticationValidationException.JWSAuthValidationExceptionCode.INVALID_SIGNATURE) {
                        invalidSignature = true;
                    }
                    // TokenDecoderException always marks the token invalid; a bad signature does
                    // so only when the caller's flag allows it; every other exception is logged as
                    // SEVERE and not cached, so the next request decodes again.
                    if ((e instanceof TokenDecoderException)
                            || (invalidSignature && cacheToInvalidTokenIfSignatureVerificationFailure)) {
                        invalidAccessTokenCache.set(accessToken, true, invalidTokenCacheExpiredSecs);
                        logger.logp(Level.FINE, CLASS_NAME, "validate",
                                "Exception occurred when decoding access token, add it to invalid access token cache.", e);
                    } else {
                        logger.logp(Level.SEVERE, CLASS_NAME, "validate", "Exception occurred when decoding access token.", e);
                    }
                    // The signature flag lets the caller tell a bad signature apart from other
                    // decoding failures.
                    return new ValidationResult("invalid_access_token", errorDetails, invalidSignature);
                }
                if (null != idToken) {
                    try {
                        // Same flow as for the access token, but under the prefixed key, with its
                        // own negative cache keyed by the raw id token and with false as the
                        // decoder's third argument.
                        idTokenJson = decodedTokenCache.get(ID_TOKEN_CACHE_KEY_PREFIX + idToken, new Callable<JSONWrapper>() {
                            public JSONWrapper call() throws Exception {
                                logger.logp(Level.FINE, CLASS_NAME, "validate",
                                        "The cache does not contain the decoded id token, create one.");
                                if (null != invalidIdTokenCache.get(idToken)) {
                                    throw new TokenDecoderException("The id token is in invalidIdToken cache.");
                                } else {
                                    return TokenDecoder.decode(idToken, pubKey, false);
                                }
                            }
                        });

                        long expiredSecs = idTokenJson.getLong("exp") - (System.currentTimeMillis() / 1000);
                        decodedTokenCache.set(ID_TOKEN_CACHE_KEY_PREFIX + idToken, idTokenJson, expiredSecs);
                    } catch (Exception e) {
                        boolean invalidSignature = false;
                        if (e instanceof JWSAuthenticationValidationException
                                && ((JWSAuthenticationValidationException) e).getCode() == JWSAuthenticationValidationException.JWSAuthValidationExceptionCode.INVALID_SIGNATURE) {
                            invalidSignature = true;
                        }
                        if ((e instanceof TokenDecoderException)
                                || (invalidSignature && cacheToInvalidTokenIfSignatureVerificationFailure)) {
                            invalidIdTokenCache.set(idToken, true, invalidTokenCacheExpiredSecs);
                            logger.logp(Level.FINE, CLASS_NAME, "validate",
                                    "Exception occurred when decoding id token, add it to invalid id token cache.", e);
                        } else {
                            logger.logp(Level.SEVERE, CLASS_NAME, "validate", "Exception occurred when decoding id token.", e);
                        }
                        return new ValidationResult("invalid_id_token", errorDetails, invalidSignature);
                    }
                }

                // Runs only on a subject-cache miss, after both tokens decoded.
                subjectHolder = buildSubjectHolder(accessTokenJson, idTokenJson);
                // The id token has no usable subject
                if (null == subjectHolder) {
                    return new ValidationResult("invalid_id_token", errorDetails);
                }
                // Cached for the holder's own lifetime, which is the earlier of the two token
                // expiries minus now.
                subjectCache.set(securityContextKey, subjectHolder, subjectHolder.getExpiredSeconds());
            }

            HashMap<String, WLScope> tokenScopes = subjectHolder.getWlScopes();
            Collection<WLScope> wlScopes = tokenScopes.values();
            // An expired mandatory scope fails the request even if it was not asked for; an
            // expired optional scope fails it only when it is among the expected scopes. With
            // several expired scopes, HashMap order decides which one is named in
            // error_description.
            for (WLScope wlScope : wlScopes) {
                if (wlScope.isExpired()) {
                    if (wlScope.isMandatory()) {
                        if (logger.isLoggable(Level.FINE))
                            logger.logp(Level.FINE, CLASS_NAME, "validate", "Mandatory scope is expired: " + wlScope.toString());
                        errorDetails.put("error_description", "Mandatory scope is expired: " + wlScope.getName());
                        return new ValidationResult("insufficient_scope", errorDetails);
                    } else {
                        if (null != expectedScopes && expectedScopes.contains(wlScope.getName())) {
                            if (logger.isLoggable(Level.FINE))
                                logger.logp(Level.FINE, CLASS_NAME, "validate", "Required scope is expired: " + wlScope.toString());
                            errorDetails.put("error_description", "Required scope is expired: " + wlScope.getName());
                            return new ValidationResult("insufficient_scope", errorDetails);
                        }
                    }
                }
            }

            // Each expected scope name must be a key of the token's scope map; a null list skips
            // the check, and an empty list always passes.
            if (expectedScopes != null && !tokenScopes.keySet().containsAll(expectedScopes)) {
                if (logger.isLoggable(Level.FINE))
                    logger.logp(Level.FINE, CLASS_NAME, "validate", "Access token doesn't have all required scopes.");
                errorDetails.put("error_description", "Access token doesn't have all required scopes.");
                return new ValidationResult("insufficient_scope", errorDetails);
            }

            // The decoded tokens are read back from the decoded-token cache rather than from local
            // variables, because on a subject-cache hit those variables were never set.
            return new ValidationResult("ok", null, decodedTokenCache.get(accessToken),
                    null == idToken ? null : decodedTokenCache.get(ID_TOKEN_CACHE_KEY_PREFIX + idToken), subjectHolder);
        } else {
            if (logger.isLoggable(Level.FINE))
                logger.logp(Level.FINE, CLASS_NAME, "validate", "Malformed_authorization");
            // Reached for a header with the wrong number of parts, a prefix other than "Bearer",
            // or an empty access token.
            return new ValidationResult("invalid_request", errorDetails);
        }
    }

    /**
     * Returns null only when an id token is present but its sub claim is empty; without an id
     * token it always returns a holder.
     */
    private CredentialsHolder buildSubjectHolder(JSONWrapper accessTokenJson, JSONWrapper idTokenJson) {
        logger.entering(CLASS_NAME, "buildSubjectHolder");

        boolean isFullAnonymous = false;
        if (null == idTokenJson) {
            isFullAnonymous = true;
            JSONObject dummyIdToken = new JSONObject();
            dummyIdToken.put("exp", Long.MAX_VALUE);
            idTokenJson = new JSONWrapper(dummyIdToken);
        }

        Long accessTokenExp = accessTokenJson.getLong("exp");
        Long idTokenExp = idTokenJson.getLong("exp");
        // Seconds until the earlier expiry, e.g. access exp 5000 and id exp 4800 at now 4700 give
        // 100.
        Long expiredSeconds = Math.min(accessTokenExp, idTokenExp) - (System.currentTimeMillis() / 1000);
        // Falls back to "dummy_prn" when the access token has no prn claim; this value becomes the
        // identity only when there is no id token.
        String prnString = accessTokenJson.getString("prn") == null ? "dummy_prn" : accessTokenJson.getString("prn");

        String userIdentity = null;
        if (isFullAnonymous) {
            userIdentity = prnString;
        } else {
            // With an id token the identity always comes from its sub claim, never from prn.
            userIdentity = idTokenJson.getString("sub");
            if (StringUtils.isEmpty(userIdentity)) {
                if (logger.isLoggable(Level.FINE))
                    logger.logp(Level.FINE, CLASS_NAME, "buildSubjectHolder", "'sub' field of id token can not be empty.");
                return null;
            }
        }

        String wscredentialCacheKey = null;
        if (isFullAnonymous) {
            // The key embeds the full JSON text of the decoded token(s), so distinct token
            // contents give distinct credential keys.
            wscredentialCacheKey = "imf_" + accessTokenJson.toString();
        } else {
            wscredentialCacheKey = "imf_" + accessTokenJson.toString() + "_" + idTokenJson.toString();
        }

        // The WebSphere credential property names; uniqueId and securityName both get the same
        // identity, and expiration gets the remaining seconds computed above.
        Hashtable<String, Object> wscredential = new Hashtable<String, Object>();
        wscredential.put("com.ibm.wsspi.security.cred.uniqueId", userIdentity);
        wscredential.put("com.ibm.wsspi.security.cred.securityName", userIdentity);
        wscredential.put("com.ibm.wsspi.security.cred.expiration", expiredSeconds);
        wscredential.put("com.ibm.wsspi.security.cred.cacheKey", wscredentialCacheKey);

        // User, device and application details are copied from the id token's imf.* claims, not
        // from the access token.
        JSONObject securityContext = new JSONObject();
        securityContext.put("imf.sub", userIdentity);
        securityContext.put("imf.user", idTokenJson.getJSONObject("imf.user"));
        securityContext.put("imf.device", idTokenJson.getJSONObject("imf.device"));
        securityContext.put("imf.application", idTokenJson.getJSONObject("imf.application"));

        WLCredential wlCredential = new WLCredential();
        wlCredential.setSecurityContext(securityContext);

        CredentialsHolder holder = new CredentialsHolder();
        holder.setDisplayName(userIdentity);
        holder.setWlCredential(wlCredential);
        holder.setWsCredential(wscredential);
        // Scopes come only from the access token's claims.
        holder.setWlScopes(getScopes(accessTokenJson));
        holder.setExpiredSeconds(expiredSeconds);

        logger.exiting(CLASS_NAME, "buildSubjectHolder");
        return holder;
    }

    /**
     * Reads the access token's "imf.scope" object, whose keys are scope names and whose values are
     * objects with mandatory and exp fields. A missing scope object gives an empty map, so any
     * non-empty expected scope list then fails in validate.
     */
    private HashMap<String, WLScope> getScopes(JSONWrapper accessTokenJson) {
        JSONWrapper scopesJson = accessTokenJson.getJSONWrapper("imf.scope");
        ArrayList<String> groups = new ArrayList<String>();
        HashMap<String, WLScope> wlScopes = new HashMap<String, WLScope>();
        if (scopesJson != null) {
            Set<String> scopeKeys = scopesJson.keySet();
            if (scopeKeys != null) {
                WLScope wlScope;
                for (String key : scopeKeys) {
                    groups.add(key);
                    // Keys whose value is not a JSON object produce no WLScope and so count as
                    // missing scopes in validate.
                    JSONWrapper scopeJson = scopesJson.getJSONWrapper(key);
                    if (scopeJson != null) {
                        wlScope = new WLScope(key, scopeJson.getBoolean("mandatory"), scopeJson.getLong("exp"));
                        if (logger.isLoggable(Level.FINE))
                            logger.logp(Level.FINE, CLASS_NAME, "buildSubjectHolder", "One WLScope is created: " + wlScope.toString());
                        wlScopes.put(key, wlScope);
                    }
                }
            }
        }
        return wlScopes;
    }
}
