package com.ibm.mobile.analytics.server.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.server.node.elasticsearch.NodeManager;
import com.ibm.mobile.analytics.server.rest.params.CustomParameters;
import com.ibm.mobile.analytics.server.rest.params.FilterParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogram;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.facet.FacetBuilders;
import org.elasticsearch.search.facet.terms.TermsFacet;

/**
 * Helpers shared by the REST resources: searches, facets, histograms, query text, error responses,
 * JSON serialization and conversion, and the default tenant (index).
 */
public class ESUtility {

	private static final Logger logger = Logger.getLogger(ESUtility.class.getName());

	// Elasticsearch's key_as_string form of a date bucket's key
	private static final DateTimeFormatter BUCKET_KEY_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

	/** The index used when a request names none; DEFAULT_Tenant changes it, it is not stored */
	private static volatile String defaultTenant = "ralsalor";

	/*
	 * TENANT
	 */

	public static String getDefaultTenant() {
		return defaultTenant;
	}

	public static void setDefaultTenant(String tenant) {
		defaultTenant = tenant;
	}

	/**
	 * @return the tenant given, or the default tenant when none is given
	 */
	public static String getTenant(String tenant) {
		return (tenant == null || tenant.isEmpty()) ? defaultTenant : tenant;
	}

	/*
	 * SEARCH
	 */

