/*
 * Stand-in for JSR-172's javax.xml.rpc.Stub: the properties a generated client stub accepts and hands to its
 * operations.
 */
package javax.xml.rpc;

public interface Stub {

	String ENDPOINT_ADDRESS_PROPERTY = "javax.xml.rpc.service.endpoint.address";
	String USERNAME_PROPERTY = "javax.xml.rpc.security.auth.username";
	String PASSWORD_PROPERTY = "javax.xml.rpc.security.auth.password";
	String SESSION_MAINTAIN_PROPERTY = "javax.xml.rpc.session.maintain";

	void _setProperty(String name, Object value);

	Object _getProperty(String name);
}
