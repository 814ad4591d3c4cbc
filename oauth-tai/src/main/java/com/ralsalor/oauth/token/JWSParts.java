/*
 * Parses a compact JWS of the form header.payload.signature into its Base64 parts and decoded
 * JSON, and verifies a SHA256withRSA signature over the encoded header and payload. The verifying
 * key comes from the header itself, either an embedded RSA key (jpk) or a certificate (x5c). The
 * other two constructors run the reverse path: they build the header from a key or certificate,
 * encode it with the payload, then sign with a private key. Which of publicKey and x509Certificate
 * gets set depends on the path taken.
 */
package com.ralsalor.oauth.token;

import com.ibm.json.java.JSONObject;
import com.ralsalor.oauth.token.exception.JWSAuthenticationValidationException;
import com.ralsalor.oauth.token.exception.JWSAuthenticationValidationException.JWSAuthValidationExceptionCode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;

/**
 * Data structure to hold a JWT and run verification.
 * You can run JWSParts.validateSignature on decoded JWT or just on the created Token
 */

public class JWSParts {
	private static String JWSParts_CLASS_NAME = JWSParts.class.getName();
	private Logger logger = Logger.getLogger(JWSParts_CLASS_NAME);
	
	private static final String ALG = "alg";
	/**
	 * jpk holds a JSON object with alg, mod and exp. x5c holds a Base64 DER certificate as a
	 * single string.
	 */
	private static final String JPK = "jpk";
	private static final String X5C = "x5c";
	private static final String MOD = "mod";
	private static final String EXP = "exp";
	private static final String RSA = "RSA";
	private static final String SHA_256_WITH_RSA = "SHA256withRSA";
	private static final String RS_256 = "RS256";
	private static final String UTF8 = "UTF-8";
	
	/**
	 * These are kept exactly as they appear in the token, because signing and verification both
	 * run over header64 + "." + payload64. Re-encoding the decoded JSON could change those bytes.
	 */
	public final String header64;
	public final String payload64;
	public final String signature64;
	
	public final JSONObject header;
	public final JSONObject payload;
	public final byte[] signature;
	
	/**
	 * The jpk path and the first signing constructor set publicKey. The x5c path and the
	 * certificate constructor set x509Certificate. The other field stays null, and both stay null
	 * when parsing with doValidate false.
	 */
	private PublicKey publicKey;
	private X509Certificate x509Certificate;
	
	public JWSParts(String jws) throws UnsupportedEncodingException, IOException, JWSAuthenticationValidationException {
		this(jws, true);
	}
	
	public JWSParts(String jws, boolean doValidate) throws JWSAuthenticationValidationException {
		// StringTokenizer skips empty tokens. So "a..c" and "a.b." both count as two parts and are
		// rejected, just like "a.b.c.d" with four.
		StringTokenizer st = new StringTokenizer(jws, ".");
		if (st.countTokens() != 3) {
			throw new JWSAuthenticationValidationException(JWSAuthValidationExceptionCode.INVALID_PARTS_COUNT);
		}
		
		header64 = st.nextToken();
		payload64 = st.nextToken();
		signature64 = st.nextToken();
		
		try {
			// The header is Base64-decoded, read as UTF-8 and parsed. A parse failure is reported
			// as INVALID_HEADER, not as a generic IO error.
			header = JSONObject.parse(new String(Base64.decodeBase64(header64), UTF8));
		}
		catch (IOException e) {
			throw new JWSAuthenticationValidationException(JWSAuthValidationExceptionCode.INVALID_HEADER, e);
		}
		
		try {
			payload = JSONObject.parse(new String(Base64.decodeBase64(payload64), UTF8));
		}
		catch (IOException e) {
			throw new JWSAuthenticationValidationException(JWSAuthValidationExceptionCode.INVALID_PAYLOAD, e);
		}
		
		// The signature bytes are only decoded here. Checking them against the key happens in
		// validateSignature.
		signature = Base64.decodeBase64(signature64);
		
		// With doValidate false no signature check runs, and getPublicKey and getCertificate
		// return null until validateSignature is called.
		if (doValidate) {
			validateSignature();
		}
	}

	public void validateSignature() throws JWSAuthenticationValidationException {
		// When a header has both jpk and x5c, jpk wins and the certificate is ignored.
		if (header.containsKey(JPK)) {
			validateWithPublicKey();
		}
		else if (header.containsKey(X5C)) {
			validateWithCertificate();
		}
		else {
			throw new JWSAuthenticationValidationException(JWSAuthValidationExceptionCode.MALFORMED_HEADER);
		}
	}
	
