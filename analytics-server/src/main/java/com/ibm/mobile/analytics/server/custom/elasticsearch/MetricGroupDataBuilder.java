package com.ibm.mobile.analytics.server.custom.elasticsearch;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.server.node.elasticsearch.NodeManager;
import com.ibm.mobile.analytics.server.resources.AnalyticsServiceResourceBundle;
import com.ibm.mobile.analytics.server.rest.ESUtility;
import com.ibm.mobile.analytics.server.rest.params.CustomParameters;
import com.ibm.mobile.analytics.server.util.AnalyticsException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.filter.Filter;
import org.elasticsearch.search.aggregations.bucket.filter.FilterAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.avg.Avg;
import org.elasticsearch.search.aggregations.metrics.cardinality.Cardinality;

/**
 * Class to construct metrics for metric group custom chart
 *
 */
public class MetricGroupDataBuilder {

	private static final Logger logger = Logger.getLogger(MetricGroupDataBuilder.class.getName());

	/**
	 * Constructs and returns the data for all the metrics within the metric 
	 * group
	 * @param index The ElasticSearch index to use
	 * @param parameters The parameters for the chart
	 * @return The JSON array containing the data for the metrics
	 * @throws AnalyticsException 
	 */
	public static JSONArray getData(String index, CustomParameters parameters) throws AnalyticsException {
		// Metrics are processed in request order, so each entry of the returned array lines up
		// with the metric at the same position in the request.
		JSONArray metrics = parameters.getMetrics();
		JSONArray allMetrics = new JSONArray();
		for (int i = 0; i < metrics.size(); i++) {

			JSONObject metric = (JSONObject) metrics.get(i);
			String metricType = (String) metric.get("metricType");

			// A metric without a type aborts the whole group and returns null, discarding results
			// already computed for earlier metrics.
			if (metricType == null) {
				logger.severe(AnalyticsServiceResourceBundle.getString("MSAN206E"));
				return null;
			}

			// Metric types other than count, average and unique are skipped, so the result array
			// can hold fewer entries than the request.
			if (metricType.equals("count"))
				allMetrics.add(getMetricCount(metric, index, parameters));
			else if (metricType.equals("average"))
				allMetrics.add(getMetricAverage(metric, index, parameters));
			else if (metricType.equals("unique")) 
				allMetrics.add(getMetricCardinality(metric, index, parameters));
		}
		return allMetrics;
	}

	/**
	 * Returns the count for the specified metric
	 * @param metric The metric to use
	 * @param index The ElasticSearch index to use
	 * @param parameters The parameters that the metric is to be based
	 * @return The count for the metric
	 * @throws AnalyticsException 
	 */
	private static JSONObject getMetricCount(JSONObject metric, String index, CustomParameters parameters) throws AnalyticsException {
		// The custom filter object is changed in place by must(); the request's base filter is
		// added to it for each metric.
		BoolFilterBuilder filter = CustomChartHelper.getCustomFilter(parameters);
		filter.must(parameters.getFilter());
		FilterAggregationBuilder aggregationFilter;
		// The match-all sub filter counts every document that passed the outer filter, so its doc
		// count is the metric value.
		aggregationFilter = AggregationBuilders.filter("aggregationFacet").filter(filter).subAggregation(AggregationBuilders
				.filter("countAggregation").filter(FilterBuilders.matchAllFilter()));
		QueryStringQueryBuilder queryBuilder = ESUtility.constructMessageQuery(parameters);
		SearchResponse sr = getCountSearchResponse(index, parameters.getCustomEventType(), aggregationFilter,
				queryBuilder, parameters.getFilter());
		// Aggregation names must match the names used when building the request, or the lookup
		// gets null.
		Filter aggregation = sr.getAggregations().get("aggregationFacet");
		Filter countFilter = aggregation.getAggregations().get("countAggregation");
		return getJsonObjectResult(countFilter.getDocCount(), (String) metric.get("title"),
				(String) metric.get("metricTypeLabel"));
	}

