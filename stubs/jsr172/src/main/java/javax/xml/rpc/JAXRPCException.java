/*
 * Stand-in for JSR-172's javax.xml.rpc.JAXRPCException: a failure of the web service runtime.
 */
package javax.xml.rpc;

public class JAXRPCException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JAXRPCException(String message) {
		super(message);
	}

	public JAXRPCException(String message, Throwable cause) {
		super(message, cause);
	}
}