	private void validateWithPublicKey() throws JWSAuthenticationValidationException {
		try {
			if (header.get(ALG) == null || header.get(JPK) == null) {
				throw new JWSAuthenticationValidationException(JWSAuthValidationExceptionCode.MALFORMED_HEADER);
			}
			if (!(header.get(JPK) instanceof JSONObject)) {
				throw new JWSAuthenticationValidationException(JWSAuthValidationExceptionCode.MALFORMED_HEADER);
			}
			JSONObject jpkJson = (JSONObject) header.get(JPK);
			if (jpkJson.get(ALG) == null || jpkJson.get(MOD) == null ||
				jpkJson.get(EXP) == null) {
				throw new JWSAuthenticationValidationException(JWSAuthValidationExceptionCode.MALFORMED_HEADER);
			}
			// The embedded key's own alg must be exactly "RSA"; any other value is
			// UNSUPPORTED_ALGORITHM.
			if (!RSA.equals(jpkJson.get(ALG))) {
				throw new JWSAuthenticationValidationException(JWSAuthValidationExceptionCode.UNSUPPORTED_ALGORITHM);
			}
			
			// Signum 1 treats the bytes as unsigned. A modulus encoded with or without a leading
			// zero byte (as toByteArray adds when the top bit is set) gives the same value.
			BigInteger mod = new BigInteger(1, Base64.decodeBase64((String) jpkJson.get(MOD)));
			BigInteger exp = new BigInteger(1, Base64.decodeBase64((String) jpkJson.get(EXP)));
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, JWSParts_CLASS_NAME, "validateWithPublicKey", mod.toString());
				logger.logp(Level.FINE, JWSParts_CLASS_NAME, "validateWithPublicKey", exp.toString());
			}
			RSAPublicKeySpec rsaKeyspec = new java.security.spec.RSAPublicKeySpec(mod, exp);
			publicKey = KeyFactory.getInstance(RSA).generatePublic(rsaKeyspec);
			
