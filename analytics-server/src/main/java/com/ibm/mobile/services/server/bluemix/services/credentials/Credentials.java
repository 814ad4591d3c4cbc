/*
 * Marker interface with no members; VCAPServices binds credentials JSON onto its implementations.
 */
package com.ibm.mobile.services.server.bluemix.services.credentials;

public interface Credentials {

}
