package com.ibm.mobile.analytics.server.rest;

import static org.junit.Assert.assertEquals;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.server.rest.params.FilterParameters;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ESUtilityTest {

	private static final long DAY = ESDateUtility.DAY_IN_MILLIS;

	private static ESResponseWrapper.Aggregation bucket(long key, long count, double average) throws Exception {
		return new ESResponseWrapper.Aggregation(JSONObject.parse("{\"key\":" + key + ",\"key_as_string\":\"" + key + "\",\"doc_count\":" + count
				+ ",\"average\":{\"value\":" + average + "},\"terms\":{\"buckets\":[{\"key\":\"a\",\"doc_count\":" + count + "}]}}"));
	}

	@Test
	public void extendHistogramFillsEachMissingIntervalWithEmptyBucketsInOrder() throws Exception {
		List<ESResponseWrapper.Aggregation> buckets = new ArrayList<ESResponseWrapper.Aggregation>();
		buckets.add(bucket(3 * DAY, 4, 1.5));
		FilterParameters parameters = new FilterParameters();
		parameters.setStartDate(String.valueOf(DAY + 5));
		parameters.setEndDate(String.valueOf(4 * DAY + 5));
		ESUtility.extendHistogram(buckets, parameters);

		assertEquals(4, buckets.size());
		assertEquals(Long.valueOf(DAY), buckets.get(0).getLong("key"));
		assertEquals(Long.valueOf(0), buckets.get(0).getDocCount());
		assertEquals(Double.valueOf(0), buckets.get(0).get("average").getDoubleValue());
		assertEquals(0, buckets.get(0).get("terms").getBuckets().size());
		assertEquals(Long.valueOf(4), buckets.get(2).getDocCount());
		assertEquals(Long.valueOf(4 * DAY), buckets.get(3).getLong("key"));

		// without numeric dates there is no range to fill
		parameters.setStartDate("*");
		buckets.remove(0);
		ESUtility.extendHistogram(buckets, parameters);
		assertEquals(3, buckets.size());
	}

	@Test
	public void processQueryMatchesEachWordAnywhereAndEscapesTheSyntax() {
		assertEquals("*", ESUtility.processQuery(null));
		assertEquals("*", ESUtility.processQuery("  "));
		assertEquals("*time* *out\\:1*", ESUtility.processQuery(" time  out:1"));
	}

	@Test
	public void tenantAndErrorResponses() throws Exception {
		assertEquals("ralsalor", ESUtility.getTenant(null));
		assertEquals("other", ESUtility.getTenant("other"));
		assertEquals(500, ESUtility.getAnalyticsErrorResponse(new IllegalStateException("broken")).getStatus());
		assertEquals("broken", JSONObject.parse(ESUtility.getAnalyticsErrorResponse(new IllegalStateException("broken")).getEntity().toString()).get("err"));
		assertEquals(400, ESUtility.getAnalyticsErrorResponse("bad input").getStatus());
		JSONArray facet = JSONArray.parse("[{\"term\":\"a\",\"count\":2},{\"term\":\"b\",\"count\":1}]");
		assertEquals("[\"a\",\"b\"]", ESUtility.getFacetTerms(facet).toString());
	}
}
