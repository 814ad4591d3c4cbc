package com.ibm.mobile.services.data.file.internal;

import java.io.InputStream;
import java.net.URL;

/**
 * ICLConnectionBuilder interface is only for use by Data SDK, this interface is used to create a connection invocation object
 * which will send a request to a server and return a response
 */
public interface ICLConnectionBuilder {

	ICLConnectionBuilder setUrl(URL url);
	ICLConnectionBuilder setTimeout(Integer timeout);
	ICLConnectionBuilder setMethod(String method);
	ICLConnectionBuilder setHeader(String name, String value);
	ICLConnectionBuilder setContentStreamData(InputStream contentStreamData);

	ICLConnectionInvocation build();
}