	/**
	 * Returns the average for the specified metric
	 * @param metric The metric to use
	 * @param index The ElasticSearch index to use
	 * @param parameters The parameters that the metric is to be based
	 * @return The average for the metric
	 * @throws AnalyticsException 
	 */
	@SuppressWarnings("rawtypes")
	private static JSONObject getMetricAverage(JSONObject metric, String index, CustomParameters parameters) throws AnalyticsException {
		BoolFilterBuilder filter = CustomChartHelper.getCustomFilter(parameters);
		filter.must(parameters.getFilter());
		FilterAggregationBuilder aggregationFilter = AggregationBuilders.filter("aggregationFacet")
				.filter(filter);
		String field = (String) metric.get("term");
		QueryStringQueryBuilder queryBuilder = ESUtility.constructMessageQuery(parameters);
		// Numeric values of custom events are read from a separate field with the "_number"
		// suffix, e.g. term "duration" becomes "duration_number".
		if (parameters.isCustomEvent()) {
			field = field + "_number";
		}
		SearchResponse sr = null;
		try {
			// With a message filter the query string and base filter also restrict the searched
			// documents; otherwise only the aggregation filter applies.
			if (CustomChartHelper.isMessageFilter()) {
				sr = NodeManager.getClient(index).prepareSearch()
						.setIndices(index)
						.setTypes(parameters.getCustomEventType())
						.setSearchType(SearchType.COUNT)
						.setQuery(QueryBuilders.filteredQuery(queryBuilder, parameters.getFilter()))
						.addAggregation(aggregationFilter.subAggregation(
								AggregationBuilders.avg("averageAggregation").field(field)))
						.execute().get();
			} else {
				sr = NodeManager.getClient(index).prepareSearch()
						.setIndices(index)
						.setTypes(parameters.getCustomEventType())
						.setSearchType(SearchType.COUNT)
						.addAggregation(aggregationFilter.subAggregation(
								AggregationBuilders.avg("averageAggregation").field(field)))
						.execute().get();
			}
		} catch (Exception e) {
			// A failed average search is logged and reported as NaN
			logger.log(Level.SEVERE, "Average metric search failed for field " + field, e);
			JSONObject metricObject = new JSONObject();
			// The string "NaN" is stored here, not a number, so callers must handle both types
			// under "count".
			metricObject.put("count", "NaN");
			metricObject.put("title", metric.get("title"));
			metricObject.put("metricTypeLabel", metric.get("metricTypeLabel"));
			return metricObject;
		}
		Filter aggregation = sr.getAggregations().get("aggregationFacet");
		Avg result = aggregation.getAggregations().get("averageAggregation");
		// When no document has the field, the average aggregation yields NaN as a double rather
		// than failing.
		return getJsonObjectResult(result.getValue(), (String) metric.get("title"),
				(String) metric.get("metricTypeLabel"));
	}

	/**
	 * Returns the cardinality for the specified metric
	 * @param metric The metric to use
	 * @param index The ElasticSearch index to use
	 * @param parameters The parameters that the metric is to be based
	 * @return The cardinality for the metric
	 * @throws AnalyticsException 
	 */
	@SuppressWarnings("rawtypes")
	private static JSONObject getMetricCardinality(JSONObject metric, String index, CustomParameters parameters) throws AnalyticsException {
		BoolFilterBuilder filter = CustomChartHelper.getCustomFilter(parameters);
		filter.must(parameters.getFilter());
		String field = (String) metric.get("term");
		FilterAggregationBuilder aggregationFilter = AggregationBuilders.filter("aggregationFacet")
				.filter(filter).subAggregation(AggregationBuilders.cardinality("cardinality").field(field));
		QueryStringQueryBuilder queryBuilder = ESUtility.constructMessageQuery(parameters);
		SearchResponse sr = getCountSearchResponse(index, parameters.getCustomEventType(), aggregationFilter,
				queryBuilder, parameters.getFilter());
		Filter aggregation = sr.getAggregations().get("aggregationFacet");
		// Cardinality in Elasticsearch is approximate, so large unique counts may differ slightly
		// from exact values.
		Cardinality result = aggregation.getAggregations().get("cardinality");
		return getJsonObjectResult(result.getValue(), (String) metric.get("title"),
				(String) metric.get("metricTypeLabel"));
	}

	/**
	 * Returns the results from the Elastic Search count called required for both
	 * getMetricCount and getMetricCardinality
	 * @param index The ElasticSearch index to use
	 * @param type The ElasticSearch type to use
	 * @param aggregation The Elastic Search aggregation (e.g. Count or Cardinality)
	 * @param query The Elastic Search query string query
	 * @param filter The Elastic Search filter to use
	 * @return The search response for the called number
	 */
	private static SearchResponse getCountSearchResponse(String index, String type, AbstractAggregationBuilder aggregation, 
			QueryStringQueryBuilder query, BoolFilterBuilder filter) {
		SearchResponse sr = null;
		// Both branches run the same aggregation; only the message filter branch adds the query
		// and base filter.
		if (CustomChartHelper.isMessageFilter()) {
			sr = NodeManager.getClient(index).prepareSearch()
					.setIndices(index)
					.setTypes(type)
					.setQuery(QueryBuilders.filteredQuery(query, filter))
					.setSearchType(SearchType.COUNT)
					.addAggregation(aggregation)
					.execute()
					.actionGet();
		} else {
			sr = NodeManager.getClient(index).prepareSearch()
					.setIndices(index)
					.setTypes(type)
					.setSearchType(SearchType.COUNT)
					.addAggregation(aggregation)
					.execute()
					.actionGet();
		}
		return sr;
	}

	/**
	 * Constructs the JSON object containing the data
	 * @param count
	 * @return The data
	 */
	private static JSONObject getJsonObjectResult(Number count, String title, String metricTypeLabel) {
		JSONObject metricObject = new JSONObject();
		metricObject.put("count", count);
		metricObject.put("title", title);
		metricObject.put("metricTypeLabel", metricTypeLabel);
		return metricObject;
	}


}
