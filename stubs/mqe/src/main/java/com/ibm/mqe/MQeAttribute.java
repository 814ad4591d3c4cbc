/*
 * Stand-in for MQ Everyplace's MQeAttribute: the security attribute of a queue or message (authenticator, cryptor,
 * compressor); the sample puts every message without one.
 */
package com.ibm.mqe;

public class MQeAttribute {

	protected MQeAuthenticator authenticator;
	protected MQeCryptor cryptor;
	protected MQeCompressor compressor;

	public MQeAuthenticator getAuthenticator() {
		return authenticator;
	}

	public MQeCryptor getCryptor() {
		return cryptor;
	}

	public MQeCompressor getCompressor() {
		return compressor;
	}
}
