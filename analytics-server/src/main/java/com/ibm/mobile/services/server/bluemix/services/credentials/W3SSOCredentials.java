/*
 * Bean holding two URLs and two PEM certificate texts, each preset to a default and replaceable
 * through its setter. VCAPServices.getCredentials(serviceName, credentialsClass) builds it with
 * the no-argument constructor and a default Jackson ObjectMapper, which calls only the setters
 * whose JSON keys are present, so any field missing from the service's credentials keeps its
 * default. Under Jackson's default settings, a credentials key with no matching property makes the
 * mapping throw, and that method then returns null.
 */
package com.ibm.mobile.services.server.bluemix.services.credentials;

/**
 * Basic bean class that reads the necessary VCAP credentials for a <code>serviceName</code>
 */

public class W3SSOCredentials implements Credentials {

	/**
	 * Default kept unless the credentials JSON carries an "openidProviderURL" key, which Jackson
	 * binds through setOpenidProviderURL.
	 */
	private String openidProviderURL = "https://sso-provider.example/FIM/blueid";
	
	/**
	 * Default kept unless the credentials JSON carries an "adminURL" key.
	 */
	private String adminURL = "https://sso-provider.example/blueidadmin";
	
	/**
	 * Each line ends in "\\n" in the source, so the string holds a backslash followed by n rather
	 * than a line break. Jackson derives the property name "geoTrustGlobalCA" from the accessors
	 * by lower-casing the leading capital, so that JSON key replaces this value.
	 */
	private String GeoTrustGlobalCA = "-----BEGIN CERTIFICATE-----\\n" +
						"MIIDVDCCAjygAwIBAgIDAjRWMA0GCSqGSIb3DQEBBQUAMEIxCzAJBgNVBAYTAlVT\\n" + 
						"MRYwFAYDVQQKEw1HZW9UcnVzdCBJbmMuMRswGQYDVQQDExJHZW9UcnVzdCBHbG9i\\n" + 
						"YWwgQ0EwHhcNMDIwNTIxMDQwMDAwWhcNMjIwNTIxMDQwMDAwWjBCMQswCQYDVQQG\\n" + 
						"EwJVUzEWMBQGA1UEChMNR2VvVHJ1c3QgSW5jLjEbMBkGA1UEAxMSR2VvVHJ1c3Qg\\n" + 
						"R2xvYmFsIENBMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA2swYYzD9\\n" + 
						"9BcjGlZ+W988bDjkcbd4kdS8odhM+KhDtgPpTSEHCIjaWC9mOSm9BXiLnTjoBbdq\\n" + 
						"fnGk5sRgprDvgOSJKA+eJdbtg/OtppHHmMlCGDUUna2YRpIuT8rxh0PBFpVXLVDv\\n" + 
						"iS2Aelet8u5fa9IAjbkU+BQVNdnARqN7csiRv8lVK83Qlz6cJmTM386DGXHKTubU\\n" + 
						"1XupGc1V3sjs0l44U+VcT4wt/lAjNvxm5suOpDkZALeVAjmRCw7+OC7RHQWa9k0+\\n" + 
						"bw8HHa8sHo9gOeL6NlMTOdReJivbPagUvTLrGAMoUgRx5aszPeE4uwc2hGKceeoW\\n" + 
						"MPRfwCvocWvk+QIDAQABo1MwUTAPBgNVHRMBAf8EBTADAQH/MB0GA1UdDgQWBBTA\\n" + 
						"ephojYn7qwVkDBF9qn1luMrMTjAfBgNVHSMEGDAWgBTAephojYn7qwVkDBF9qn1l\\n" + 
						"uMrMTjANBgkqhkiG9w0BAQUFAAOCAQEANeMpauUvXVSOKVCUn5kaFOSPeCpilKIn\\n" + 
						"Z57QzxpeR+nBsqTP3UEaBU6bS+5Kb1VSsyShNwrrZHYqLizz/Tt1kL/6cdjHPTfS\\n" + 
						"tQWVYrmm3ok9Nns4d0iXrKYgjy6myQzCsplFAMfOEVEiIuCl6rYVSAlk6l5PdPcF\\n" + 
						"PseKUgzbFbS9bZvlxrFUaKnjaZC2mqUPuLk/IH2uSrW4nOQdtqvmlKXBx4Ot2/Un\\n" + 
						"hw4EbNX/3aBd7YdStysVAq45pmp06drE57xNNB6pXE0zX5IJL4hmXXeXxx12E6nV\\n" + 
						"5fEWCRE11azbJHFwLJhWC9kXtNHjUStedejV0NxPNO3CBWaAocvmMw==\\n" + 
						"-----END CERTIFICATE-----"; 
	
