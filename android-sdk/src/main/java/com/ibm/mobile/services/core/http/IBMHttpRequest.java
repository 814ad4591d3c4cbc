/*
 * A read-only view of an outgoing HTTP call: its method, target URL, owning service and
 * multi-valued headers.
 */
package com.ibm.mobile.services.core.http;

import com.ibm.mobile.services.core.service.IBMBluemixService;

import java.net.URL;
import java.util.List;
import java.util.Map;

public interface IBMHttpRequest {
	IBMMutableHttpRequest.IBMHttpMethod getMethod();

	IBMBluemixService getService();

	URL getUrl();

	Map<String, List<String>> getHeaders();

}
