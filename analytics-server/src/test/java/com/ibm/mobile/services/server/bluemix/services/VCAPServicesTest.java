/*
 * Parses a services JSON, keyed by service label with a list of named instances under each, and
 * reads credentials by exact label, by label prefix and by instance name, into typed credential
 * objects or a plain map.
 */
package com.ibm.mobile.services.server.bluemix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.mobile.services.server.bluemix.services.credentials.AnalyticsElasticsearchCredentials;
import com.ibm.mobile.services.server.bluemix.services.credentials.SMSCredentials;

import java.util.Arrays;

import org.junit.Test;

public class VCAPServicesTest {

	@Test
	public void readsServiceCredentialsByNameAndByPrefix() {
		// the same JSON as the VCAP_SERVICES environment variable holds
		VCAPServices services = VCAPServices.getVCAPServices("{"
				+ "\"AESearch-v1\":[{\"name\":\"search\",\"credentials\":{\"userid\":\"es\",\"password\":\"pw\",\"url\":\"https://es.example:9200/tenant1\",\"port\":9200}}],"
				+ "\"sms\":[{\"name\":\"first\",\"credentials\":{\"applid\":\"a1\",\"url\":\"https://sms.example/1\"}},"
				+ "{\"name\":\"second\",\"credentials\":{\"applid\":\"a2\",\"url\":\"https://sms.example/2\"}}]}");

		// The prefix AESearch matches the label AESearch-v1.
		AnalyticsElasticsearchCredentials search = services.getCredentialsByPrefix("AESearch", AnalyticsElasticsearchCredentials.class);
		assertEquals(Arrays.asList("es", "pw", "https://es.example:9200/tenant1"), Arrays.asList(search.getUserid(), search.getPassword(), search.getUrl()));
		// With only the label given, the first of the two sms instances is taken, giving a1.
		SMSCredentials sms = (SMSCredentials) services.getCredentials("sms", SMSCredentials.class);
		assertEquals("a1 https://sms.example/1", sms.getApplid() + " " + sms.getUrl());
		// Naming the instance picks the second one, read here as a map.
		assertEquals("a2", services.getCredentials("sms", "second").get("applid"));
		// Both instances stay listed under their label.
		assertEquals(2, services.getServiceInstanceMap().get("sms").size());
		// No label starts with Cloudant, so null comes back.
		assertNull(services.getCredentialsByPrefix("Cloudant", AnalyticsElasticsearchCredentials.class));
	}
}