	/**
	 * Same form as the field above: literal backslash-n pairs, replaced by a "geoTrustSSLCA" key
	 * in the credentials JSON.
	 */
	private String GeoTrustSSLCA = "-----BEGIN CERTIFICATE-----\\n" + 
        "MIID2TCCAsGgAwIBAgIDAjbQMA0GCSqGSIb3DQEBBQUAMEIxCzAJBgNVBAYTAlVT\\n" + 
		"MRYwFAYDVQQKEw1HZW9UcnVzdCBJbmMuMRswGQYDVQQDExJHZW9UcnVzdCBHbG9i\\n" + 
		"YWwgQ0EwHhcNMTAwMjE5MjIzOTI2WhcNMjAwMjE4MjIzOTI2WjBAMQswCQYDVQQG\\n" + 
		"EwJVUzEXMBUGA1UEChMOR2VvVHJ1c3QsIEluYy4xGDAWBgNVBAMTD0dlb1RydXN0\\n" + 
		"IFNTTCBDQTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAJCzgMHk5Uat\\n" + 
		"cGA9uuUU3Z6KXot1WubKbUGlI+g5hSZ6p1V3mkihkn46HhrxJ6ujTDnMyz1Hr4Gu\\n" + 
		"FmpcN+9FQf37mpc8oEOdxt8XIdGKolbCA0mEEoE+yQpUYGa5jFTk+eb5lPHgX3UR\\n" + 
		"8im55IaisYmtph6DKWOy8FQchQt65+EuDa+kvc3nsVrXjAVaDktzKIt1XTTYdwvh\\n" + 
		"dGLicTBi2LyKBeUxY0pUiWozeKdOVSQdl+8a5BLGDzAYtDRN4dgjOyFbLTAZJQ50\\n" + 
		"96QhS6CkIMlszZhWwPKoXz4mdaAN+DaIiixafWcwqQ/RmXAueOFRJq9VeiS+jDkN\\n" + 
		"d53eAsMMvR8CAwEAAaOB2TCB1jAOBgNVHQ8BAf8EBAMCAQYwHQYDVR0OBBYEFEJ5\\n" + 
		"VBthzVUrPmPVPEhX9Z/7Rc5KMB8GA1UdIwQYMBaAFMB6mGiNifurBWQMEX2qfWW4\\n" + 
		"ysxOMBIGA1UdEwEB/wQIMAYBAf8CAQAwOgYDVR0fBDMwMTAvoC2gK4YpaHR0cDov\\n" + 
		"L2NybC5nZW90cnVzdC5jb20vY3Jscy9ndGdsb2JhbC5jcmwwNAYIKwYBBQUHAQEE\\n" + 
		"KDAmMCQGCCsGAQUFBzABhhhodHRwOi8vb2NzcC5nZW90cnVzdC5jb20wDQYJKoZI\\n" + 
		"hvcNAQEFBQADggEBANTvU4ToGr2hiwTAqfVfoRB4RV2yV2pOJMtlTjGXkZrUJPji\\n" + 
		"J2ZwMZzBYlQG55cdOprApClICq8kx6jEmlTBfEx4TCtoLF0XplR4TEbigMMfOHES\\n" + 
		"0tdT41SFULgCy+5jOvhWiU1Vuy7AyBh3hjELC3DwfjWDpCoTZFZnNF0WX3OsewYk\\n" + 
		"2k9QbSqr0E1TQcKOu3EDSSmGGM8hQkx0YlEVxW+o78Qn5Rsz3VqI138S0adhJR/V\\n" + 
		"4NwdzxoQ2KDLX4z6DOW/cf/lXUQdpj6HR/oaToODEj+IZpWYeZqF6wJHzSXj8gYE\\n" + 
		"TpnKXKBuervdo5AaRTPvvz7SBMS24CqFZUE+ENQ=\\n" + 
		"-----END CERTIFICATE-----"; 		
		
	/**
	 * Returns the default URL unless a setter or the JSON binding replaced it.
	 */
	public String getOpenidProviderURL() {
		return openidProviderURL;
	}

	public void setOpenidProviderURL(String openidProviderURL) {
		this.openidProviderURL = openidProviderURL;
	}
	
	public String getAdminURL() {
		return adminURL;
	}

	public void setAdminURL(String adminURL) {
		this.adminURL = adminURL;
	}

	public String getGeoTrustGlobalCA() {
		return GeoTrustGlobalCA;
	}

	/**
	 * The parameter and the field differ only in the case of the first letter, so this assignment
	 * writes the field without needing "this".
	 */
	public void setGeoTrustGlobalCA(String geoTrustGlobalCA) {
		GeoTrustGlobalCA = geoTrustGlobalCA;
	}

	public String getGeoTrustSSLCA() {
		return GeoTrustSSLCA;
	}

	/**
	 * As with setGeoTrustGlobalCA, the capitalised field name keeps the parameter from shadowing
	 * it.
	 */
	public void setGeoTrustSSLCA(String geoTrustSSLCA) {
		GeoTrustSSLCA = geoTrustSSLCA;
	}

}