	/**
	 * Runs the search and wraps its JSON response.
	 * @param index the index searched, for the log only
	 * @param type the event type searched, for the log only
	 * @param countOnly whether only aggregations or facets are read from the response, for the log only
	 */
	public static ESResponseWrapper performSearchRequest(SearchRequestBuilder request, String index, String type, boolean countOnly) {
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Searching index " + index + ", type " + type + (countOnly ? " (aggregations)" : "") + ": " + request);
		}
		return new ESResponseWrapper(request.execute().actionGet().toString());
	}

	/**
	 * The distinct values of a field with their counts, of one event type ("*" or null: all types).
	 * @return [{"term": value, "count": number of documents}], most frequent first
	 */
	public static JSONArray genericFacet(String index, String type, String field, FilterBuilder filter) {
		SearchRequestBuilder request = NodeManager.getClient(index).prepareSearch(index).setSearchType(SearchType.COUNT)
				.addFacet(FacetBuilders.termsFacet(field).field(field).size(Integer.MAX_VALUE).facetFilter(filter));
		if (type != null && !type.equals("*")) {
			request.setTypes(type);
		}
		TermsFacet facet = (TermsFacet) request.execute().actionGet().getFacets().facetsAsMap().get(field);
		JSONArray facetArray = new JSONArray();
		for (TermsFacet.Entry entry : facet) {
			JSONObject facetHit = new JSONObject();
			facetHit.put("term", entry.getTerm().toString());
			facetHit.put("count", entry.getCount());
			facetArray.add(facetHit);
		}
		return facetArray;
	}

	/**
	 * @return the terms of a {@link #genericFacet} result
	 */
	public static JSONArray getFacetTerms(JSONArray facetArray) {
		JSONArray terms = new JSONArray();
		for (Object facetHit : facetArray) {
			terms.add(((JSONObject) facetHit).get("term"));
		}
		return terms;
	}

	/*
	 * HISTOGRAMS
	 */

	/**
	 * A date histogram over the field whose interval fits the requested date range
	 * ({@link ESDateUtility#getInterval(FilterParameters)}).
	 */
	public static DateHistogramBuilder getDateHistogram(FilterParameters parameters, String field, String name) {
		return AggregationBuilders.dateHistogram(name).field(field).interval(ESDateUtility.getInterval(parameters));
	}

	public static DateHistogramBuilder getDateHistogram(DateHistogram.Interval interval, Histogram.Order order, String field, String name) {
		return AggregationBuilders.dateHistogram(name).field(field).interval(interval).order(order);
	}

	/**
	 * Fills the buckets of a date histogram from {@link #getDateHistogram(FilterParameters, String, String)} out
	 * to the requested date range: each interval with no bucket gets one whose counts, values and
	 * sub-aggregations are empty, shaped like the buckets there are. The buckets end sorted by date.
	 * Nothing is added without numeric start and end dates or without a bucket to copy.
	 */
	public static void extendHistogram(List<ESResponseWrapper.Aggregation> buckets, FilterParameters parameters) {
		if (buckets.isEmpty() || parameters == null) {
			return;
		}
		long start, end;
		try {
			start = Long.parseLong(parameters.getStartDate());
			end = Long.parseLong(parameters.getEndDate());
		} catch (NumberFormatException e) {
			return;
		}
		long interval = ESDateUtility.getInterval(parameters);
		TreeSet<Long> keys = new TreeSet<Long>();
		for (ESResponseWrapper.Aggregation bucket : buckets) {
			keys.add(bucket.getLong("key"));
		}
		JSONObject template = buckets.get(0).toJSONObject();
		for (long key = Math.floorDiv(start, interval) * interval; key <= end; key += interval) {
			if (!keys.contains(key)) {
				JSONObject bucket = emptyCopy(template);
				bucket.put("key", key);
				if (bucket.containsKey("key_as_string")) {
					bucket.put("key_as_string", BUCKET_KEY_FORMAT.format(Instant.ofEpochMilli(key)));
				}
				buckets.add(new ESResponseWrapper.Aggregation(bucket));
			}
		}
		Collections.sort(buckets, new Comparator<ESResponseWrapper.Aggregation>() {
			public int compare(ESResponseWrapper.Aggregation a, ESResponseWrapper.Aggregation b) {
				return a.getLong("key").compareTo(b.getLong("key"));
			}
		});
	}

	/** A copy of an aggregation result with every number 0 and every list empty */
	private static JSONObject emptyCopy(JSONObject aggregation) {
		JSONObject copy = new JSONObject();
		for (Map.Entry<String, Object> entry : aggregation.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof JSONObject) {
				value = emptyCopy((JSONObject) value);
			} else if (value instanceof JSONArray) {
				value = new JSONArray();
			} else if (value instanceof Double) {
				value = 0.0;
			} else if (value instanceof Number) {
				value = 0L;
			}
			copy.put(entry.getKey(), value);
		}
		return copy;
	}

	/*
	 * QUERY TEXT
	 */

	/**
	 * Turns a user's search text into query_string text that matches each word anywhere in a term
	 * (query syntax escaped); no text matches everything.
	 */
	public static String processQuery(String query) {
		if (query == null || query.trim().isEmpty()) {
			return "*";
		}
		StringBuilder processed = new StringBuilder();
		for (String word : query.trim().split("\\s+")) {
			processed.append(processed.length() > 0 ? " " : "").append('*').append(QueryParser.escape(word)).append('*');
		}
		return processed.toString();
	}

	/**
	 * The message search of a custom chart: the values of its filters on "message", every word
	 * required, analyzed like log search; everything when it has none.
	 */
	public static QueryStringQueryBuilder constructMessageQuery(CustomParameters parameters) {
		StringBuilder text = new StringBuilder();
		JSONArray filters = parameters.getFilters();
		if (filters != null) {
			for (Object filter : filters) {
				JSONObject customFilter = (JSONObject) filter;
				if ("message".equals(customFilter.get("filter"))) {
					text.append(' ').append(processQuery((String) customFilter.get("filterValue")));
				}
			}
		}
		QueryStringQueryBuilder query = QueryBuilders.queryString(text.length() == 0 ? "*" : "message: (" + text.toString().trim() + ")");
		query.analyzer("normalization");
		query.analyzeWildcard(true);
		query.lowercaseExpandedTerms(true);
		query.defaultOperator(QueryStringQueryBuilder.Operator.AND);
		return query;
	}

	/*
	 * RESPONSES
	 */

	/**
	 * @return a 500 response whose entity is {"err": the exception's message}; the response of a
	 * WebApplicationException, such as a validation error, as it is
	 */
	public static Response getAnalyticsErrorResponse(Exception e) {
		if (e instanceof WebApplicationException) {
			return ((WebApplicationException) e).getResponse();
		}
		JSONObject json = new JSONObject();
		json.put("err", e.getMessage() != null ? e.getMessage() : e.toString());
		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(json.toString()).type(MediaType.APPLICATION_JSON).build();
	}

	/**
	 * @return a 400 response whose entity is {"err": message}
	 */
	public static Response getAnalyticsErrorResponse(String message) {
		JSONObject json = new JSONObject();
		json.put("err", message);
		return getAnalyticsErrorResponse(json);
	}

	/**
	 * @return a 400 response whose entity is the JSON given
	 */
	public static Response getAnalyticsErrorResponse(JSONObject json) {
		return Response.status(Response.Status.BAD_REQUEST).entity(json.toString()).type(MediaType.APPLICATION_JSON).build();
	}

	public static String stackTraceToString(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/*
	 * SERIALIZATION
	 */

	public static String serializeJSONObject(JSONObject json) {
		return json.toString();
	}

	public static String serializeJSONArray(JSONArray json) {
		return json.toString();
	}

	/**
	 * @return the filter's JSON, or null when it can't be read back
	 */
	public static JSONObject serializeFilter(FilterBuilder filter) {
		try {
			return JSONObject.parse(filter.toString());
		} catch (IOException e) {
			logger.severe(stackTraceToString(e));
			return null;
		}
	}

	/**
	 * @return {name: the aggregation's JSON}, as a search's "aggs", or null when it can't be written
	 */
	public static JSONObject serializeAggregation(AggregationBuilder<?> aggregation) {
		try {
			XContentBuilder builder = XContentFactory.jsonBuilder().startObject();
			aggregation.toXContent(builder, ToXContent.EMPTY_PARAMS);
			return JSONObject.parse(builder.endObject().string());
		} catch (IOException e) {
			logger.severe(stackTraceToString(e));
			return null;
		}
	}

	/**
	 * @param rows JSON objects, one per line; a nested object's fields become columns "object:field"
	 * @param header whether the first line names the columns
	 * @return the rows as CSV, columns sorted by name, commas taken out of values
	 */
	public static String jsonToCsv(JSONArray rows, boolean header) {
		List<Map<String, Object>> flatRows = new ArrayList<Map<String, Object>>();
		TreeSet<String> columns = new TreeSet<String>();
		for (Object row : rows) {
			Map<String, Object> flatRow = new java.util.HashMap<String, Object>();
			flatten((JSONObject) row, "", flatRow);
			columns.addAll(flatRow.keySet());
			flatRows.add(flatRow);
		}
		StringBuilder output = new StringBuilder();
		if (header) {
			output.append(String.join(",", columns).replace("$", "")).append('\n');
		}
		for (Map<String, Object> flatRow : flatRows) {
			List<String> cells = new ArrayList<String>();
			for (String column : columns) {
				Object value = flatRow.get(column);
				cells.add(value == null ? "" : value.toString().replace(",", ""));
			}
			output.append(String.join(",", cells)).append('\n');
		}
		return output.toString();
	}

	private static void flatten(JSONObject json, String parent, Map<String, Object> row) {
		for (Map.Entry<String, Object> entry : json.entrySet()) {
			if (entry.getValue() instanceof JSONObject) {
				flatten((JSONObject) entry.getValue(), parent + entry.getKey() + ":", row);
			} else if (entry.getValue() instanceof JSONArray) {
				row.put(parent + entry.getKey(), String.join(" ", ((List<?>) entry.getValue()).stream().map(String::valueOf).toArray(String[]::new)));
			} else if (entry.getValue() != null) {
				row.put(parent + entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * @return the rows as XML: &lt;Results&gt; holding one &lt;Result&gt; element per row ("$" taken out of names)
	 */
	public static String jsonToXml(JSONArray rows) {
		try {
			Object value = new ObjectMapper().readValue(rows.toString().replace("$", ""), Object.class);
			return new XmlMapper().writer().withRootName("Results").writeValueAsString(Collections.singletonMap("Result", value));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/*
	 * RESOURCES
	 */

	/**
	 * @return the text of a resource at the root of the class path (UTF-8), or null when there is none
	 */
	public static String getResourceAsString(String name) {
		try (InputStream is = ESUtility.class.getClassLoader().getResourceAsStream(name)) {
			return is == null ? null : IOUtils.toString(is, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
