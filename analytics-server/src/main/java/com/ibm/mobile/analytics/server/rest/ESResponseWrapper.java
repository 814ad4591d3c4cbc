/*
 * Parses a raw search response string into a JSONObject once, then exposes its parts through
 * Aggregation views that each wrap one nested JSONObject. Callers navigate by chaining get,
 * getAggregations, getBuckets and similar calls, and each step casts the next node to the type it
 * expects. List getters turn a JSON array into Aggregation wrappers in array order. The value and
 * getLong readers default to zero when a key is absent, while the other getters return null or
 * throw.
 */
package com.ibm.mobile.analytics.server.rest;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.server.resources.AnalyticsServiceResourceBundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ESResponseWrapper used as a wrapper for ElasticSearch response objects. Provides easy lookup methods - hiding the nitty gritty of how json is retrieved 
 *
 */
public class ESResponseWrapper {

	private static final Logger logger = Logger.getLogger(ESResponseWrapper.class.getName());

	private JSONObject dataObject = null;

	public ESResponseWrapper(String data) {
		try {
			// On a parse failure the error is only logged and dataObject stays null, so any getter
			// called afterwards throws a NullPointerException.
			dataObject = JSONObject.parse(data);
		} catch (IOException e) {
			logger.log(Level.SEVERE,AnalyticsServiceResourceBundle.getString("MSAN226E", data),e);
		}	
	}
	
	public Aggregation getAggregations() {
		JSONObject obj = (JSONObject) dataObject.get("aggregations");
		return new Aggregation(obj); 
	}
	
	public Aggregation getFacets() {
		JSONObject aggregation = (JSONObject) dataObject.get("facets");
		return new Aggregation(aggregation);
	}
	
	public Long getTookInMillis() {
		return (Long)dataObject.get("took");
	}
	
	public Aggregation get(String key) {
		return new Aggregation((JSONObject)dataObject.get(key));
	}
	
	public List<Aggregation> getHits() {
		return getList("hits");
	}
	
	public Long getHitsTotal() {
		// The hits entry must be an object whose total is already a Long; a missing hits key
		// throws.
		return (Long)((JSONObject)dataObject.get("hits")).get("total");
	}
	
	/**
	 * Each array element is cast to JSONObject. A missing key yields a null array, and iterating
	 * it throws.
	 */
	private List<Aggregation> getList(String key) {
		List<Aggregation> returnBuckets = new ArrayList<Aggregation>();
		JSONArray buckets = (JSONArray) dataObject.get(key);
		for(Object item : buckets) {
			Aggregation aggregation = new Aggregation((JSONObject)item);
			returnBuckets.add(aggregation);
		}
		return returnBuckets;
	}

	/**
	 * Wraps a single JSON node, which may be null when a parent lookup found nothing; every
	 * accessor then throws on obj.
	 */
	public static class Aggregation {

		private JSONObject obj = null;

		public Aggregation(JSONObject obj) {
			this.obj = obj;
		}	

		public JSONObject toJSONObject() {
			return obj;
		}
		
		public Aggregation get(String key) {
			return new Aggregation((JSONObject)obj.get(key));
		}

		public Long getLong(String key) {
			Object ret = obj.get(key);
			// An absent key reads as 0 rather than null, and a present value must already be a
			// Long. For example, a stored 3 returns 3L, while a Double fails the cast.
			return ret == null ? new Long(0) : (Long)ret;
		}
		
		public String getString(String key) {
			return (String)obj.get(key);
		}
		
		/**
		 * Reads the metric field named value, giving 0.0 when it is absent instead of null.
		 */
		public Double getDoubleValue() {
			Object value = obj.get("value");
			if (value == null)
				return new Double(0);
			return (Double)value;
		}

		public Long getLongValue() {
			Object value = obj.get("value");
			if (value == null)
				return new Long(0);
			return (Long)value;
		}
		
		public String getKey() {
			return (String)obj.get("key");
		}
		
		/**
		 * Returns the key of the first bucket under aggKey, or "" when aggKey is absent or has no
		 * buckets. For example, {"top":{"buckets":[{"key":"ios"},{"key":"android"}]}} with "top"
		 * gives "ios".
		 */
		public String getKeySingleBucket(String aggKey) {
			Object val = obj.get(aggKey);
			if(val == null)
				return "";
			List<Aggregation> buckets = new Aggregation((JSONObject) val).getBuckets();
			return buckets.size() == 0 ? "" : buckets.get(0).getKey();
		}
		
		public Long getDocCount() {
			return (Long)obj.get("doc_count");
		}
		
		public Aggregation getAggregations() {
			JSONObject aggregation = (JSONObject) obj.get("aggregations");
			return new Aggregation(aggregation); 
		}

		public List<Aggregation> getBuckets() {
			return getList("buckets");
		}
		
		public List<Aggregation> getHits() {
			return getList("hits");
		}

		private List<Aggregation> getList(String key) {
			List<Aggregation> returnBuckets = new ArrayList<Aggregation>();
			JSONArray buckets = (JSONArray) obj.get(key);
			for(Object item : buckets) {
				Aggregation aggregation = new Aggregation((JSONObject)item);
				returnBuckets.add(aggregation);
			}
			return returnBuckets;
		}

		/**
		 * Same conversion as getList but reads the terms array, which holds facet entries rather
		 * than aggregation buckets.
		 */
		public List<Aggregation> getFacetTerms() {
			List<Aggregation> returnBuckets = new ArrayList<Aggregation>();
			JSONArray buckets = (JSONArray) obj.get("terms");
			for(Object item : buckets) {
				Aggregation aggregation = new Aggregation((JSONObject)item);
				returnBuckets.add(aggregation);
			}
			return returnBuckets;
		}
	}
}
