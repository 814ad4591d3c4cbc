/*
 * Fetches an RSA public key from a configured key server and checks a token's audience against an
 * application id. getPublicKey resolves the server base URL once and keeps it in a static field.
 * It then does a GET through the private request helpers, builds the key from the returned JSON,
 * and stores it in a one-entry in-memory cache. Later calls read that cache unless the caller asks
 * for a fresh fetch. The cache and the URL field are static, so every caller in the JVM shares
 * them.
 */
package com.ralsalor.oauth.tai.util;

import com.ralsalor.oauth.cache.CommonCache;
import com.ralsalor.oauth.util.JSONWrapper;
import com.ralsalor.oauth.util.OAuthHelper;
import com.ralsalor.oauth.util.StringUtils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.apache.wink.client.ClientConfig;
import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.ClientWebException;
import org.apache.wink.client.Resource;
import org.apache.wink.client.RestClient;

public class TAIUtil {
    private static Logger logger = Logger.getLogger(TAIUtil.class.getName());

    // for caching the public key in memory
    private static final CommonCache<String, PublicKey> publicKeyCache = new CommonCache<String, PublicKey>(1000);
    /**
     * The single cache key, so the cache holds at most one public key at a time.
     */
    private static final String PUBLICKEY_CACHE_KEY = "publicKeyCacheKey";

    // base url of the server providing the public key
    private static String imfServiceUrl;

    /**
     * Retrieve public key from pre-defined url or in-memory cache.
     * 
     * @param respectCache for cloud mode, if it's false then will be always get public key from pre-defined url.
     *            Otherwise, get from in-memory cache
     * @return the RSA public key
     * @throws Exception if the url is not configured or the public key cannot be retrieved
     */
    public static PublicKey getPublicKey(boolean respectCache) throws Exception {
        logger.entering(TAIUtil.class.getName(), "getPublicKey");
        PublicKey pubkey = null;

        // With respectCache false the cache is not read, but the freshly fetched key still
        // replaces the cached one at the end.
        if (respectCache) {
            pubkey = publicKeyCache.get(PUBLICKEY_CACHE_KEY);
        }

        if (null == pubkey) {
            // The base URL is looked up only while the static field is empty. The trimmed,
            // slash-stripped value is written back to it, so later calls reuse it without another
            // lookup.
            if (StringUtils.isEmpty(imfServiceUrl)) {
                imfServiceUrl = OAuthHelper.getSystemConfig("publicKeyServerUrl");
                if (StringUtils.isEmpty(imfServiceUrl)) {
                    throw new Exception("The publicKeyServerUrl is not configured in jvm args or system variables.");
                }

                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, TAIUtil.class.getName(), "getPublicKey", "publicKeyServerUrl=" + imfServiceUrl);
                }
            }
            // One trailing slash is dropped so the fixed path can be appended. For example, a base
            // ending in "ctx/" becomes ".../ctx/authorization/v1/publickey".
            imfServiceUrl = imfServiceUrl.trim();
            if (imfServiceUrl.endsWith("/")) {
                imfServiceUrl = imfServiceUrl.substring(0, imfServiceUrl.length() - 1);
            }
            // "https://<hostname>:port/<context>/authorization/v1/publickey"
            String url = imfServiceUrl + "/authorization/v1/publickey";

            // The thread's context class loader is switched to the REST client library's loader
            // for the duration of the call. The finally block restores it even when the request or
            // the status check throws.
            ClassLoader savedClassLoader = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(ClientResponse.class.getClassLoader());
            String responseBody = null;
            try {
                @SuppressWarnings("resource")
                ClientResponse response = request("GET", url);
                // The body is read before the status check, because the helper may hand back the
                // response carried by a ClientWebException instead of throwing.
                responseBody = response.getEntity(String.class);
                // A non-200 status, a null body or an empty body all count as failure. Nothing is
                // cached in that case.
                if (response.getStatusCode() != 200 || responseBody == null || responseBody.isEmpty()) {
                    throw new Exception("Get public key with error from url '" + url + "'");
                }
            } finally {
                Thread.currentThread().setContextClassLoader(savedClassLoader);
            }

            JSONWrapper json = new JSONWrapper(responseBody);
            // The fields e (exponent), n (modulus) and kty (key type) are read from the JSON body.
            // kty is passed straight to KeyFactory as the algorithm name, so it must name an
            // algorithm whose factory accepts an RSAPublicKeySpec.
            String e = json.getString("e");
            String n = json.getString("n");
            String alg = json.getString("kty");

            // Signum 1 makes the decoded bytes an unsigned magnitude. A leading byte of 0x80
            // therefore gives a positive value rather than a negative one.
            BigInteger exp = new BigInteger(1, org.apache.commons.codec.binary.Base64.decodeBase64(e));
            BigInteger mod = new BigInteger(1, org.apache.commons.codec.binary.Base64.decodeBase64(n));
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, TAIUtil.class.getName(), "getPublicKey", "exp: " + String.valueOf(exp));
                logger.logp(Level.FINE, TAIUtil.class.getName(), "getPublicKey", "mod: " + String.valueOf(mod));
            }
            RSAPublicKeySpec rsaKeyspec = new java.security.spec.RSAPublicKeySpec(mod, exp);
            pubkey = (RSAPublicKey) KeyFactory.getInstance(alg).generatePublic(rsaKeyspec);
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, TAIUtil.class.getName(), "getPublicKey", pubkey.toString());
            }

            publicKeyCache.set(PUBLICKEY_CACHE_KEY, pubkey);
        }
        return pubkey;
    }

    /**
     * Validate the identical App Id with aud that is contained in the token.
     * 
     * @param appId the expected application id
     * @param token the decoded token
     * @return true if the token's aud equals the app id
     */
    public static boolean validateAppIdWithAud(String appId, JSONWrapper token) {
        logger.entering(TAIUtil.class.getName(), "validateAppIdWithAud", token);
        boolean isIdentical = false;
        String aud = token.getString("aud");
        // A token without aud (null) yields false. appId must not be null, since equals is called
        // on it.
        if (appId.equals(aud)) {
            isIdentical = true;
        }
        return isIdentical;
    }

    private static ClientResponse request(String method, String url) {
        return request(method, url, null, null);
    }

    /**
     * A new RestClient is built on every call. Each header entry is added to the resource, and
     * body is null for the GET path.
     */
    private static ClientResponse request(String method, String url, String body, Map<String, String> headers) {
        ClientConfig clientConfig = new ClientConfig();
        RestClient client = new RestClient(clientConfig);

        Resource resource = client.resource(url);
        if (null != headers) {
            for (String key : headers.keySet()) {
                resource.header(key, headers.get(key));
            }
        }

        ClientResponse response = null;
        try {
            response = resource.invoke(method, ClientResponse.class, body);
        } catch (ClientWebException e) {
            // The exception carries a response. Returning it instead of rethrowing leaves the
            // caller to decide from the status code.
            response = e.getResponse();

            int status = response.getStatusCode();
            // The entity is read here for the log message even when FINE logging is off.
            String entity = response.getEntity(String.class);
            if (logger.isLoggable(Level.FINE)) {
                StringBuilder builder = new StringBuilder();
                builder.append("Response for ").append(method).append(" request to ").append(url).append(":[").append(status).append("] ").append(entity);
                logger.logp(Level.FINE, TAIUtil.class.getName(), "request failed for url: " + url, builder.toString(), e);
            }
        }

        return response;
    }
}