			if(logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, JWSParts_CLASS_NAME, "validateWithPublicKey", "public key:" + publicKey);
			}
			
			Signature signature = Signature.getInstance(SHA_256_WITH_RSA);
			signature.initVerify(publicKey);
			// The signed input is the two encoded parts as received, joined by a dot, not the
			// decoded JSON.
			signature.update((header64 + "." + payload64).getBytes(UTF8));
			if (!signature.verify(this.signature)) {
				throw new JWSAuthenticationValidationException(JWSAuthValidationExceptionCode.INVALID_SIGNATURE);
			}
		}
		catch (UnsupportedEncodingException e) {
			throw new JWSAuthenticationValidationException(JWSAuthValidationExceptionCode.UNSUPPORTED_ENCODING, e);
		}
		catch (ClassCastException e) {
			// Reached when mod or exp is not a JSON string; this is reported as a malformed
			// header.
			throw new JWSAuthenticationValidationException(JWSAuthValidationExceptionCode.MALFORMED_HEADER, e);
		}
		catch (NoSuchAlgorithmException e) {
			// A missing RSA or SHA256withRSA provider, or a rejected key spec, is treated as an
			// unchecked failure rather than a token error.
			throw new RuntimeException(e);
		}
		catch (InvalidKeySpecException e) {
			throw new RuntimeException(e);
		}
		catch (InvalidKeyException e) {
			throw new JWSAuthenticationValidationException(JWSAuthValidationExceptionCode.INVALID_KEY, e);
		}
		catch (SignatureException e) {
			throw new JWSAuthenticationValidationException(JWSAuthValidationExceptionCode.INVALID_SIGNATURE, e);
		}
	}

	private void validateWithCertificate() throws JWSAuthenticationValidationException {
		try {
			if (header.get(ALG) == null || header.get(X5C) == null) {
				throw new JWSAuthenticationValidationException(JWSAuthValidationExceptionCode.MALFORMED_HEADER);
			}
			
			// x5c must be one string. A JSON array there fails the cast and ends up as
			// MALFORMED_HEADER.
			byte[] encodedCert = Base64.decodeBase64((String) header.get(X5C));
			InputStream inStream = new ByteArrayInputStream(encodedCert);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// Bytes that do not parse as an X.509 certificate raise CertificateException, which
			// maps to INVALID_CERTIFICATE.
			x509Certificate = (X509Certificate)cf.generateCertificate(inStream);
			
			Signature signature = Signature.getInstance(SHA_256_WITH_RSA);
			// Verification uses the public key inside the certificate.
			signature.initVerify(x509Certificate);
			signature.update((header64 + "." + payload64).getBytes(UTF8));
			if (!signature.verify(this.signature)) {
				throw new JWSAuthenticationValidationException(JWSAuthValidationExceptionCode.INVALID_SIGNATURE);
			}
		} 
		catch (UnsupportedEncodingException e) {
			throw new JWSAuthenticationValidationException(JWSAuthValidationExceptionCode.UNSUPPORTED_ENCODING, e);
		}
		catch (ClassCastException e) {
			throw new JWSAuthenticationValidationException(JWSAuthValidationExceptionCode.MALFORMED_HEADER, e);
		}
		catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		catch (InvalidKeyException e) {
			throw new JWSAuthenticationValidationException(JWSAuthValidationExceptionCode.INVALID_KEY, e);
		}
		catch (SignatureException e) {
			throw new JWSAuthenticationValidationException(JWSAuthValidationExceptionCode.INVALID_SIGNATURE, e);
		}
		catch (CertificateException e) {
			throw new JWSAuthenticationValidationException(JWSAuthValidationExceptionCode.INVALID_CERTIFICATE, e);
		}
	}

	/**
	 * Builds a token whose header carries alg RS256 and a jpk object with the modulus and exponent
	 * in URL-safe Base64 without padding. Field order matters: header64 and payload64 must be
	 * assigned before createSignature, because it signs their joined form.
	 */
	public JWSParts(JSONObject payload, PrivateKey privateKey, RSAPublicKey publicKey) {
		this.publicKey = publicKey;
		this.payload = payload;
		this.payload64 = Base64.encodeBase64URLSafeString(payload.toString().getBytes());
		
		header = new JSONObject();
		header.put(ALG, "RS256");
		
		JSONObject pkJson = new JSONObject();
		pkJson.put(ALG, RSA);
		String mod = Base64.encodeBase64URLSafeString(publicKey.getModulus().toByteArray());
		pkJson.put(MOD, mod);
		String exp = Base64.encodeBase64URLSafeString(publicKey.getPublicExponent().toByteArray());
		pkJson.put(EXP, exp);
		header.put(JPK, pkJson);
		
		this.header64 = Base64.encodeBase64URLSafeString(header.toString().getBytes());
		this.signature = createSignature(privateKey);
		this.signature64 = Base64.encodeBase64URLSafeString(signature);
	}
	
	/**
	 * Same flow as the key constructor, except the header embeds the DER-encoded certificate as
	 * x5c instead of jpk.
	 */
	public JWSParts(JSONObject payload, PrivateKey privateKey, X509Certificate y509Certificate) {
		this.x509Certificate = y509Certificate;
		this.payload = payload;
		this.payload64 = Base64.encodeBase64URLSafeString(payload.toString().getBytes());
		
		header = new JSONObject();
		header.put(ALG, "RS256");

		try {
			byte [] cert = y509Certificate.getEncoded();
			String x5cValue = Base64.encodeBase64URLSafeString(cert);
			header.put(X5C, x5cValue);
		} catch (CertificateEncodingException e) {
			throw new RuntimeException(e);
		}
		
		
		this.header64 = Base64.encodeBase64URLSafeString(header.toString().getBytes());
		this.signature = createSignature(privateKey);
		this.signature64 = Base64.encodeBase64URLSafeString(signature);
	}
	
	/**
	 * Must run only after header64 and payload64 are set. Any failure, such as an unsuitable
	 * private key, is rethrown unchecked.
	 */
	private byte[] createSignature(PrivateKey privateKey) {
		try {
			Signature signature = Signature.getInstance(SHA_256_WITH_RSA);
			signature.initSign(privateKey);
			signature.update((header64 + "." + payload64).getBytes());
			return signature.sign();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The output of either signing constructor can be fed back to JWSParts(String) to parse and
	 * verify it.
	 */
	public String asString() {
		return header64 + "." + payload64 + "." + signature64;
	}
	
	public PublicKey getPublicKey() {
		return publicKey;
	}
	
	
	public X509Certificate getCertificate() {
		return (x509Certificate);
	}
}
