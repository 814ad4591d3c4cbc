package com.ibm.mobile.services.core.plugins.security.oauth2.impl;

import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.regex.Pattern;

/**
 * This classes represents the WWW-Authertication HTTP header, or to be more precise, the OAuth 2.0 part of it
 */

public class IBMWWWAuthenticateHeader extends Properties {

	private static final long serialVersionUID = 2056007305105147471L;
	
	private static final String PARAM_REALM = "realm";
	
	private static final Pattern PATTERN_SCHEME = Pattern.compile("[^\\s]+");

	private static final Pattern PATTERN_KEY = Pattern.compile("[^\\s=]+");

	private static final Pattern PATTERN_KEY_DELIMITER = Pattern.compile("\\s*=\\s*");
	
	private static final Pattern PATTERN_VALUE = Pattern.compile("\"([^\"]*)\"|([^\\s,\"]*)");
	
	private static final Pattern PATTERN_VALUE_DELIMITER = Pattern.compile("\\s*,?");

	/**Authentication scheme (Basic, Bearer, etc) */
	private final String scheme;
	
	private String realm;

	private IBMWWWAuthenticateHeader(String scheme) {
		this.scheme = scheme;
	}
	
	/**
	 * Parses the header and returns a new instance of the class, initialized with the data sent by the server
	 * @param header the WWW-Authenticate header received by the server
	 * @return a new instance that represents the header
	 */
	public static IBMWWWAuthenticateHeader from(String header){
		Scanner s = new Scanner(header);
		//First, get the scheme
		String type = s.findInLine(PATTERN_SCHEME);
		IBMWWWAuthenticateHeader wwwAuthenticateHeader = new IBMWWWAuthenticateHeader(type);
		String key = null, value = null;
		while ((key = s.findInLine(PATTERN_KEY)) != null){
			//Skip '=' and white spaces
			s.skip(PATTERN_KEY_DELIMITER);
			//Now try to get the value
			s.skip(PATTERN_VALUE);
			value = s.match().group(1) != null ? s.match().group(1) : s.match().group(2);
			s.skip(PATTERN_VALUE_DELIMITER);
			if (PARAM_REALM.equalsIgnoreCase(key)){
				wwwAuthenticateHeader.setRealm(value);
			}else{
				wwwAuthenticateHeader.setProperty(key, value);
			}
		}
		s.close();
		return wwwAuthenticateHeader;
	}
	
	/**
	 * The authentication scheme (Basic, Bearer, etc)
	 */
	public String getScheme(){
		return this.scheme;
	}

	private void setRealm(String realm) {
		this.realm = realm;
	}

	public String getRealm() {
		return realm;
	}
	
	
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("WWW-Authenticate: ");
		sb.append(getScheme());
		boolean first = true;
		
		if (getRealm() != null){
			first = false;
			sb.append(" ");
			sb.append(PARAM_REALM);
			sb.append("=\"");
			sb.append(getRealm());
			sb.append("\"");
		}
		
		for (Map.Entry<Object, Object> entry : this.entrySet()){
			if (first){
				first = false;
				sb.append(" ");
			}else{
				sb.append(",");
			}
			sb.append(entry.getKey());
			sb.append("=\"");
			sb.append(entry.getValue());
			sb.append("\"");
		}
		return sb.toString();
	}
	

}
